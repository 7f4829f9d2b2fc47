/*
 * Drives MainActivity's hidden environment switch. Five taps on the hint text open a password
 * dialog. A right password followed by the confirming alert rewrites the local global_config.yaml
 * and saves the environment flag in both shared preferences and a Config file. Three seconds after
 * the confirm, the process is killed, and an alarm is left that relaunches MainActivity. The tests
 * cover a wrong password, a password read from the local config, and a round trip from production
 * to dev and back.
 */
package com.dormevan.crystal.server;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import com.dormevan.crystal.server.bean.Constants;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentSwitchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This path is the one the switch rewrites, and the one the tests edit to change the password.
     */
    private final String localConfig = PathUtils.getCrystalServerPath("global_config.yaml");

    /**
     * Four taps must not open the dialog, and the fifth must. This only works when the latest
     * dialog is not already an OutTouchableDialog, which holds after switchWith because the
     * confirm alert is then the latest dialog.
     */
    private Dialog openPasswordDialog(MainActivity activity) {
        TextView hint = activity.findViewById(R.id.hintText);
        for (int i = 0; i < 4; i++) {
            hint.performClick();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof OutTouchableDialog);
        hint.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OutTouchableDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * Runs one full switch and leaves the shadow's killed-process list empty, so it can be called
     * again in the same test.
     */
    private void switchWith(MainActivity activity) {
        Dialog dialog = openPasswordDialog(activity);
        ((EditText) dialog.findViewById(R.id.password)).setText("hhc123");
        dialog.findViewById(R.id.sure).performClick();
        assertFalse(dialog.isShowing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click, which dismisses the
        // alert.
        shadowOf(app.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // The kill is timed at 3000 ms. Nothing has happened at 2900 ms, and the kill is there
        // after 100 ms more.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The restart is scheduled as an alarm whose PendingIntent targets MainActivity.
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        // Without clearing, the second switch's check at 2900 ms would still see this pid as
        // killed.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void wrongPasswordKeepsDialogAndCloseButtonClosesItAndTheLocalConfigSetsThePassword() {
        Device.writeConfig("ctc.crystal.example", "https://binary.cdn.crystal.example", 9527);
        // Replacing the default password in the local config with "other" shows that the dialog
        // checks against the file, not a built-in value.
        FileUtils.write2File(FileUtils.readFileContent(localConfig).replace("hhc123", "other"), localConfig);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = openPasswordDialog(activity);
        ((EditText) dialog.findViewById(R.id.password)).setText("hhc123");
        dialog.findViewById(R.id.sure).performClick();
        // The wrong-password toast appears and the dialog stays open for another try.
        assertEquals("密码错误！", Device.toastText());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());

        // The same dialog instance is reopened here. openPasswordDialog cannot be reused, because
        // the latest dialog is still this OutTouchableDialog and its four-tap check would fail.
        for (int i = 0; i < 5; i++) {
            ((TextView) activity.findViewById(R.id.hintText)).performClick();
        }
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.password)).setText("other");
        dialog.findViewById(R.id.sure).performClick();
        assertFalse(dialog.isShowing());
        // The password taken from the local config is accepted and leads to the confirm alert.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void rightPasswordSwitchesToDevThenBackToProductionAndRestarts() {
        Device.writeConfig("ctc.crystal.example", "https://binary.cdn.crystal.example", 9527);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        switchWith(activity);
        String dev = FileUtils.readFileContent(localConfig);
        // The dev switch takes the host and CDN values from Constants, but keeps port 9527 from
        // the config written above.
        assertTrue(dev, dev.contains("ip_and_port: " + Constants.DEV_CTC));
        assertTrue(dev, dev.contains("cdnUrl: " + Constants.DEV_CDN_URL));
        assertTrue(dev, dev.contains("cdnBUrl: " + Constants.DEV_CDN_BURL));
        assertTrue(dev, dev.contains("port: 9527"));
        // The flag is saved as JSON in both shared preferences and the Config file under the
        // server path.
        String saved = app.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("config", "");
        assertTrue(saved, saved.contains("\"isDevEnviroment\":true"));
        assertTrue(FileUtils.readFileContent(PathUtils.getCrystalServerPath("Config")).contains("\"isDevEnviroment\":true"));

        switchWith(activity);
        // Switching back restores the shipped asset byte for byte, not a patched copy.
        assertEquals(FileUtils.getAssetsFile(app, "global_config.yaml"), FileUtils.readFileContent(localConfig));
        assertFalse(CSCConfigGlobal.getInstance().isDevEnviroment());
        saved = app.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("config", "");
        assertTrue(saved, saved.contains("\"isDevEnviroment\":false"));
    }
}
