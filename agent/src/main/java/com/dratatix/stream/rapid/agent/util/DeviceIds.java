/*
 * Chooses a device identifier in this order: the Wi-Fi MAC, then the Ethernet MAC, then the id
 * cached in DeviceHelper, then a fresh random UUID. generateRandomHex returns the cached id, or 16
 * random uppercase hex characters when no id is cached.
 */
package com.dratatix.stream.rapid.agent.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.UUID;

public class DeviceIds {

    public static String getDeviceId() {
        String macString = null;
        DeviceHelper deviceHelper = DeviceHelper.getInstance();

        if (!TextUtils.isEmpty(deviceHelper.wlanMac)) {
            String macValue = deviceHelper.wlanMac.trim();
            // A whitespace-only MAC counts as missing, so the Ethernet MAC is still tried.
            if (TextUtils.isEmpty(macValue)) {
                macValue = null;
            }
            macString = macValue;
        }
        if (macString == null && !TextUtils.isEmpty(deviceHelper.ethMac)) {
            String macValue = deviceHelper.ethMac.trim();
            if (TextUtils.isEmpty(macValue)) {
                macValue = null;
            }
            macString = macValue;
        }
        if (macString == null) {
            macString = "";
        } else {
            // Colons are stripped and letters lower-cased, so "AA:BB:CC:DD:EE:FF" becomes
            // "aabbccddeeff".
            macString = macString.replace(":", "").toLowerCase();
        }
        if (!TextUtils.isEmpty(macString)) {
            return macString;
        }
        if (!TextUtils.isEmpty(deviceHelper.cachedDeviceId)) {
            return deviceHelper.cachedDeviceId;
        }
        // This value is not stored, so each call without a MAC or cached id returns a different
        // 32-character id.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateRandomHex() {
        DeviceHelper deviceHelper = DeviceHelper.getInstance();
        if (!TextUtils.isEmpty(deviceHelper.cachedDeviceId)) {
            return deviceHelper.cachedDeviceId;
        }
        // With %02X, 8 bytes become 16 uppercase hex characters; a byte of -1 prints as "FF".
        final int length = 8;
        byte[] buffer = new byte[length];
        new SecureRandom().nextBytes(buffer);
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static SharedPreferences prefs;
}
