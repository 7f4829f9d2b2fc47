/*
 * End-to-end checks of the command server. Before each test, the app is launched under Robolectric
 * with the server on a free local port. Commands are then POSTed over real HTTP, and the replies
 * are checked along with the saved config, the started and stopped services, the dialogs and
 * reboots. Device runs the main looper and the started services in real time, so effects posted to
 * the main thread appear only after a Device.run, waitFor or runStartedServices call.
 */
package com.dormevan.crystal.server;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.TextView;

import com.dormevan.crystal.server.bean.Constants;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Chosen anew for each test by launch and used by send.
     */
    private int port;

    /**
     * Launches the app as the device does, with the command server on a free port.
     */
    @Before
    public void launch() throws IOException {
        port = Device.freePort();
        // The server port goes into global_config.yaml before setup, because the launch reads it
        // from there; the CTC address gets a second port that was free when picked.
        Device.writeConfig("ctc.crystal.example:" + Device.freePort(), "http://binary.cdn.crystal.example", port);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls ping for up to 20 seconds; an IOException while the server is not listening yet
        // counts as not ready. The reply's colon is the full-width ：, unlike the ':' in the
        // updateStoreId reply.
        assertTrue(Device.waitFor(() -> {
            try {
                return send("monitor", "ping").equals("200 monitor ok with param：ping");
            } catch (IOException e) {
                return false;
            }
        }, Duration.ofSeconds(20)));
    }

    private String send(String command, String... args) throws IOException {
        // Arguments go as a JSON array, so send("updateStoreId", "store-42") posts ["store-42"].
        String body = new Gson().toJson(args);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + command).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead;
        // the result is the code, a space, then the body, as in "404 ...".
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void updateStoreIdOverTheWireIsSaved() throws IOException {
        assertEquals("200 updateStoreId ok with param:store-42", send("updateStoreId", "store-42"));
        // The new store id must reach both the preferences and the Config file in the app folder.
        assertTrue(app.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("config", "").contains("\"storeId\":\"store-42\""));
        assertTrue(FileUtils.readFileContent(PathUtils.getCrystalServerPath("Config")).contains("\"storeId\":\"store-42\""));
        // An unknown command gives 404, and a wrong argument count gives 400.
        assertEquals(404, Integer.parseInt(send("noSuchCommand").split(" ")[0]));
        assertEquals(400, Integer.parseInt(send("updateStoreId", "a", "b").split(" ")[0]));
        // The server keeps answering after those error replies.
        assertTrue(send("monitor", "still up").startsWith("200 "));
    }

    @Test
    public void showHintDialogShowsTheOverlayDialogClosedByItsButton() throws IOException {
        assertTrue(send("showHintDialog", "标题", "消息", "知道了").startsWith("200 showHinntDialog ok"));
        // The dialog is posted to the main looper, so it exists only after this run.
        Device.run(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("标题", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("消息", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        Button sure = dialog.findViewById(R.id.sureBtn);
        assertEquals("知道了", sure.getText().toString());
        // The sure button closes the dialog.
        sure.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void terminalInfoMainTerminalAndReboot() throws IOException {
        String info = send("getTerminalinfo", "");
        // csno is empty until updateMainTerminal sets it.
        assertTrue(info, info.startsWith("200 {") && info.contains("\"appVersion\":\"1.0.0\"") && info.contains("\"csno\":\"\""));
        // Drains the services started by the launch, so that the next assertion sees only the
        // start that updateMainTerminal causes.
        Device.runStartedServices();

        send("updateMainTerminal", "master.example", "80", "CS-1");
        // The first updateMainTerminal starts CheckUpgradeService.
        assertEquals(CheckUpgradeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(send("getTerminalinfo", "").contains("\"csno\":\"CS-1\""));
        send("updateMainTerminal", "master.example", "80", "CS-1");
        // Repeating the same terminal values starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());

        assertTrue(send("reboot", "now").startsWith("200 reboot ok"));
        // The shadow PowerManager counts the reboot instead of performing it.
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void updateConfTurnsTitanServiceOnAndOff() throws IOException {
        // Drains the launch's service starts first, so that only the Titan start or stop remains
        // to be seen.
        Device.runStartedServices();
        // A list holding "TaiWu" turns the Titan flag on and starts that service.
        send("updateConf", "{\"extendApps\":[\"Other\",\"TaiWu\"]}");
        assertTrue(CSCConfigGlobal.getInstance().isNeedStartTitanService());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Constants.SERVICE_TITAN, started.getComponent().getClassName());
        // Input that is not JSON leaves the flag on and starts or stops nothing.
        send("updateConf", "not json");
        assertTrue(CSCConfigGlobal.getInstance().isNeedStartTitanService());
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(null, shadowOf(app).getNextStoppedService());
        // The flag stays on, so no second start is recorded.
        send("updateConf", "{\"extendApps\":[\"TaiWu\"]}");
        assertEquals(null, shadowOf(app).getNextStartedService());
        // An empty list turns the flag off, and the service is stopped.
        send("updateConf", "{\"extendApps\":[]}");
        assertFalse(CSCConfigGlobal.getInstance().isNeedStartTitanService());
        assertEquals(Constants.SERVICE_TITAN, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        String saved = app.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("config", "");
        // The new flag value is also saved to the preferences.
        assertTrue(saved, saved.contains("\"needStartTitanService\":false"));
    }
}
