/*
 * Launcher activity that starts background work and closes itself 5 seconds after creation. Five
 * taps on the hint text, each under 800 ms after the last, open a password dialog. On success, a
 * confirm dialog offers to swap between the test and production environments, then saves the
 * choice and restarts the app 3 seconds later. On create it also adds a 1x1 overlay window. A
 * worker thread re-extracts config files when the app version changed or an awaited upgrade is now
 * running, and then starts CheckUpgradeService and CrystalServer. A service-status check is queued
 * for later.
 */
package com.dormevan.crystal.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevan.crystal.server.utils.CrystalUtils;
import com.dormevan.crystal.server.utils.DpsLog;

public class MainActivity extends Activity {

    public static DpsLog log = DpsLog.getLogger(MainActivity.class);
    /**
     * Set in onCreate and static, so other classes can still read it through getAppContext after
     * this activity has finished.
     */
    public static Context appContext;
    /** The overlay window of the last launch; a new launch replaces it. */
    static View overlayView;

    TextView hintText;

    /**
     * Tap gesture state: the time of the last tap (-1 before any tap) and the length of the
     * current run of quick taps.
     */
    long lastClickTime = -1;
    int clickTimes = 0;
    /**
     * Built at field initialisation from CrystalServerApp's context, which the application's
     * onCreate has set before any activity is created.
     */
    VerifyPwdDialog verifyPwdDialog = new VerifyPwdDialog(CrystalServerApp.getAppContext());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        hintText = findViewById(R.id.hintText);

