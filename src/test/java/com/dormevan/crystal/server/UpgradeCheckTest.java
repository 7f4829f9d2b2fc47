/*
 * Runs a JDK HttpServer on a loopback port chosen by the OS, playing both the upgrade API and the
 * CDN, and writes a global_config.yaml that points at it. The POST handler records each request
 * body and answers with the current task and postStatus. The catch-all handler records the Range
 * header and serves the apk from that offset with status 206. The tests start MainActivity or
 * CheckUpgradeService and then assert on the recorded posts and ranges. The hold latch can stall
 * downloads, which opens a window for a second check to start.
 */
package com.dormevan.crystal.server;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.dormevan.crystal.server.utils.CrystalUtils;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.PathUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upgrade check against a local upgrade server and CDN that the local global_config.yaml
 * points at.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both lists are synchronized because the server's pool threads add to them while the test
     * thread reads them.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * 4 MiB plus 1000 bytes makes the etag span two blocks, one full block and one of 1000 bytes,
     * and leaves room to resume at offset 1000.
     */
    private final byte[] apk = new byte[4 * 1024 * 1024 + 1000];
    private HttpServer http;
    /**
     * These fields are volatile because the test thread writes them and the server threads read
     * them.
     */
    private volatile int postStatus = 200;
    private volatile String task;
    /**
     * A count of zero makes await return at once, so downloads are served right away unless a test
     * replaces the latch.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void startServer() throws IOException {
        // Seed 7 gives the same apk bytes, and so the same etag, on every run.
        new Random(7).nextBytes(apk);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/v1/upgrade/csc", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            reply(exchange, postStatus, task.getBytes());
        });
        http.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Removing the non-digits turns the open-ended form the app sends, such as
            // bytes=1000-, into the offset 1000.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            // For offset 1000 this gives bytes 1000-4195303/4195304, because the apk is 4,195,304
            // bytes long.
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            reply(exchange, 206, Arrays.copyOfRange(apk, from, apk.length));
        });
        // A cached pool lets a download stalled on hold run alongside later POSTs instead of
        // blocking them.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String address = "localhost:" + http.getAddress().getPort();
        // The server's address serves as both the upgrade host and the CDN base, and a free port
        // fills the config's port entry.
        Device.writeConfig(address, "http://" + address, Device.freePort());
    }

    @After
    public void stopServer() {
        http.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String task(String version, String hash) {
        return "{\"errcode\":0,\"packageName\":\"com.dormevan.crystal.server\",\"appVersion\":\"" + version
                + "\",\"name\":\"app.apk\",\"size\":" + apk.length + ",\"hash\":\"" + hash + "\"}";
    }

    /**
     * The storage service's etag, worked out here: 0x96 and the SHA-1 of the 4 MiB blocks' SHA-1s.
     */
    private String etag() throws Exception {
        MessageDigest all = MessageDigest.getInstance("SHA-1");
        // The loop runs twice, from offsets 0 and 4,194,304. The 40 bytes of the two block digests
        // are fed into the outer SHA-1.
        for (int from = 0; from < apk.length; from += 4 * 1024 * 1024) {
            all.update(MessageDigest.getInstance("SHA-1").digest(
                    Arrays.copyOfRange(apk, from, Math.min(apk.length, from + 4 * 1024 * 1024))));
        }
        byte[] result = new byte[21];
        result[0] = (byte) 0x96;
        System.arraycopy(all.digest(), 0, result, 1, 20);
        // The 21 bytes, 0x96 followed by 20 digest bytes, encode to exactly 28 URL-safe Base64
        // characters with no padding.
        return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Waits up to 30 s for the condition, then lets 1 s more pass so that work following it can
     * finish before the asserts.
     */
    private void launchUntil(BooleanSupplier condition) {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Device.waitFor(condition, Duration.ofSeconds(30)));
        Device.run(Duration.ofSeconds(1));
    }

    private File apkFile() {
        return new File(PathUtils.getUpdatePath("app.apk"));
    }

    @Test
    public void newerVersionIsDownloadedResumedCheckedAndHandedToTheInstaller() throws Exception {
        // Tests that expect a download grant this permission. The last test, without it, gets only
        // a toast.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        task = task("1.0.10", etag());
        // A partial file holding the first 1000 bytes makes the app resume with bytes=1000-, and
        // the finished file must equal the whole apk.
        Files.write(apkFile().toPath(), Arrays.copyOf(apk, 1000));
        launchUntil(() -> Device.appLog().contains("升级文件下载完成"));
        assertEquals(1, posts.size());
        // Exactly one POST is sent, and it reports the installed version 1.0.0.
        assertTrue(posts.get(0).contains("\"appVersion\":\"1.0.0\""));
        // The server's answer is stored verbatim in upgradeInfo.json.
        assertEquals(task, FileUtils.readFileContent(PathUtils.getCrystalServerPath("upgradeInfo.json")));
        assertEquals(Collections.singletonList("bytes=1000-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        // SDK 35 has no hidden installPackage: the app's own failure path clears and cancels
        assertEquals("", CrystalUtils.getUpgradePrefValue("beUpdateVersion"));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(Device.appLog().contains("NoSuchMethodException"));
    }

    @Test
    public void secondStartDuringADownloadDownloadsNothingMore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        task = task("1.0.10", etag());
        // A count of one stalls the first download inside the handler, so ranges holds one entry
        // while that download is still open.
        hold = new CountDownLatch(1);
        launchUntil(() -> ranges.size() == 1);
        // The second start POSTs again (two posts), but during the following second it asks for no
        // new range. After release, the only range ever requested is bytes=0-.
        Robolectric.buildService(CheckUpgradeService.class).create().startCommand(0, 2);
        assertTrue(Device.waitFor(() -> posts.size() == 2, Duration.ofSeconds(10)));
        Device.run(Duration.ofSeconds(1));
        hold.countDown();
        assertTrue(Device.waitFor(() -> Device.appLog().contains("升级文件下载完成"), Duration.ofSeconds(30)));
        assertEquals(Collections.singletonList("bytes=0-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void wrongEtagDeletesTheFileAndTriesThreeTimes() {
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        task = task("2.0.0", "FwrongHash");
        // Each of the three attempts starts at bytes=0-, which shows that the file with the bad
        // hash is deleted before each retry and after the last one.
        launchUntil(() -> ranges.size() == 3);
        Device.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("bytes=0-", "bytes=0-", "bytes=0-"), ranges);
        assertFalse(apkFile().exists());
    }

    @Test
    public void noNewerVersionOrNoTaskClearsTempFilesAndIgnoredOrUnhashedVersionStops() throws Exception {
        File old = new File(PathUtils.getUpdatePath("old.apk"));
        File other = new File(PathUtils.getUpdatePath("notes.txt"));
        Files.write(old.toPath(), new byte[]{1});
        Files.write(other.toPath(), new byte[]{1});
        // Version 1.0 is not newer than 1.0.0, so the .apk file is removed and notes.txt is kept.
        task = task("1.0", "");
        launchUntil(() -> !old.exists());
        assertTrue(other.exists());

        Files.write(old.toPath(), new byte[]{1});
        // An answer with no version also clears the .apk file.
        task = "{\"errcode\":0}";
        Robolectric.buildService(CheckUpgradeService.class).create().startCommand(0, 1);
        assertTrue(Device.waitFor(() -> !old.exists(), Duration.ofSeconds(10)));

        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // An ignored version sends a POST (the third) but no download, and it removes the saved
        // upgrade info.
        CrystalUtils.updateUpgradePrefValue("ignoreVersion", "2.0.0");
        task = task("2.0.0", "");
        Robolectric.buildService(CheckUpgradeService.class).create().startCommand(0, 2);
        assertTrue(Device.waitFor(() -> posts.size() == 3, Duration.ofSeconds(10)));
        Device.run(Duration.ofSeconds(1));
        assertTrue(ranges.isEmpty());
        assertFalse(new File(PathUtils.getCrystalServerPath("upgradeInfo.json")).exists());

        // Once it is no longer ignored, the same version with an empty hash still leads to no
        // download.
        CrystalUtils.updateUpgradePrefValue("ignoreVersion", "");
        Robolectric.buildService(CheckUpgradeService.class).create().startCommand(0, 3);
        assertTrue(Device.waitFor(() -> posts.size() == 4, Duration.ofSeconds(10)));
        Device.run(Duration.ofSeconds(1));
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void failingServerFallsBackToSavedInfoAndUnsignedInstallOnlyToasts() {
        // When the server fails, the saved upgradeInfo.json is used after three POST attempts.
        // Without the install permission, that version only produces the toast for a build that
        // cannot upgrade silently.
        postStatus = 500;
        task = "server error";
        FileUtils.write2File(task("2.0.0", ""), PathUtils.getCrystalServerPath("upgradeInfo.json"));
        launchUntil(() -> "非系统签名版不支持静默升级".equals(Device.toastText()));
        assertEquals(3, posts.size());
        assertTrue(ranges.isEmpty());
    }
}
