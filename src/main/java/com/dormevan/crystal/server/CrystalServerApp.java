/*
 * Application subclass that sets up process-wide state once per process. It exits if external
 * storage is not mounted, installs a crash handler that logs and then kills the process, keeps the
 * application context in a static field, and points the file logger at a log file for that
 * process. In the process whose name ends in softdog, only the log is configured. In any other
 * process it also starts SoftDogLogcatSrv with cmd start, initialises CSCConfigGlobal and starts a
 * main-looper handler that launches NtpTimeService now and every 30 minutes after. Memory trim
 * callbacks log the level and dump memory figures.
 */
package com.dormevan.crystal.server;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dormevan.crystal.server.utils.DpsLog;
import com.dormevan.crystal.server.utils.MemoryUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrystalServerApp extends Application {

    /**
     * Message code for the self-rescheduling time sync in mHandler; each time it is handled, the
     * same code is posted again.
     */
    private static final int MSG_START_NTP_SERVICE = 1;// 启动Ntp服务

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private DpsLog log = DpsLog.getLogger(this.getClass());

    /**
     * Set once in onCreate to the application context. A non-null value makes later onCreate calls
     * return early, and getAppContext hands it to code with no Context of its own, such as
     * HintDialog and mHandler.
     */
    private static Context context;

    @Override
    public void onCreate() {
        // Without mounted external storage the process exits with status 2, and nothing below is
        // set up.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e("CrystalServerApp", "sd not mounted！");
            System.exit(2);
            return;
        }
        if (context != null) {
            Log.d("CrystalServerApp", "CrystalServerApp inited ");
            return;
        }
        // This is null if the running-process list has no entry for this pid; null then takes the
        // else branch below, like any name other than the softdog one.
        String processName = CrystalServerApp.getCurProcessName(this);
        if (context != null) {
            Log.d("CrystalServerApp", "CrystalServerApp inited " + processName);
            return;
        }
        // Installed before the rest of setup, so a throwable from here on, on any thread without
        // its own handler, is logged by CrashHandler and ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        context = getApplicationContext();
        super.onCreate();
        Log.d("CrystalServerApp", "CrystalServerApp onCreate " + processName);
        // Each process logs to its own file. The softdog process skips the service, config and
        // time-sync startup that the other branch runs.
        if ("com.dormevan.crystal.softdog".equals(processName)) {
            DpsLog.Configure(PathUtils.getCrystalServerPath("Softdog.log"));
        } else {
            DpsLog.Configure(PathUtils.getCrystalServerPath("CrystalServerApp.log"));

            Intent intent = new Intent(context, SoftDogLogcatSrv.class);
            intent.putExtra("cmd","start");
            context.startService(intent);
            //初始化配置
            CSCConfigGlobal.getInstance().init();

            //定时对时的服务
            mHandler.sendEmptyMessage(MSG_START_NTP_SERVICE);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.d("onConfigurationChanged:" + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Only logs. Every level, listed or not, ends in the same memory dumps below; nothing is
     * released here.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                log.d("onTrimMemory TRIM_MEMORY_COMPLETE");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                log.d("onTrimMemory TRIM_MEMORY_MODERATE");

                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                log.d("onTrimMemory TRIM_MEMORY_BACKGROUND");

                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                log.d("onTrimMemory TRIM_MEMORY_UI_HIDDEN");

                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                log.d("onTrimMemory TRIM_MEMORY_RUNNING_MODERATE");

                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                log.d("onTrimMemory TRIM_MEMORY_RUNNING_LOW");

                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                log.d("onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL");

                break;
            default:
                break;
        }
        MemoryUtils.printTotalMemory(context);
        MemoryUtils.printProcessMeminfo(context);
        MemoryUtils.printRuntimeMeminfo();
        getMemoryInfo();
    }

    /**
     * Scans /proc/meminfo lines of the form "Key: number" and keeps MemTotal and MemFree in the kB
     * units the file uses; for example "MemFree: 123456 kB" gives free = 123456. If the file can't
     * be read the values stay 0, and the log line is written either way.
     */
    private void getMemoryInfo() {

        Pattern p = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
        RandomAccessFile reader = null;
        long total = 0;
        long free = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = null;
            while ((load = reader.readLine()) != null) {
                Matcher m = p.matcher(load);
                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    if (key.equalsIgnoreCase("MemTotal")) {
                        total = Long.parseLong(value);
                    } else if (key.equalsIgnoreCase("MemFree")) {
                        free = free + Long.parseLong(value);
                    }
                }
            }
            reader.close();
            reader = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        log.i("onTrimMemory total " + total + " free " + free);
    }

    /**
     * 获取当前进程名
     *
     * @param context
     * @return 进程名
     */
    public static String getCurProcessName(Context context) {

        // Finds the running app process whose pid equals this one and returns its name, or null
        // when none matches.
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * 自定义异常捕获。
     * <code/>
     * Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
     * </code>
     */
    public class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Runs for uncaught throwables on any thread without its own handler. It writes to logcat,
         * tagged with the thread, and to the file log, and then ends the process instead of
         * rethrowing.
         */
        private DpsLog log = DpsLog.getLogger(this.getClass());

        @Override
        public void uncaughtException(Thread t, final Throwable e) {
            Log.e(t.toString(), e.toString());
            log.e(e);
            // 退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(3);
        }
    }

    /**
     * Runs on the main looper. The first message comes from onCreate; each handling starts
     * NtpTimeService and posts the next message 1800000 ms (30 minutes) later, so the sync repeats
     * for the life of the process.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_START_NTP_SERVICE:
                    //启动服务
                    Intent intent = new Intent(context, NtpTimeService.class);
                    context.startService(intent);

                    //延迟半小时
                    mHandler.sendEmptyMessageDelayed(MSG_START_NTP_SERVICE, 1800000);
                    break;

                default:
                    break;
            }
        }
    };
}
