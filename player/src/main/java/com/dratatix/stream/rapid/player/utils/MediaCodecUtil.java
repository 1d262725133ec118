/*
 * Stateless helpers over the platform codec list and codec strings. findMediaCodecInfo gives a
 * codec by its exact name, and isHardwareAccelerated judges it, taking a null from the lookup as
 * not hardware. getCodecProfileAndLevel reads numbers out of an H.264 or H.265 codec string and
 * gives null for anything it cannot read.
 */
package com.dratatix.stream.rapid.player.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.Nullable;

public final class MediaCodecUtil {
    private MediaCodecUtil() {
    }

    /**
     * The platform codec with this name, or null.
     */
    @Nullable
    public static MediaCodecInfo findMediaCodecInfo(@Nullable String codecName) {
        if (codecName == null) {
            return null;
        }
        // Builds a new list on every call and scans ALL_CODECS, so encoders are included. The
        // match is exact and case-sensitive, and the first codec with that name is returned.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(codecName)) {
                return info;
            }
        }
        return null;
    }

    public static boolean isHardwareAccelerated(@Nullable MediaCodecInfo info) {
        if (info == null) {
            return false;
        }
        // From API 29 the platform answers. Before that, only names starting with OMX.google. or
        // c2.android. count as software; every other name counts as hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName();
        return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
    }

    /**
     * Profile and level of a codec string: "avc1.42C01F" gives (66, 31) from its hex bytes, and
     * "hvc1.1.4.L123" gives (1, 123). Null when the string has neither form.
     */
    @Nullable
    public static Pair<Integer, Integer> getCodecProfileAndLevel(@Nullable String codec) {
        if (codec == null) {
            return null;
        }
        // Splits on the literal dot: "hvc1.1.4.L123" gives ["hvc1", "1", "4", "L123"]. Even an
        // empty string gives one element, so parts[0] always exists.
        String[] parts = codec.split("\\.");
        try {
            // The six hex digits are profile, constraint flags and level; the middle pair is
            // skipped. For example, "avc1.640028" gives 0x64 = 100 and 0x28 = 40.
            if ((parts[0].equals("avc1") || parts[0].equals("avc3")) && parts.length > 1 && parts[1].length() == 6) {
                return new Pair<>(Integer.parseInt(parts[1].substring(0, 2), 16),
                        Integer.parseInt(parts[1].substring(4, 6), 16));
            }
            if ((parts[0].equals("hvc1") || parts[0].equals("hev1")) && parts.length > 3) {
                // Drops one leading A, B or C, so "A1" becomes 1. The third field is ignored, and
                // "hev1.2.4.H150" gives (2, 150). A level that starts with neither L nor H falls
                // through to null.
                String profile = parts[1].replaceFirst("^[A-C]", "");
                String level = parts[3];
                if (level.startsWith("L") || level.startsWith("H")) {
                    return new Pair<>(Integer.parseInt(profile), Integer.parseInt(level.substring(1)));
                }
            }
        } catch (NumberFormatException e) {
            // Non-numeric fields such as "avc1.XYZ123" or "hvc1.1.4.Lx" end up here, as null
            // instead of an exception.
            return null;
        }
        return null;
    }
}
