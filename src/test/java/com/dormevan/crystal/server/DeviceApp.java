package com.dormevan.crystal.server;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The device's part before CrystalServerApp.onCreate: a new process (the app's static state as a
 * fresh process has it) and a mounted SD card, at -Dcrystal.sdcard or a new temporary folder.
 */
public class DeviceApp extends CrystalServerApp {

    @Override
    public void onCreate() {
        Device.freshProcess();
        String sdcard = System.getProperty("crystal.sdcard");
        try {
            Path path = sdcard != null ? Paths.get(sdcard) : Files.createTempDirectory("sdcard");
            Files.createDirectories(path);
            ShadowEnvironment.setExternalStorageDirectory(path.toAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
