/*
 * Wraps the platform package manager and calls its hidden installPackage and deletePackage methods
 * through reflection. The constructor looks up both Method objects and throws if either is missing
 * on the running platform. Installs pass the replace-existing flag and deletes pass flags 0, each
 * with the observer set last, or null if none has been set.
 */
package com.dormevan.crystal.server;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PackageManager {

    private Object packageManager;

    public static final int INSTALL_SUCCEEDED = 1;
    /**
     * The values match the platform's replace-existing install flag and the success codes that
     * install and delete observers receive.
     */
    public static final int INSTALL_REPLACE_EXISTING = 2;


    public static final int DELETE_SUCCEEDED = 1;

    private Method installPackageMethod;
    private Method deletePackageMethod;

    /**
     * Read at each call, so set them before installing or deleting; a later set affects only later
     * calls.
     */
    private IPackageInstallObserver installObserver;
    private IPackageDeleteObserver deleteObserver;

    public PackageManager(Context context) throws Exception {
        packageManager = context.getPackageManager();

        installPackageMethod = packageManager.getClass().getMethod(
                "installPackage", Uri.class, IPackageInstallObserver.class,
                int.class, String.class);

        deletePackageMethod = packageManager.getClass().getMethod(
                "deletePackage", String.class, IPackageDeleteObserver.class, int.class);
        Log.d("DpsPackageManager","DpsPackageManager对象构造成功");
    }

    public void setInstallObserver(IPackageInstallObserver observer) {
        installObserver = observer;
    }

    public void setdeleteObserver(IPackageDeleteObserver observer){
        deleteObserver = observer;
    }

    public void installPackage(String filePath)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {

        installPackage(new File(filePath));

    }

    public void installPackage(File file)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {

        // A missing file fails here with no message. An existing one is passed on as a file Uri of
        // its path.
        if (!file.exists()) {
            throw new IllegalArgumentException();
        }
        installPackage(Uri.fromFile(file));

    }

    public void installPackage(Uri uri)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // Exceptions thrown inside the platform method arrive wrapped in
        // InvocationTargetException. The trailing null is the installer package name argument.
        installPackageMethod.invoke(packageManager, uri, installObserver,
                INSTALL_REPLACE_EXISTING, null);
    }

    public void deletePackage(String uri)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // The String is passed as the package name argument, not as a Uri.
        deletePackageMethod.invoke(packageManager, uri, deleteObserver, 0);
    }

    private Class<?>[] getParamTypes(Class<?> cls, String mName) {
        Class<?>[] cs = null;
        try {
            Method[] ms = cls.getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (!ms[i].getName().equals(mName)) {
                    continue;
                }
                cs = ms[i].getParameterTypes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cs;
    }
}
