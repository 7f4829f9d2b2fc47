/*
 * Stand-in for the device's TS system service itself (a device is not rebuilt here). It answers
 * plainly from this machine's Android environment, keeps GPIO values and settings in memory, and
 * only records the shell commands it is given: doCmd never runs them, so `busybox hwclock -w`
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

    /** The commands received by doCmd, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Integer> gpio = new HashMap<>();
    private final Map<String, Integer> settings = new HashMap<>();

    private int remember(String key, int value) {
        settings.put(key, value);
        return 0;
    }

    @Override
    public int doCmd(String cmd) {
        Log.i("TsSystemServiceDevice", "command received (not run): " + cmd);
        commands.add(cmd);
        return 0;
    }

    @Override
    public String getAndroidDisplay() {
        return Build.DISPLAY;
    }

    @Override
    public String getAndroidModel() {
        return Build.MODEL;
    }

    @Override
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public long getFlashSpace() {
        return new java.io.File("/").getTotalSpace();
    }

    @Override
    public String getFormattedKernelVersion() {
        return System.getProperty("os.version");
    }

    @Override
    public String getMacAddress() {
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
    public long getRamSpace() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public String getRtcTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Override
    public String getTSSystemVersion() {
        return "stand-in";
    }

    @Override
    public int gpioBitGet(char group, char pin) {
        Integer value = gpio.get("" + group + pin);
        return value == null ? 0 : value;
    }

    @Override
    public int gpioBitSet(char group, char pin, int bit) {
        gpio.put("" + group + pin, bit);
        return 0;
    }

    @Override
    public int gpioDirSet(char group, char pin, int state) {
        return remember("dir" + group + pin, state);
    }

    @Override
    public int powerDown() {
        return doCmd("poweroff");
    }

    @Override
    public int reboot() {
        return doCmd("reboot");
    }

    @Override
    public int saveLogcat(String filename) {
        return doCmd("logcat -d -f " + filename);
    }

    @Override
    public int setBright(int val) {
        return remember("bright", val);
    }

    @Override
    public int setContrast(int val) {
        return remember("contrast", val);
    }

    @Override
    public int setHDMIFmt(int fmt) {
        return remember("hdmi", fmt);
    }

    @Override
    public int setHue(int val) {
        return remember("hue", val);
    }

    @Override
    public int setLandscape() {
        return remember("rotation", 0);
    }

    @Override
    public int setPortrait() {
        return remember("rotation", 90);
    }

    @Override
    public int setRtcTime(int year, int month, int day, int hour, int minute, int second) {
        return 1;
    }

    @Override
    public int setSatu(int val) {
        return remember("saturation", val);
    }

    @Override
    public int setTime(int year, int month, int day, int hour, int minute, int second) {
        return 0;
    }

    @Override
    public int silentInstall(String packagename) {
        return doCmd("pm install -r " + packagename);
    }

    @Override
    public int silentUnInstall(String filename) {
        return doCmd("pm uninstall " + filename);
    }

    @Override
    public int startAdb() {
        return doCmd("start adbd");
    }

    @Override
    public int stopAdb() {
        return doCmd("stop adbd");
    }

    @Override
    public int takeScreenshot(String filename) {
        return doCmd("screencap -p " + filename);
    }

    @Override
    public int updateRom(String filename) {
        return doCmd("update " + filename);
    }
}
