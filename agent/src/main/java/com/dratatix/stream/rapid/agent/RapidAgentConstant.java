/*
 * Holds process-wide SDK, device and path settings as public static fields that other code reads
 * and writes directly, with no locking. setBasePath fills the working-directory fields once and
 * creates those directories. updateDeviceInfo copies the processor count and build values into
 * fields. getDeviceInfo combines deviceModel, which must be set elsewhere beforehand, with
 * per-core maximum frequencies read from sysfs.
 */
package com.dratatix.stream.rapid.agent;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class RapidAgentConstant {
    public static int sdkVersion;
    public static int prtVersion;
    public static int pctVersion;
    public static int rdnsVersion;
    public static String sdkVersionName;
    public static String prtVersionName;
    public static String pctVersionName;
    public static String rdnsVersionName;
    public static int logLevel;
    public static String gatewayUrl;
    public static String updateUrl;
    public static String vnoId;
    public static String region;
    public static String channelId;
    public static long startTime;
    public static String userAgent;
    public static String deviceId;
    public static String hardwareName;
    public static String buildTag;
    public static String deviceModel;
    public static int cpuCoreCount;
    /**
     * After setBasePath this always ends with File.separator; it is null before the first call.
     */
    public static String basePath;
    public static String sdkLogPath;
    public static String prtLogPath;
    public static String pmCachePath;
    public static String configFileName;
    public static String pctPath;
    public static String rdnsPath;
    public static String appName;
    public static String tag;
    public static String secretKey;
    public static String requestToken;
    public static String userToken;
    public static String uid;
    public static String vnoUid;
    public static int platform;
    public static String deviceType;
    public static String userType = "";
    public static String brand;
    public static String cpuName;
    public static String deviceCategory;
    public static String terminalType;
    public static String uniqueId;
    public static String aid = "";
    public static long cid;
    public static int playerVersion;
    public static int androidSdkInt;
    public static int storageSize;
    public static int flashHeight;
    public static String packageName = "";
    public static String appVersion = "";
    public static String aver = "";
    public static String apkSn = "";
    public static String releaseId = "";
    public static String channel = "";
    public static String rname = "";

    /**
     * Reads the device values that the build and the runtime give.
     */
    public static void updateDeviceInfo() {
        // Every call overwrites these three fields with values from the runtime and the build.
        cpuCoreCount = Runtime.getRuntime().availableProcessors();
        hardwareName = Build.HARDWARE;
        buildTag = Build.TAGS;
    }

    /**
     * Sets the base work path once and creates the working sub directories under it.
     *
     * @param workPath base work path
     */
    public static void setBasePath(@NonNull String workPath) {
        // Only the first call with a non-empty result takes effect; later calls with a different
        // path are ignored and leave every path field unchanged.
        if (!TextUtils.isEmpty(basePath)) {
            return;
        }

        // Normalising the trailing separator lets the plain concatenations below form child paths,
        // e.g. "/data/w" becomes "/data/w/", so sdkLogPath is "/data/w/sdklog".
        if (workPath.endsWith(File.separator)) {
            basePath = workPath;
        } else {
            basePath = workPath + File.separator;
        }

        String basePathInfo = "base work path : " + basePath;
        sdkLogPath = basePath + "sdklog";
        File file = new File(sdkLogPath);
        if (!file.exists()) {
            // A failed mkdirs is only logged; the path field stays set, so later users may find
            // the directory missing.
            if (!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create sdk log dir");
            }
        }

        prtLogPath = basePath + "prt";
        file = new File(prtLogPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create prt log dir");
            }
        }

        // Two levels deep, so mkdirs also creates the intermediate prt_pm directory.
        pmCachePath = basePath + "prt_pm" + File.separator + "cache";
        file = new File(pmCachePath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create pm cache dir");
            }
        }

        pctPath = basePath + "pct";
        file = new File(pctPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create pct work path");
            }
        }

        rdnsPath = basePath + "rdns";
        file = new File(rdnsPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create rdns work path");
            }
        }

        // Set only here, so configFileName stays null until setBasePath has run once.
        configFileName = "cfgFile.txt";
    }

    /**
     * Builds a description of the device including the max frequency of each cpu core.
     */
    public static String getDeviceInfo() {
        ArrayList<String> strList = new ArrayList<>();
        try {
            // Pattern.matches needs the whole name to match, so only cpu0 to cpu9 are listed; a
            // listing failure gives null and an empty frequency list.
            File[] cpuInfoFiles = new File("/sys/devices/system/cpu/")
                    .listFiles(file -> Pattern.matches("cpu[0-9]", file.getName()));
            if (cpuInfoFiles != null && cpuInfoFiles.length > 0) {
                byte[] buf = new byte[1024];
                for (File cpuFile : cpuInfoFiles) {
                    // Each core is read on its own, so one unreadable or missing file is logged
                    // and skipped without losing the other cores.
                    try (FileInputStream fileInputStream = new FileInputStream(cpuFile.getAbsolutePath() + File.separator + "cpufreq" + File.separator + "cpuinfo_max_freq")) {
                        // A single read of at most 1024 bytes; on an empty file cnt is -1, the
                        // String constructor throws and the inner catch logs it.
                        int cnt = fileInputStream.read(buf);
                        strList.add(new String(buf, 0, cnt));
                    } catch (Exception e) {
                        Log.e("RapidAgentConstant", "fail to read cpu info: " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("RapidAgentConstant", "fail to read cpu info: " + e);
        }
        // Sysfs values end in a newline, so removing newlines keeps the result on one line, e.g.
        // "[model] [product] [device] [max0, max1]".
        return ("[" + deviceModel + "] [" + Build.PRODUCT + "] [" + Build.DEVICE + "] " + strList).replace("\n", "");
    }
}
