/*
 * Reads the device's network identity from java.net interfaces, and its connection state from
 * ConnectivityManager. Both interface walks take the order that getNetworkInterfaces gives, so the
 * first match depends on it. Each walk logs any exception. The address lookup then returns "", and
 * the MAC walk returns the text it has built so far.
 */
package com.dormevan.crystal.server.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtils {

    private static DpsLog log = DpsLog.getLogger(NetUtils.class);

    /**
     * The IPv4 address of the first interface that is up and not loopback, or "" when there is none.
     */
    public static String getLocalIpAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            log.e(e);
        }
        return "";
    }

    /**
     * The MAC addresses of the interfaces that have one, as "aa:bb:cc:dd:ee:ff" joined by ",".
     */
    public static String getAllMacs(Context context) {
        StringBuilder macs = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces without a hardware address give null or an empty array and are left
                // out.
                if (mac == null || mac.length == 0) {
                    continue;
                }
                // The separator goes only before the second and later addresses.
                if (macs.length() > 0) {
                    macs.append(",");
                }
                for (int i = 0; i < mac.length; i++) {
                    // %x on a Byte prints its unsigned value, so byte -86 becomes "aa" rather than
                    // a negative number.
                    macs.append(String.format(i == 0 ? "%02x" : ":%02x", mac[i]));
                }
            }
        } catch (Exception e) {
            log.e(e);
        }
        return macs.toString();
    }

    public static boolean getNetworkIsConnect(ConnectivityManager connectivityManager, int type) {
        NetworkInfo info = connectivityManager.getNetworkInfo(type);
        // A type the device lacks gives null info, which counts as not connected.
        return info != null && info.isConnected();
    }
}
