/*
 * Service that hosts the server started by Server.startServer, passing a CSTerminal and the config
 * directory. onCreate turns Wi-Fi on and posts a delayed start message to a main-looper handler,
 * which launches a background thread only when none is stored. The thread clears the static
 * localThread when startServer returns, so a later message can start it again. onDestroy starts
 * the service anew.
 */
package com.dormevan.crystal.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pelmezo.ktv.tssystemapi.TSSystemApi;
import com.pelmezo.ktv.tssystemapi.TSSystemServiceHelper;
import com.dormevan.crystal.server.utils.DpsLog;
import com.dormevan.crystal.server.utils.FileUtils;
import com.dormevan.crystal.server.utils.PathUtils;

import server.Server;

public class CrystalServer extends Service {

    private static DpsLog log = DpsLog.getLogger(CrystalServer.class);

    private static TSSystemApi mTsSystemApi ;

    private static TSSystemServiceHelper tsSystemServiceHelper;

    @Override
    public IBinder onBind(Intent intent) {
        log.d("onBind.");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.d("onCreate.");
        // Wi-Fi is requested on three seconds before the server thread is started.
        setWifiEnabled(true);
        // 延迟启动服务线程
        mHandler.sendEmptyMessageDelayed(MSG_START_CS_SERVER, 3000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d("onStart.");
        Toast.makeText(getApplicationContext(), "启动服务", Toast.LENGTH_SHORT).show();
        // START_REDELIVER_INTENT makes the system restart the service after a kill and deliver the
        // last intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Toast.makeText(this, "服务停止，重新启动服务", Toast.LENGTH_SHORT).show();
        // Stopping the service starts it again right away.
        startService(new Intent(getApplicationContext(), CrystalServer.class));
    }

    private static int MSG_START_CS_SERVER = 0x000001;
    private static Thread localThread;
    private static final CSTerminal cs = new CSTerminal();
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_CS_SERVER) {
                Toast.makeText(getApplicationContext(), "创建服务", Toast.LENGTH_SHORT).show();
                // The null check runs on the main thread, so a repeated message cannot start a
                // second server while the first is stored.
                if (localThread == null) {
                    localThread = new Thread() {
                        public void run() {
                            log.d("Thread start。");
                            String configPath = PathUtils.getCrystalServerPath();
                            String configFile = FileUtils.readFileContent(PathUtils.getCrystalServerPath("global_config.yaml"));
                            log.d("cs server start config:" + configFile);
                            // The thread stays alive until startServer returns, then clears the
                            // field.
                            Server.startServer(cs, configPath);
                            log.d("结束退出");
                            localThread = null;
                        }
                    };
                    localThread.start();
                    Toast.makeText(CrystalServer.this, "启动服务线程", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Calls setWifiEnabled only when the state differs: enabling skips when Wi-Fi is enabled or
     * enabling, disabling skips otherwise; errors are only logged.
     */
    public static void setWifiEnabled(boolean enabled)
    {
        WifiManager wifimanager = (WifiManager)CrystalServerApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            int currentState = wifimanager.getWifiState();
            if(enabled && (currentState !=WifiManager.WIFI_STATE_ENABLED && currentState !=WifiManager.WIFI_STATE_ENABLING)){
                log.d("enable wifi ");
                wifimanager.setWifiEnabled(enabled);
            }else if(!enabled && (currentState ==WifiManager.WIFI_STATE_ENABLED || currentState ==WifiManager.WIFI_STATE_ENABLING)) {
                log.d("disable wifi");
                wifimanager.setWifiEnabled(enabled);
            }
        } catch (Exception e) {
            log.e(e);
        }
    }

}
