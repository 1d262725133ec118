/*
 * Keeps the PCT log server address in a private preferences file named rapid_pct, through a static
 * handle that init sets. Until init is given a non-null context, reads return the caller's default
 * and writes are dropped, each with a warning in the log.
 */
package com.dratatix.stream.rapid.pct;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The PCT settings kept in the app's SharedPreferences.
 */
public final class SPUtil {
    private static final String PCT_LOG_SERVER = "pct_log_server";
    private static SharedPreferences preferences;

    private SPUtil() {
    }

    public static void init(Context context) {
        if (context != null) {
            // A null context leaves any handle from an earlier init in place.
            preferences = context.getSharedPreferences("rapid_pct", Context.MODE_PRIVATE);
        }
    }

    public static String getPCTLogServer(String defaultValue) {
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : getPCTLogServer");
            return defaultValue;
        }
        return preferences.getString(PCT_LOG_SERVER, defaultValue);
    }

    public static void setPCTLogServer(String logServer) {
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : setPCTLogServer");
            return;
        }
        // apply writes to disk in the background, while later reads through the same handle see
        // the new value at once.
        preferences.edit().putString(PCT_LOG_SERVER, logServer).apply();
    }
}
