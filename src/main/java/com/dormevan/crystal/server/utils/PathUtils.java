package com.dormevan.crystal.server.utils;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on the external storage and the files in it.
 */
public class PathUtils {

    private static final String APP_FOLDER = "CrystalServer";
    private static final String UPDATE_FOLDER = "update";

    /**
     * The app's folder, created when missing.
     */
    public static String getCrystalServerPath() {
        return folder(new File(Environment.getExternalStorageDirectory(), APP_FOLDER));
    }

    public static String getCrystalServerPath(String name) {
        return getCrystalServerPath() + File.separator + name;
    }

    /**
     * The folder of downloaded upgrade files inside the app's folder, created when missing.
     */
    public static String getUpdatePath() {
        return folder(new File(getCrystalServerPath(), UPDATE_FOLDER));
    }

    /**
     * Built plainly from the name, so a caller can tell a name that leaves the folder.
     */
    public static String getUpdatePath(String name) {
        return getUpdatePath() + File.separator + name;
    }

    private static String folder(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
