/*
 * Keeps one shared manager whose volatile running flag a writer thread sets and polls, and
 * finishes a capture by renaming the log file from a GMT+8 timestamp, the event pair and today's
 * count, then deleting it.
 */
package com.dratatix.stream.rapid.agent.logcat;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogcatManager {
    public Thread logThread;

    public volatile boolean running;

    public static volatile LogcatManager instance;

    /**
     * Double-checked locking; it relies on instance being volatile.
     */
    public static LogcatManager getInstance() {
        if (instance == null) {
            synchronized (LogcatManager.class) {
                if (instance == null) {
                    instance = new LogcatManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fixed to GMT+8 with minute precision, so file names do not follow the device time zone.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
    }

    /**
     * Returns the value just set, not the previous flag.
     */
    public static boolean setRunning(LogcatManager manager, boolean running) {
        manager.running = running;
        return running;
    }

    // 采集完成之后首先按照采集时间命名
    public static boolean sendLogFile(LogcatManager manager, File file, int eventType, int eventValue) {
        // If file has no parent, getParent is null and dest is resolved from the bare name alone.
        String logPath = file.getParent();

        // 命名规则：将采集时间信息更新到文件名中
        String dateTime = timeFormat.format(new Date());
        // 文件名：
        String logFile = String.format(Locale.US,"rapid_sdk_%s_msg_%d-%d_time_%d.log", dateTime, eventType, eventValue, LogConfig.todayLogTimes);

        // Event 3,7 with a count of 2 gives rapid_sdk_<time>_msg_3-7_time_2.log; the count is read
        // before incrementLogTimes runs.
        File dest = new File(logPath, logFile);
        if (!file.renameTo(dest)) {
            Log.e("LogcatHelper", "fail to rename file " + dest.getPath());
            // Returning false leaves the daily count unchanged.
            return false;
        }

        Log.i("LogcatHelper", "send to server " + dest.getPath());

        // 删除重命名后的文件
        if (!dest.delete()) {
            // A failed delete only logs, so true is still returned and the daily count still
            // increments.
            Log.w("LogcatHelper", "fail to delete file " + dest.getPath());
        }
        return true;
    }
}
