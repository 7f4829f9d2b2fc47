/*
 * Robolectric checks of the application's startup and low-memory handling. The runner starts
 * CrystalServerApp before each test. The checks cover the crash handler and log file it installs,
 * the services it starts, where the config is read from, and what onTrimMemory writes to the app
 * log.
 */
package com.dormevan.crystal.server;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final CrystalServerApp app = (CrystalServerApp) RuntimeEnvironment.getApplication();

    @Test
    public void startSetsUpLogCrashHandlerAndServices() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrystalServerApp.CrashHandler);
        assertTrue(new File(PathUtils.getCrystalServerPath("CrystalServerApp.log")).isFile());
        ShadowApplication shadow = shadowOf(app);
        // Idling runs the work posted on the main looper; the service starts are read only after
        // that.
        shadowOf(app.getMainLooper()).idle();
        // The logcat service must be the first start recorded, ahead of NtpTimeService.
        Intent logcat = shadow.getNextStartedService();
        assertEquals(SoftDogLogcatSrv.class.getName(), logcat.getComponent().getClassName());
        assertEquals("start", logcat.getStringExtra("cmd"));
        assertEquals(NtpTimeService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        // NtpTimeService again every 30 minutes
        shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofMinutes(30));
        assertEquals(NtpTimeService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void configComesFromPreferencesFirstElseFromConfigFile() {
        FileUtils.write2File("{\"csno\":\"file-csno\",\"storeId\":\"7\"}", PathUtils.getCrystalServerPath("Config"));
        // Clearing the singleton makes getInstance build a new one, as a new process would.
        CSCConfigGlobal.instance = null;
        CSCConfigGlobal.getInstance().init();
        assertEquals("file-csno", CSCConfigGlobal.getInstance().getCsno());
        String saved = app.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("config", "");
        assertTrue(saved, saved.contains("file-csno"));
        assertFalse("only @Expose fields are saved", saved.contains("log"));

        // The file now holds another csno, but init reads the preferences saved by the first init
        // before the file, so csno stays "file-csno".
        FileUtils.write2File("{\"csno\":\"other\"}", PathUtils.getCrystalServerPath("Config"));
        CSCConfigGlobal.instance = null;
        CSCConfigGlobal.getInstance().init();
        assertEquals("file-csno", CSCConfigGlobal.getInstance().getCsno());
    }

    @Test
    public void trimMemoryLogsTheFigures() {
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        String log = Device.appLog();
        assertTrue(log.contains("onTrimMemory TRIM_MEMORY_COMPLETE"));
        assertTrue(log.contains("total total meminfo:"));
        assertTrue(log.contains("runtime meminfo max:"));
        // (?s) lets .* cross lines; the total must be a positive number without a leading zero,
        // and free any digits.
        assertTrue(log.matches("(?s).*onTrimMemory total [1-9]\\d* free \\d+.*"));
    }
}
