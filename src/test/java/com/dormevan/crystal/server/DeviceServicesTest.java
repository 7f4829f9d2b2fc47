/*
 * Tests the two jobs the app starts on launch, time sync and logcat forwarding, against a real
 * loopback socket and real processes. A responder thread on the NTP port answers every request
 * with a clock one day ahead. The test checks that the shadowed system clock follows that time,
 * and that the hardware-clock write command is recorded exactly once, even after NtpTimeService is
 * started again. The second test sends Robolectric's log output to the file named by
 * CRYSTAL_DEVICE_LOG. It then checks that info lines reach the app log, that debug lines do not,
 * and that lines still arrive after the logcat process is killed.
 */
package com.dormevan.crystal.server;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.pelmezo.ktv.systemservice.TsSystemServiceDevice;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The services the app starts at once: time sync and logcat forwarding.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timeSyncSetsTheClockAndWritesTheHardwareClockOncePerProcess() throws Exception {
        // The model is set before Device.tsSystemService is called, and the command list of the
        // returned object is what both later assertions read.
        ShadowBuild.setModel("SKYROCKER_KTV_ERP");
        TsSystemServiceDevice ts = Device.tsSystemService();
        // One day ahead is 24 × 3600 × 1000 = 86,400,000 ms, far more than the 60 s tolerance
        // checked below, so a passing check can only come from a real sync.
        long serverTime = System.currentTimeMillis() + 24 * 3600 * 1000L;
        AtomicInteger requests = new AtomicInteger();
        // Port 123 is the standard NTP port. Closing the socket when the try block ends makes
        // receive throw, which ends the responder loop below.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123))) {
            Thread responder = new Thread(() -> {
                try {
                    while (true) {
                        NtpV3Packet request = new NtpV3Impl();
                        // receive fills the request packet's own buffer, so the request's fields
                        // can be read right after this call.
                        socket.receive(request.getDatagramPacket());
                        requests.incrementAndGet();
                        NtpV3Impl reply = new NtpV3Impl();
                        reply.setMode(NtpV3Packet.MODE_SERVER);
                        reply.setVersion(NtpV3Packet.VERSION_3);
                        reply.setStratum(1);
                        // Echoing the client's transmit time as the originate time lets the client
                        // match this reply to its request.
                        reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                        reply.setTransmitTime(TimeStamp.getNtpTime(serverTime));
                        DatagramPacket packet = reply.getDatagramPacket();
                        // The reply goes back to whatever address and port the request came from.
                        packet.setSocketAddress(request.getDatagramPacket().getSocketAddress());
                        socket.send(packet);
                    }
                } catch (Exception e) {
                    // socket closed
                }
            });
            responder.start();
            // The hardware-clock write is the last visible step of a sync, so the clock is checked
            // only once that command has appeared.
            assertTrue(Device.waitFor(() -> ts.commands.contains("busybox hwclock -w"), Duration.ofSeconds(20)));
            assertTrue(Math.abs(ShadowSystem.currentTimeMillis() - serverTime) < 60000);

            // Starting the service again must make another request (two in total) but must not
            // write the hardware clock a second time.
            app.startService(new Intent(app, NtpTimeService.class));
            assertTrue(Device.waitFor(() -> requests.get() >= 2, Duration.ofSeconds(20)));
            // The extra 500 ms gives a late second write the chance to show up before the list is
            // compared.
            Device.run(Duration.ofMillis(500));
            assertEquals(Collections.singletonList("busybox hwclock -w"), ts.commands);
        }
    }

    @Test
    public void logcatLinesReachTheAppLogAlsoAfterLogcatEnds() throws Exception {
        // The file is opened in append mode with autoflush on, so each log line is on disk when
        // the app log is polled.
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("CRYSTAL_DEVICE_LOG"), true), true);
        try {
            String marker = "marker-" + System.nanoTime();
            Log.i("LogcatTest", "info " + marker);
            Log.d("LogcatTest", "debug " + marker);
            assertTrue(Device.waitFor(() -> Device.appLog().contains("I/LogcatTest: info " + marker), Duration.ofSeconds(20)));
            // The debug line was logged before the info line was seen, so by now it would have
            // arrived if it were forwarded.
            assertFalse(Device.appLog().contains("D/LogcatTest: debug " + marker));

            // logcat ends (here: the stand-in is killed); reading starts again
            ProcessHandle.current().descendants()
                    .filter(p -> p.info().commandLine().orElse("").contains("logcat"))
                    .forEach(p -> {
                        // Children are destroyed first so that no orphaned reader is left behind
                        // once the matched process is gone.
                        p.descendants().forEach(ProcessHandle::destroy);
                        p.destroy();
                    });
            String again = "again-" + System.nanoTime();
            Log.i("LogcatTest", "info " + again);
            assertTrue(Device.waitFor(() -> Device.appLog().contains("I/LogcatTest: info " + again), Duration.ofSeconds(20)));
        } finally {
            // Resetting the stream keeps later tests from writing into the device log file.
            ShadowLog.stream = null;
        }
    }
}