        verifyPwdDialog.setVerifyResultListener(new VerifyPwdDialog.VerifyResultListener() {
            @Override
            public void onVerifyResult(boolean result) {
                // A false result leaves the environment as it is.
                if (!result) return;
                boolean isDevEnviroment = CSCConfigGlobal.getInstance().isDevEnviroment();
                String message = isDevEnviroment ? "当前环境为测试环境，是否切换成生产环境？" : "当前环境为生产环境，是否切换成测试环境？";
                Dialog dialog = new AlertDialog
                        .Builder(MainActivity.this, android.R.style.Theme_Material_Dialog)
                        .setTitle("环境切换")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CrystalUtils.showToast("环境切换，应用即将重启");
                                // The environment flag is read again when this task runs, 3 s
                                // after the tap, and the saved value is the opposite of what it
                                // holds then.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (CSCConfigGlobal.getInstance().isDevEnviroment()) {
                                            //切换成生产环境
                                            CrystalUtils.saveProductionEnviroment();
                                        } else {
                                            //切换成测试环境
                                            CrystalUtils.saveDevEnviroment();
                                        }

                                        //重启
                                        CrystalUtils.restartApp();
                                    }
                                }, 3000);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Same overlay window type choice as HintDialog, so the dialog can show even if
                // this activity has already finished.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                dialog.show();
            }
        });

        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                // A tap within 800 ms of the previous one extends the run; otherwise it starts a
                // new run of 1. Example: taps at 0, 500, 1000, 1700 and 2300 ms count 1 to 5, and
                // the fifth opens the dialog. A gap of 900 ms would reset the count to 1.
                if (lastClickTime >= 0 && currentTime - lastClickTime < 800) {
                    clickTimes++;
                } else {
                    clickTimes = 1;
                }
                lastClickTime = currentTime;
                if (clickTimes >= 5) {
                    // Reset so that further quick taps start a new run of five instead of
                    // reopening the dialog on the sixth.
                    clickTimes = 0;
                    verifyPwdDialog.show();
                }
            }
        });

        // Adds a transparent, non-focusable 1x1 window at the top right through the application
        // context, so it does not close with this activity; the one of an earlier launch is removed
        // first. If adding it fails, the error is only logged.
        appContext = getApplicationContext();
        try {
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            RelativeLayout viewLayout = new RelativeLayout(getApplicationContext());
            viewLayout.setBackgroundColor(Color.TRANSPARENT);
            WindowManager.LayoutParams flParams = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                flParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            flParams.format = PixelFormat.RGBA_8888;
            flParams.x = 0;
            flParams.y = 0;
            flParams.gravity = Gravity.RIGHT | Gravity.TOP;
            flParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            flParams.width = 1;
            flParams.height = 1;
            if (overlayView != null) {
                windowManager.removeView(overlayView);
            }
            windowManager.addView(viewLayout, flParams);
            overlayView = viewLayout;
        } catch (Exception e) {
            log.e(e);
        }


        // Config work runs on this thread, and both services are started only after it returns.
        new Thread() {
            @Override
            public void run() {
                boolean isUpgraded = false;
                String oldAppVersion = CrystalUtils.getUpgradePrefValue("appVersion");
                String beUpdateVersionCode = CrystalUtils.getUpgradePrefValue("beUpdateVersion");
                String curVersionCode = TerminalInfo.getInstance().getAppVersion();
                log.d("old appVersion:" + oldAppVersion + " beUpdateVersion:" + beUpdateVersionCode + " curVersion:" + curVersionCode);
                // Upgrade case: beUpdateVersion holds a version awaited from an update, and a
                // match with the running version means it is installed. Config files are wiped and
                // extracted again, and the test environment is restored if it is active.
                if (!TextUtils.isEmpty(beUpdateVersionCode) && beUpdateVersionCode.equals(curVersionCode)) {
                    log.d("检测到升级成功,重新释放配置文件到本地");
                    isUpgraded = true;
                    long startTime = System.currentTimeMillis();
                    //先清除原来的配置文件
                    CrystalUtils.clearLocalConfigFile();
                    CrystalUtils.releaseConfigFileToLocal();
                    if (CSCConfigGlobal.getInstance().isDevEnviroment()) {
                        CrystalUtils.resumeDevEnviroment();
                    }
                    log.d("升级成功重新释放配置文件耗时:" + (System.currentTimeMillis() - startTime));
                }
                // Version-change case: a missing or different stored appVersion is replaced with
                // the current one. The wipe runs only if the upgrade branch did not already do it.
                // Example: stored 1.0, running 1.1, no awaited version gives one wipe, and the
                // pref becomes 1.1.
                if (TextUtils.isEmpty(oldAppVersion) || !oldAppVersion.equals(curVersionCode)) {
                    CrystalUtils.updateUpgradePrefValue("appVersion", curVersionCode);
                    if (!isUpgraded) {
                        log.d("检测到应用版本改变,重新释放配置文件到本地");
                        long startTime = System.currentTimeMillis();
                        //先清除原来的配置文件
                        CrystalUtils.clearLocalConfigFile();
                        CrystalUtils.releaseConfigFileToLocal();
                        if (CSCConfigGlobal.getInstance().isDevEnviroment()) {
                            CrystalUtils.resumeDevEnviroment();
                        }
                        log.d("检测到应用版本改变，重新释放配置文件耗时:" + (System.currentTimeMillis() - startTime));

                    }
                }

                // Extraction runs again on every launch, without a wipe, whichever branches ran
                // above.
                long startTime = System.currentTimeMillis();
                CrystalUtils.releaseConfigFileToLocal();
                log.d("释放配置文件耗时:" + (System.currentTimeMillis() - startTime));

                //启动升级服务
                Intent upIntent = new Intent(getApplicationContext(), CheckUpgradeService.class);
                startService(upIntent);

                //启动CrystalServer服务
                Intent intent = new Intent(getApplicationContext(), CrystalServer.class);
                startService(intent);

            }
        }.start();

        // The delayed runnable only starts a new thread, so the status check itself never runs on
        // the main looper.
        mHandler.postDelayed(() -> new Thread(() -> CrystalUtils.checkTitanServiceStatus()).start(), 300 * 1000);  //5分钟后检查泰坦服务状态

        // finish runs on the main thread 5 s after creation. The overlay window and the worker
        // thread are not tied to the activity and outlive it.
        mHandler.postDelayed(finishTask, 5000);
    }

    public static Context getAppContext() {
        return appContext;
    }

    Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Main-looper handler shared by the delayed restart, the status check and finishTask.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


}
