/*
 * Holds static settings for capturing the app's log when trigger events occur, plus a per-day
 * count of captures kept in SharedPreferences through DeviceIds.prefs. parseTriggerEvents fills
 * the trigger list, and isLogConfigValid checks the settings. shouldLogEvent decides whether an
 * event should start a capture, and incrementLogTimes records one more capture for today.
 * shouldLogEvent refreshes todayLogTimes from storage and incrementLogTimes builds on that value,
 * so on any given day the check should come before the increment.
 */
package com.dratatix.stream.rapid.agent.logcat;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dratatix.stream.rapid.agent.ConfigParser;
import com.dratatix.stream.rapid.agent.util.DeviceIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 采集日志的参数
 */
public class LogConfig {
    // 是否开启采集
    public static boolean enabled;
    // 什么时间段内开始采集时间戳
    public static long startTime;
    // 什么时间段内停止采集时间戳
    public static long endTime;
    // 每天最多可以采集日志次数
    public static int maxTimesDaily;
    // 日志大小参数
    public static int maxSize;
    // 触发事件
    public static List<Pair<Integer, Integer>> triggerEvents = new ArrayList<>();
    // 日志上传服务器
    public static String logServer;
    // 日志采集时长(秒)
    public static int logSeconds;

    // 当天已被使用次数
    public static int todayLogTimes;

    /**
     * shouldLogEvent returns false until this is set true.
     */
    public static boolean initialized = false;

    public static boolean shouldLogEvent(int evtType, int evtValue) {
        if (!initialized) {
            return false;
        }

        // Seconds since the epoch, so startTime and endTime are compared as epoch seconds, and
        // both ends of the window are inclusive.
        long now = System.currentTimeMillis() / 1000;
        if (now < startTime || now > endTime) {
            return false;
        }

        int num;
        if (DeviceIds.prefs == null) {
            Log.w("SPUtil", "Invalid Context Warning : getLogTimesOfToday");
            num = -1;
        } else {
            // 按日期记录当天的采集次数
            String key = String.format(Locale.US, "%s_%d_%d_%d", "log_date",
                    Calendar.getInstance().get(Calendar.YEAR),
                    Calendar.getInstance().get(Calendar.MONTH) + 1,
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            // The key is log_date_<year>_<month>_<day>, with the zero-based Calendar month shifted
            // to 1-12. Each new day therefore starts from a missing key and a count of 0.
            num = DeviceIds.prefs.getInt(key, 0);
        }
        // The -1 set when preferences are missing lands here, so without storage no capture is
        // ever allowed.
        if (num < 0) {
            return false;
        }

        todayLogTimes = num;
        // With maxTimesDaily 3, stored counts of 0, 1 and 2 pass, and 3 stops further captures
        // that day.
        if (todayLogTimes >= maxTimesDaily) {
            return false;
        }

        boolean log = false;
        for (Pair<Integer, Integer> evt : triggerEvents) {
            // The Integer fields are unboxed, so the values are compared by number, not identity.
            if (evt.first == evtType && evt.second == evtValue) {
                log = true;
                break;
            }
        }

        return log;
    }

    public static void incrementLogTimes() {
        // The in-memory count rises even when preferences are missing; then nothing is stored, and
        // shouldLogEvent rejects anyway.
        ++todayLogTimes;
        if (DeviceIds.prefs == null) {
            Log.w("SPUtil", "Invalid Context Warning : setLogTimesOfToday");
        } else {
            String key = String.format(Locale.US, "%s_%d_%d_%d", "log_date",
                    Calendar.getInstance().get(Calendar.YEAR),
                    Calendar.getInstance().get(Calendar.MONTH) + 1,
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            SharedPreferences.Editor editor = DeviceIds.prefs.edit();
            editor.putInt(key, todayLogTimes);
            // apply writes asynchronously and does not report failure.
            editor.apply();
        }
    }

    /**
     * Appends to triggerEvents without clearing it or removing duplicates, so calling it twice
     * with the same text doubles the entries.
     */
    public static void parseTriggerEvents(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        // The format is type,value pairs separated by semicolons. ";;" splits to no elements,
        // because split drops trailing empty strings.
        String[] events = value.split(";");
        if (events.length == 0) {
            return;
        }

        for (String evt : events) {
            String[] pair = evt.split(",");
            if (pair.length != 2) {
                continue;
            }

            int eventType = (int) ConfigParser.toLong(pair[0], 0);
            int eventValue = (int) ConfigParser.toLong(pair[1], 0);

            // Zero is rejected as a type or value, so "1,2;3;0,5" keeps only (1,2): "3" has one
            // part and "0,5" has a zero type.
            if (eventType == 0 || eventValue == 0) {
                continue;
            }

            triggerEvents.add(new Pair<>(eventType, eventValue));
        }
    }

    /**
     * Checks run in order and stop at the first failure. A non-empty trigger list is required, so
     * parseTriggerEvents must run first.
     */
    public static boolean isLogConfigValid() {
        if (!enabled) {
            Log.i("DebugConfig", "logcat is disable");
            return false;
        }

        if (startTime >= endTime) {
            Log.w("DebugConfig", "invalid log timestamp");
            return false;
        }

        // The accepted ranges are 1-100 captures a day and a maxSize of 1-5.
        if (maxTimesDaily < 1 || maxTimesDaily > 100) {
            Log.w("DebugConfig", "invalid log times daily");
            return false;
        }

        if (maxSize < 1 || maxSize > 5) {
            Log.w("DebugConfig", "invalid log size");
            return false;
        }

        if (triggerEvents.isEmpty()) {
            Log.w("DebugConfig", "invalid log trigger events");
            return false;
        }

        if (TextUtils.isEmpty(logServer)) {
            Log.w("DebugConfig", "invalid log server");
            return false;
        }

        if (logSeconds <= 0) {
            Log.w("DebugConfig", "invalid log log seconds");
            return false;
        }

        Log.w("DebugConfig", "invalid log params");
        return true;
    }
}
