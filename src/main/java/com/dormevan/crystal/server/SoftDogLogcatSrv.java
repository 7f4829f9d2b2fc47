/*
 * Runs the system logcat command on a background thread and copies each line it prints into this
 * service's own logger. The reader thread and a Handler created with the service form a loop. When
 * reading ends or fails, the thread posts message 1, and the handler starts a fresh reader unless
 * onDestroy has set the destroyed flag. onStartCommand starts the loop only when no reader is
 * alive, and onDestroy kills the logcat process so the blocked read returns. A separate method
 * asks for READ_LOGS through su and a package-manager grant.
 */
package com.dormevan.crystal.server;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.dormevan.crystal.server.utils.DpsLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SoftDogLogcatSrv extends Service {


    private DpsLog log = DpsLog.getLogger(getClass());

    /**
     * Written by the reader thread and read by onDestroy on another thread, so it is volatile. It
     * holds only the most recent logcat process.
     */
    private volatile Process process;
    /**
     * Once set it stays true, and the handler checks it so that no reader is restarted after the
     * service is destroyed.
     */
    private volatile boolean destroyed;

    Thread threadlogcat = new Thread("threadlogcat")
    {
        @Override
        public void run()
        {
            try {
                log.d("threadlogcat start");

                // The command string is split on whitespace, so this runs "logcat" with the filter
                // "*:I", which keeps messages of level Info and above for every tag.
                process = Runtime.getRuntime().exec(" logcat " + " *:I");

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line = "";
                // readLine blocks until logcat writes and returns null once the process ends or is
                // killed, which ends the loop.
                while ((line = bufferedReader.readLine()) != null) {
                    log.d( line);
                }

                // Reached only after the output has ended, so this reaps a finished process rather
                // than waiting on a live logcat.
                process.waitFor();
                log.d( "threadlogcat end");
            } catch (Exception e) {
                // Any failure, including a failed exec or an interrupted wait, is only logged and
                // then falls through to the restart signal.
                log.e(e);

            }
            // Runs after both a normal end and an exception, so the handler is signalled whenever
            // reading stops, and reading starts again unless the service was destroyed.
            logcatHandler.sendEmptyMessage(1);
        }
    };

    /** The reading body above; a thread runs only once, so each restart runs it on a new thread. */
    private final Runnable logcatReader = threadlogcat;

    private Handler logcatHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // Drops any other pending restart requests, so several messages queued together start
            // only one thread.
            logcatHandler.removeMessages(1);
            if (destroyed) {
                return;
            }
            log.d( "threadlogcat.start handleMessage" );
            // A Thread object can be started only once. Any state other than NEW means it has
            // already run or is running, so a new daemon thread is built around the same run body.
            if (threadlogcat.getState() != Thread.State.NEW) {
                threadlogcat = new Thread(logcatReader, "threadlogcat");
                threadlogcat.setDaemon(true);
            }
            threadlogcat.start();

        }
    };


    @Override
    public void onCreate() {
        log.d("SoftDogLogcatSrv onCreate:" + getPackageName());
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log.d("DpsSoftDogLogcatSrv onStartCommand:" + getPackageName());
        // Marking the existing thread as a daemon is allowed here because setDaemon is rejected
        // only for a thread that is alive.
        if(false == threadlogcat.isAlive())
        {
            threadlogcat.setDaemon(true);
            {

                logcatHandler.sendEmptyMessage(1);
            }
        }
        // The system will not recreate this service by itself after killing it; it runs again only
        // on a new start request.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        log.d( "onDestroy" );
        destroyed = true;
        // Killing the process ends its output, so the reader's readLine returns null and the
        // thread finishes. The restart message it then posts is ignored because destroyed is
        // already true.
        if (process != null) {
            process.destroy();
        }
        super.onDestroy();
    }


    /** Tries to grant READ_LOGS to this package via "su -c pm grant" if it is not granted yet.
     */
    public void addprem()
    {
        String pkg_name = getPackageName();
        // The third element is filled in only when a grant is attempted, giving "su -c" a single
        // command string to run.
        String cmds[] = {"su", "-c", null};
        if (getPackageManager().checkPermission(Manifest.permission.READ_LOGS,pkg_name)
                != PackageManager.PERMISSION_GRANTED) {
            log.d("we do not have the READ_LOGS permission!");
            // Only on API 16 and above; on older levels a missing permission is just logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                log.d("Working around JellyBeans 'feature'...");
                try
                {
                    cmds[2] = String.format("pm grant %s android.permission.READ_LOGS",pkg_name);
                    log.d(cmds[2]);

                    Process process = Runtime.getRuntime().exec(cmds);

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        log.d( line);
                    }
                    int exitVal = process.waitFor();
                    log.d("exec returned: " + exitVal);
                    // A non-zero status is turned into an exception so the same catch logs it as
                    // for exec failures. The caller is never told the outcome.
                    if (exitVal != 0) {
                        throw new Exception("failed to become root");
                    }
                } catch (Exception e) {
                    log.d("exec(): " + e);
                }
            }
        } else {
            log.d("we have the READ_LOGS permission already!");
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
