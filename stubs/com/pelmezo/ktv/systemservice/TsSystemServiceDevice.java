/*
 * Stand-in for the device's TS system service itself (a device is not rebuilt here). It answers
 * plainly from this machine's Android environment, keeps GPIO values and settings in memory, and
 * only records the shell commands it is given: setByName never runs them, so `busybox hwclock -w`
 * does not touch this machine's clock.
 */
package com.pelmezo.ktv.systemservice;

import android.os.Build;
import android.util.Log;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TsSystemServiceDevice extends TsSystemService.TsSystemServiceStub {

    /** The commands received by setByName, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Integer> gpio = new HashMap<>();
    private final Map<String, Integer> settings = new HashMap<>();

    private int remember(String key, int value) {
        settings.put(key, value);
        return 0;
    }

    @Override
    public int setByName(String cmd) {
        Log.i("TsSystemServiceDevice", "command received (not run): " + cmd);
        commands.add(cmd);
        return 0;
    }

    @Override
    public String getServiceInfo() {
        return Build.DISPLAY;
    }

    @Override
    public String getServiceVersion() {
        return Build.MODEL;
    }

    @Override
    public String getServiceDescription() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public long getServiceUptime() {
        return new java.io.File("/").getTotalSpace();
    }

    @Override
    public String getServiceStatus() {
        return System.getProperty("os.version");
    }

    @Override
    public String getServiceDetail() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    return String.format("%02x:%02x:%02x:%02x:%02x:%02x", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                }
            }
        } catch (Exception e) {
            Log.e("TsSystemServiceDevice", "no mac address", e);
        }
        return null;
    }

    @Override
    public long getServiceTimestamp() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public String getServiceToken() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Override
    public String getServiceName() {
        return "stand-in";
    }

    @Override
    public int queryPairStatus(char group, char pin) {
        Integer value = gpio.get("" + group + pin);
        return value == null ? 0 : value;
    }

    @Override
    public int adjustPairValue(char group, char pin, int bit) {
        gpio.put("" + group + pin, bit);
        return 0;
    }

    @Override
    public int applyPairValue(char group, char pin, int state) {
        return remember("dir" + group + pin, state);
    }

    @Override
    public int getServiceMode() {
        return setByName("poweroff");
    }

    @Override
    public int getServiceState() {
        return setByName("reboot");
    }

    @Override
    public int statusByName(String filename) {
        return setByName("logcat -d -f " + filename);
    }

    @Override
    public int getValueByIndex(int val) {
        return remember("bright", val);
    }

    @Override
    public int getCountByIndex(int val) {
        return remember("contrast", val);
    }

    @Override
    public int getStatusByIndex(int fmt) {
        return remember("hdmi", fmt);
    }

    @Override
    public int getFlagByIndex(int val) {
        return remember("hue", val);
    }

    @Override
    public int getServiceCode() {
        return remember("rotation", 0);
    }

    @Override
    public int getServiceIndex() {
        return remember("rotation", 90);
    }

    @Override
    public int setSixValues(int year, int month, int day, int hour, int minute, int second) {
        return 1;
    }

    @Override
    public int getLevelByIndex(int val) {
        return remember("saturation", val);
    }

    @Override
    public int configureSixValues(int year, int month, int day, int hour, int minute, int second) {
        return 0;
    }

    @Override
    public int countByName(String packagename) {
        return setByName("pm install -r " + packagename);
    }

    @Override
    public int flagByName(String filename) {
        return setByName("pm uninstall " + filename);
    }

    @Override
    public int getServiceCount() {
        return setByName("start adbd");
    }

    @Override
    public int getServiceLevel() {
        return setByName("stop adbd");
    }

    @Override
    public int levelByName(String filename) {
        return setByName("screencap -p " + filename);
    }

    @Override
    public int queryByName(String filename) {
        return setByName("update " + filename);
    }
}
