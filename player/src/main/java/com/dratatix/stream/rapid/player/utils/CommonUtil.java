package com.dratatix.stream.rapid.player.utils;

import android.os.Build;

public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * True on an emulator, told by the build's fingerprint, model and hardware.
     */
    public static boolean isVirtualMachine() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
