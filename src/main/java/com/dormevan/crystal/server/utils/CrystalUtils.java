package com.dormevan.crystal.server.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dormevan.crystal.server.CSCConfigGlobal;
import com.dormevan.crystal.server.CrystalServerApp;
import com.dormevan.crystal.server.MainActivity;
import com.dormevan.crystal.server.TerminalInfo;
import com.dormevan.crystal.server.ToastDialog;
import com.dormevan.crystal.server.bean.Constants;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrystalUtils {

    private static DpsLog log = DpsLog.getLogger(CrystalUtils.class);

    /**
     * The config files shipped in assets and released to the app folder.
     */
    private static final String[] CONFIG_FILES = {"global_config.yaml"};

    private static final String UPGRADE_PREF = "upgrade";

    /**
     * Copies each shipped config file to the app folder when it is not there yet; a local copy is
     * never overwritten.
     */
    public static void releaseConfigFileToLocal() {
        Context context = CrystalServerApp.getAppContext();
        for (String name : CONFIG_FILES) {
            File local = new File(PathUtils.getCrystalServerPath(name));
            if (local.exists()) {
                continue;
            }
            boolean result = FileUtils.write2File(FileUtils.getAssetsFile(context, name), local.getAbsolutePath());
            log.d("release config file " + name + " result:" + result);
        }
    }

    /**
     * Deletes the local copies of the shipped config files, and nothing else.
     */
    public static void clearLocalConfigFile() {
        for (String name : CONFIG_FILES) {
            File local = new File(PathUtils.getCrystalServerPath(name));
            if (local.isFile() && !local.delete()) {
                log.e("delete config file failed:" + local.getAbsolutePath());
            }
        }
    }

    public static void saveDevEnviroment() {
        resumeDevEnviroment();
        CSCConfigGlobal.getInstance().setDevEnviroment(true);
        CSCConfigGlobal.getInstance().save();
    }

    public static void saveProductionEnviroment() {
        CSCConfigGlobal.getInstance().setDevEnviroment(false);
        CSCConfigGlobal.getInstance().save();
        clearLocalConfigFile();
        releaseConfigFileToLocal();
    }

    /**
     * Writes the dev addresses into the local global_config.yaml (again, after a clean re-release);
     * the flag stays as it is.
     */
    public static void resumeDevEnviroment() {
        String path = PathUtils.getCrystalServerPath("global_config.yaml");
        Map<String, Object> config = localConfig(path);
        section(config, "ctc").put("ip_and_port", Constants.DEV_CTC);
        Map<String, Object> erp = section(config, "erp");
        erp.put("cdnUrl", Constants.DEV_CDN_URL);
        erp.put("cdnBUrl", Constants.DEV_CDN_BURL);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        FileUtils.write2File(new Yaml(options).dump(config), path);
    }

    /**
     * The environment switch's password: switch_env: password in the local global_config.yaml, or
     * null when the file or the entry is missing.
     */
    public static String getSwitchEnvPassword() {
        Map<String, Object> config = localConfig(PathUtils.getCrystalServerPath("global_config.yaml"));
        Object password = section(config, "switch_env").get("password");
        return password == null ? null : String.valueOf(password);
    }

    /**
     * The local config file's content, empty when the file is missing or empty.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> localConfig(String path) {
        String content = FileUtils.readFileContent(path);
        Map<String, Object> config = TextUtils.isEmpty(content) ? null : new Yaml().loadAs(content, Map.class);
        return config == null ? new LinkedHashMap<>() : config;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> config, String name) {
        Object section = config.get(name);
        if (!(section instanceof Map)) {
            section = new LinkedHashMap<String, Object>();
            config.put(name, section);
        }
        return (Map<String, Object>) section;
    }

    /**
     * Sets an alarm that starts MainActivity shortly after, then ends the process.
     */
    public static void restartApp() {
        Context context = CrystalServerApp.getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        log.d("restart app");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static SharedPreferences upgradePref() {
        return CrystalServerApp.getAppContext().getSharedPreferences(UPGRADE_PREF, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "".
     */
    public static String getUpgradePrefValue(String key) {
        return upgradePref().getString(key, "");
    }

    public static void updateUpgradePrefValue(String key, String value) {
        upgradePref().edit().putString(key, value).commit();
    }

    /**
     * True when the upgrade recorded before the restart has completed: the recorded version is
     * cleared then, and no check is needed.
     */
    public static boolean checkUpgradeResult() {
        String beUpdateVersion = getUpgradePrefValue("beUpdateVersion");
        String curVersion = TerminalInfo.getInstance().getAppVersion();
        if (!TextUtils.isEmpty(beUpdateVersion) && beUpdateVersion.equals(curVersion)) {
            log.d("升级成功,当前版本:" + curVersion);
            updateUpgradePrefValue("beUpdateVersion", "");
            return true;
        }
        return false;
    }

    /**
     * Whether this install may use the system's silent install: it holds INSTALL_PACKAGES, which
     * only a system-signed install is granted.
     */
    public static boolean isDealSysFunction() {
        return CrystalServerApp.getAppContext().checkSelfPermission(Manifest.permission.INSTALL_PACKAGES)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void reboot(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.reboot(null);
    }

    /**
     * Starts the Titan service when the config asks for it, otherwise stops it.
     */
    public static void checkTitanServiceStatus() {
        Context context = CrystalServerApp.getAppContext();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(Constants.PACKAGE_TITAN, Constants.SERVICE_TITAN));
        try {
            if (CSCConfigGlobal.getInstance().isNeedStartTitanService()) {
                log.d("start titan service");
                context.startService(intent);
            } else {
                log.d("stop titan service");
                context.stopService(intent);
            }
        } catch (Exception e) {
            log.e(e);
        }
    }

    /**
     * Shows the message as a normal overlay toast, on the main thread whatever thread calls.
     */
    public static void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(
                () -> ToastDialog.getInstance(CrystalServerApp.getAppContext()).normal(message));
    }
}
