/*
 * Reads agent settings from the shared static configValues map. Each getter looks up one key,
 * converts the stored value through ConfigParser.toLong, and falls back to a fixed default when
 * the key is absent.
 */
package com.dratatix.stream.rapid.agent.config;

import com.dratatix.stream.rapid.agent.ConfigParser;

import java.util.HashMap;
import java.util.Map;

public class AgentConfig {
    /**
     * A plain HashMap, so it has no synchronization. Whatever fills it must do so before the
     * getters are called for them to see the new values.
     */
    public static final Map<String, Object> configValues = new HashMap<>();

    public static int getSri() {
        final int defaultValue = 6 * 100;
        if (configValues.containsKey("SRI")) {
            // The long result is narrowed with an int cast, which keeps only the low 32 bits;
            // every getter here does the same.
            return (int) ConfigParser.toLong(configValues.get("SRI"), defaultValue);
        }

        return defaultValue;
    }

    public static int getEst() {
        final int defaultValue = 40;
        if (configValues.containsKey("EST")) {
            return (int) ConfigParser.toLong(configValues.get("EST"), defaultValue);
        }

        return defaultValue;
    }

    public static float getBepRatio() {
        final int defaultValue = 90; // percent
        int value = defaultValue;
        if (configValues.containsKey("BEP")) {
            value = (int) ConfigParser.toLong(configValues.get("BEP"), defaultValue);
        }

        // Float division turns the percent into a ratio, so 90 gives 0.9f. Nothing clamps the
        // value, so 150 gives 1.5f.
        return value / 100.f;
    }

    public static boolean isFallbackEnabled() {
        final int defaultValue = 1;
        int value = defaultValue;
        if (configValues.containsKey("pct_fb")) {
            value = (int) ConfigParser.toLong(configValues.get("pct_fb"), defaultValue);
        }

        // Only exactly 1 enables it; 0, 2 or -1 all disable it.
        return value == 1;
    }

    public static int getHttpRetryTimes() {
        final int defaultValue = 3;
        if (configValues.containsKey("http_rt")) {
            return (int) ConfigParser.toLong(configValues.get("http_rt"), defaultValue);
        }

        return defaultValue;
    }

    public static int getHttpRetryInterval() {
        final int defaultValue = 1000 * 1;
        if (configValues.containsKey("http_ri")) {
            return (int) ConfigParser.toLong(configValues.get("http_ri"), defaultValue);
        }

        return defaultValue;
    }

    public static int getMetricLevel() {
        final int defaultValue = 0;
        if (configValues.containsKey("metric_lv")) {
            return (int) ConfigParser.toLong(configValues.get("metric_lv"), defaultValue);
        }

        return defaultValue;
    }
}
