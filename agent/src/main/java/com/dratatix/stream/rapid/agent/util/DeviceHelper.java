/*
 * Holds the device's Wi-Fi and Ethernet MAC strings and the Android ID, which init fills, and
 * offers static lookups of the network type and the local IPv4 address. One instance is shared
 * through the public static volatile field. getInstance lazily makes one without a Context, and an
 * instance with a Context can be assigned to the field, after which getNetworkInfo can query the
 * ConnectivityManager through it. Failures while reading interfaces are logged and give null MACs
 * or the loopback address instead of exceptions.
 */
package com.dratatix.stream.rapid.agent.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network identities: the Wi-Fi and Ethernet MACs, the android id, the local IP.
 */
public class DeviceHelper {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile DeviceHelper instance;

    private final Context context;
    public String wlanMac;
    public String ethMac;
    public String cachedDeviceId;

    public DeviceHelper(Context context) {
        // Only the application Context is kept, so the helper does not hold on to a shorter-lived
        // Context. A null Context is allowed.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    /**
     * An instance without a Context until the work thread has made the real one.
     */
    public static DeviceHelper getInstance() {
        // The second null check inside the lock keeps two racing threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (DeviceHelper.class) {
                if (instance == null) {
                    instance = new DeviceHelper(null);
                }
            }
        }
        return instance;
    }

    @SuppressLint("HardwareIds")
    public void init() {
        // The MACs are read on every call. The Android ID is read only when a Context exists, so
        // an instance without one leaves cachedDeviceId unchanged.
        wlanMac = readMac("wlan0");
        ethMac = readMac("eth0");
        if (context != null) {
            cachedDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    private static String readMac(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            // A missing interface, or one without a hardware address, gives null.
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Writes each byte as two uppercase hex digits joined by colons; a Byte formats as
                // unsigned, so bytes 0x0A and -1 give "0A:FF".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w("DeviceHelper", "read mac of " + name + " failed: " + e);
            return null;
        }
    }

    /**
     * The active network's type and the local IP, e.g. "WIFI,192.168.1.2".
     */
    public static String getNetworkInfo() {
        String type = "UNKNOWN";
        // Reads the field directly, so with no instance yet, or with the one without a Context,
        // the type stays "UNKNOWN".
        Context context = instance != null ? instance.context : null;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            if (info != null) {
                type = info.getTypeName();
            }
        }
        return type + "," + getLocalIp();
    }

    /**
     * The first IPv4 address that is not loopback, else the loopback address.
     */
    public static String getLocalIp() {
        try {
            // Interfaces and addresses are checked in enumeration order, and the first
            // non-loopback IPv4 address found is returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("DeviceHelper", "read local ip failed: " + e);
        }
        // Also returned when no interface has a non-loopback IPv4 address.
        return "127.0.0.1";
    }
}
