/*
 * Checks what launching MainActivity does at startup. Depending on the recorded version and the
 * dev flag, it copies the shipped global_config.yaml to the local path or leaves the local copy
 * alone. It also records the app version, starts CheckUpgradeService and CrystalServer, and
 * finishes the activity after 5 s. A Titan service is started later when the config asks for it.
 * Because services are started off the main thread, startedUntil polls the shadow application's
 * queue of started services instead of checking it once.
 */
package com.dormevan.crystal.server;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dormevan.crystal.server.bean.Constants;
import com.dormevan.crystal.server.utils.CrystalUtils;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shipped asset's text, compared verbatim against the local copy.
     */
    private final String shipped = FileUtils.getAssetsFile(app, "global_config.yaml");
    private final String localConfig = PathUtils.getCrystalServerPath("global_config.yaml");

    /**
     * Launches MainActivity and waits until its thread has started both services.
     */
    private MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polling stops once CrystalServer has been seen. CheckUpgradeService must have been seen
        // by then as well.
        Set<String> started = startedUntil(CrystalServer.class.getName());
        assertTrue(started.toString(), started.contains(CheckUpgradeService.class.getName()));
        assertTrue(started.toString(), started.contains(CrystalServer.class.getName()));
        return activity;
    }

    /**
     * The services started from now on, collected until the named one is started or 10 s pass.
     */
    private Set<String> startedUntil(String className) throws InterruptedException {
        // Each getNextStartedService call removes the intent it returns, so a call sees only
        // services started after the previous one. The loop makes at most 500 polls, each empty
        // poll sleeping 20 ms, which gives the 10 s bound.
        Set<String> started = new HashSet<>();
        for (int i = 0; i < 500 && !started.contains(className); i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(20);
            } else {
                started.add(intent.getComponent().getClassName());
            }
        }
        return started;
    }

    @Test
    public void launchReleasesConfigRecordsVersionStartsServicesAndCloses() throws Exception {
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.hint_text), ((TextView) activity.findViewById(R.id.hintText)).getText().toString());
        assertEquals(shipped, FileUtils.readFileContent(localConfig));
        assertEquals("1.0.0", CrystalUtils.getUpgradePrefValue("appVersion"));
        assertFalse(activity.isFinishing());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The activity closes itself only after 5 s of main-looper time.
        assertTrue(activity.isFinishing());

        CSCConfigGlobal.getInstance().setNeedStartTitanService(true);
        // Five minutes of looper time lets the delayed check run and start the Titan service now
        // that the flag is set.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Set<String> started = startedUntil(Constants.SERVICE_TITAN);
        assertTrue(started.toString(), started.contains(Constants.SERVICE_TITAN));
    }

    @Test
    public void versionChangeReleasesConfigAgainInDevEnvironmentElseLocalCopyStays() throws Exception {
        // Starting from a hand-written local config, the older recorded version 0.9.0 and the dev
        // flag: the version change makes launch replace the file with dev values.
        FileUtils.write2File("ctc:\n  ip_and_port: local.example\n", localConfig);
        CrystalUtils.updateUpgradePrefValue("appVersion", "0.9.0");
        CSCConfigGlobal.getInstance().setDevEnviroment(true);
        launch();
        String released = FileUtils.readFileContent(localConfig);
        assertTrue(released, released.contains("ip_and_port: " + Constants.DEV_CTC));
        assertTrue(released, released.contains("cdnBUrl: " + Constants.DEV_CDN_BURL));
        assertTrue(released, released.contains("port: 9527"));

        FileUtils.write2File("ctc:\n  ip_and_port: local.example\n", localConfig);
        // The second launch has the current version recorded, so the hand-written local copy is
        // kept as it is.
        launch();
        assertEquals("ctc:\n  ip_and_port: local.example\n", FileUtils.readFileContent(localConfig));
    }

    @Test
    public void completedUpgradeReleasesConfigAndSkipsTheCheck() throws Exception {
        FileUtils.write2File("ctc:\n  ip_and_port: local.example\n", localConfig);
        // A recorded upgrade target equal to the current version counts as a finished upgrade.
        // That releases the shipped config even though the version did not change.
        CrystalUtils.updateUpgradePrefValue("appVersion", "1.0.0");
        CrystalUtils.updateUpgradePrefValue("beUpdateVersion", "1.0.0");
        launch();
        assertEquals(shipped, FileUtils.readFileContent(localConfig));
        // Running the check after the finished upgrade clears beUpdateVersion and sends no upgrade
        // request.
        Robolectric.buildService(CheckUpgradeService.class).create().startCommand(0, 1);
        assertEquals("", CrystalUtils.getUpgradePrefValue("beUpdateVersion"));
        assertFalse(Device.appLog().contains("request upgrade"));
    }
}
