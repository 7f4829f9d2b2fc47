package com.dormevan.crystal.server;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * Starts the app as the device does, under Robolectric, and keeps it running until stopped: the
 * SD card at -Dcrystal.sdcard (default target/sdcard), the device log on stdout and in the file
 * that CRYSTAL_DEVICE_LOG names (followed by stubs/bin/logcat), MainActivity launched, the
 * services it starts run, the TS system service stand-in bound.
 */
@RunWith(RobolectricTestRunner.class)
public class CrystalServerStart {

    public static void main(String[] args) {
        System.setProperty("crystal.sdcard", System.getProperty("crystal.sdcard", "target/sdcard"));
        for (Failure failure : JUnitCore.runClasses(CrystalServerStart.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(1);
    }

    @Test
    public void run() throws IOException {
        String deviceLog = System.getenv().getOrDefault("CRYSTAL_DEVICE_LOG", "target/device.log");
        OutputStream file = new FileOutputStream(deviceLog, true);
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                System.out.write(b);
                file.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                System.out.write(b, off, len);
                file.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                System.out.flush();
                file.flush();
            }
        }, true);
        Device.tsSystemService();
        Robolectric.buildActivity(MainActivity.class).setup();
        while (!Thread.currentThread().isInterrupted()) {
            Device.run(Duration.ofSeconds(1));
        }
    }
}
