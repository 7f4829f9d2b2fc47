/*
 * Gathers device facts and serializes them into one flat JSON object of string values.
 * getTerminalInfo is the entry point. It adds the IP address, MAC, connection type and the csno
 * setting, then merges the build fields, the app version and the storage sizes from the private
 * helpers. A single lazily created instance is shared through getInstance.
 */
package com.dormevan.crystal.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.dormevan.crystal.server.bean.Constants;
import com.dormevan.crystal.server.utils.DpsLog;
import com.dormevan.crystal.server.utils.JsonUtils;
import com.dormevan.crystal.server.utils.NetUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

public class TerminalInfo {

    private DpsLog log = DpsLog.getLogger(getClass());
    private static TerminalInfo instance;

    private TerminalInfo() {
    }

    /**
     * Created on the first call and reused after that; the constructor is private, so this is the
     * only way to get an instance.
     */
    public static TerminalInfo getInstance() {
        if (instance == null) {
            instance = new TerminalInfo();
        }
        return instance;
    }

    /**
     * Reads primary external storage with StatFs and reports total and available space as whole
     * megabytes in string form.
     */
    private HashMap<String, String> getDiskInfo() {
        HashMap<String, String> dispInfo = new HashMap<>();
        File path = Environment.getExternalStorageDirectory();   // 取得sdcard文件路径
        StatFs sf = new StatFs(path.getPath());

        long blockSize = sf.getBlockSize();           //获取block的SIZE
        long totalBlocks = sf.getBlockCount();        //获取block的个数
        long availableBlocks = sf.getAvailableBlocks(); //获取可使用的block的个数

        // The multiplication is done in long before dividing, and integer division drops the
        // remainder. For example, 3,000,000 blocks of 4096 bytes give 12,288,000,000 bytes, which
        // becomes 11718 MB.
        long totalSize = totalBlocks * blockSize / 1024 / 1024; //总大小
        long freeSize = availableBlocks * blockSize / 1024 / 1024;   //可用大小

        dispInfo.put("diskTotal", String.valueOf(totalSize));  // 总大小
        dispInfo.put("diskRemain", String.valueOf(freeSize));
        return dispInfo;
    }


    private HashMap<String, String> getBaseInfo() {
        HashMap<String, String> infoMap = new HashMap<>();
        infoMap.put("serialNumber", getSerialNumber());
        infoMap.put("model", getReportModel());
        // Joins the device name with the build display ID.
        String kernel = Build.DEVICE + " version:" + Build.DISPLAY;

        infoMap.put("kernel", kernel);
        infoMap.put("systemVersion", Build.VERSION.RELEASE);
        return infoMap;
    }

    public String getAppVersion() {
        return getAppVersionName(MainActivity.getAppContext(), "com.dormevan.crystal.server");
    }

    public String getSerialNumber() {
        String serial = null;
        try {// 通过隐藏的 SystemProperties 读取 ro.serialno
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is a static method, so the class object passed as the receiver is ignored. If
            // any reflection step fails, the method returns null, and that null becomes the
            // serialNumber value.
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            log.e(e);
        }
        return serial;
    }

    /**
     * 上报给中心的model 字段
     *
     * @return
     */
    private String getReportModel() {
        // Only one source model value is renamed for the report; every other model is passed
        // through unchanged.
        String reportModel;
        switch (Build.MODEL) {
            case Constants.MODEL_SRC_BAIYUN:
                reportModel = Constants.MODEL_REPORT_BAIYUN;
                break;
            default:
                reportModel = Build.MODEL;
                break;
        }
        return reportModel;
    }

    public String getTerminalInfo() {
        HashMap<String, String> infoMap = new HashMap<>();
        infoMap.put("ip", NetUtils.getLocalIpAddress(MainActivity.getAppContext()));
        infoMap.put("mac", NetUtils.getAllMacs(MainActivity.getAppContext()));
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        String connectType = "";

        // Ethernet is checked first, so a device connected on both reports "ethernet". With
        // neither connected, the field is an empty string.
        if (NetUtils.getNetworkIsConnect(connectivityManager, ConnectivityManager.TYPE_ETHERNET))
            connectType = "ethernet";
        else if (NetUtils.getNetworkIsConnect(connectivityManager, ConnectivityManager.TYPE_WIFI))
            connectType = "wifi";

        // A missing or empty csno is reported as an empty string instead of null.
        String csno = !TextUtils.isEmpty(CSCConfigGlobal.getInstance().getCsno())
                ? CSCConfigGlobal.getInstance().getCsno() : "";

        infoMap.put("csno", csno);
        infoMap.put("connectType", connectType);
        // The helper maps use keys that differ from the ones set here, so merging them overwrites
        // nothing.
        infoMap.putAll(getBaseInfo());
        infoMap.put("appVersion", getAppVersion());
        infoMap.putAll(getDiskInfo());
        String jsonString = JsonUtils.map2Json(infoMap);
        log.d("getTerminalInfo:" + jsonString);
        return jsonString;
    }

    /**
     * 获取项目版本号
     *
     * @param context
     * @param appName 项目包名
     * @return
     */
    private String getAppVersionName(Context context, String appName) {
        // Returns an empty string when the package lookup throws.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(appName, 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            log.e(e);
        }
        return versionName;
    }
}
