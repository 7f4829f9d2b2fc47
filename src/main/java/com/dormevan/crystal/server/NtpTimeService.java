/*
 * IntentService that sets the system clock from an NTP server each time it is started, working on
 * its own worker thread. It opens a UDP client with a 5 s timeout, queries the server, logs the
 * transmit time as text and passes it to SystemClock.setCurrentTimeMillis. On the one device model
 * matched against Build.MODEL, it also binds a system-API helper at most once per process, and on
 * connect runs a command that copies the system time to the hardware clock. Any exception is
 * logged, and the client socket is closed in every case.
 */
package com.dormevan.crystal.server;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.pelmezo.ktv.tssystemapi.OnConnectListener;
import com.pelmezo.ktv.tssystemapi.TSSystemApi;
import com.pelmezo.ktv.tssystemapi.TSSystemServiceHelper;
import com.dormevan.crystal.server.bean.Constants;
import com.dormevan.crystal.server.utils.DpsLog;

import java.net.InetAddress;
import java.text.SimpleDateFormat;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpTimeService extends IntentService {

    private static TSSystemServiceHelper tsSystemServiceHelper;

    private static TSSystemApi mTsSystemApi;

    /**
     * Static, so it lasts across starts of this service in the same process. It is set right after
     * bindService, before the command runs, so the bind and the command are tried at most once
     * whatever their outcome.
     */
    public static boolean hasWriteRTC = false;

    private static DpsLog log = DpsLog.getLogger(NtpTimeService.class);

    public NtpTimeService() {
        super("com.dormevan.crystal.server.ntptimeservice");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        String ntpServer = "ntp.time-server.example";

        NTPUDPClient timeClient = new NTPUDPClient();
        timeClient.setDefaultTimeout(5 * 1000);
        try {
            timeClient.open();
            log.d("对时服务器:" + ntpServer);
            InetAddress inetAddress = InetAddress.getByName(ntpServer);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // The server's transmit timestamp is used as is, with no round-trip delay or offset
            // correction.
            TimeStamp timeStamp = timeInfo.getMessage().getTransmitTimeStamp();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = dateFormat.format(timeStamp.getDate());
            log.i("设置本地时间：" + time);
            boolean success = SystemClock.setCurrentTimeMillis(timeStamp.getTime());
            if (success) {
                log.i("NTP 对时成功");
            } else {
                log.i("NTP 对时失败");
            }

            //SKYROCKER_KTV_ERP机型需要写硬件时钟
            if (!hasWriteRTC && Constants.MODEL_SRC_BAIYUN.equals(Build.MODEL)) {
                //配置TSSystemService
                log.i(" Startup to write RTC begin ");
                tsSystemServiceHelper = TSSystemServiceHelper.getInstance(getApplicationContext());
                // onConnected keeps the api and runs the hardware clock command; onDisconnected
                // drops both static references.
                tsSystemServiceHelper.setOnConnectListener(new OnConnectListener() {
                    @Override
                    public void onConnected(TSSystemApi service) {
                        log.d("mTsSystemApi connected");

                        mTsSystemApi = service;
                        String cmd = "busybox hwclock -w";
                        int result = mTsSystemApi.doCmd(cmd);
                        log.i(" result " + result);
                    }

                    @Override
                    public void onDisconnected() {
                        log.d("mTsSystemApi disconnected");

                        tsSystemServiceHelper = null;
                        mTsSystemApi = null;
                    }
                });
                tsSystemServiceHelper.bindService();
                hasWriteRTC = true;
            }

        } catch (Exception e) {
            log.i("NTP 对时失败");
            log.e(e);
        } finally {
            timeClient.close();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
