package com.dratatix.stream.rapid.agent.standard;

import android.util.Pair;

import com.dratatix.stream.rapid.agent.ConfigParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player settings from the config's playerCfg: ijk_common holds the player switches, and
 * ijk_format, ijk_codec, ijk_sws and ijk_player hold the ijk options of categories 1 to 4.
 */
public class PlayerConfig {
    public static final Map<String, Object> commonConfig = new LinkedHashMap<>();
    public static final Map<String, Object> formatConfig = new LinkedHashMap<>();
    public static final Map<String, Object> codecConfig = new LinkedHashMap<>();
    public static final Map<String, Object> swsConfig = new LinkedHashMap<>();
    public static final Map<String, Object> ijkConfig = new LinkedHashMap<>();

    public static int getLogLevel() {
        return (int) ConfigParser.toLong(commonConfig.get("log_level"), 0);
    }

    public static int getDefaultPlayerType() {
        return (int) ConfigParser.toLong(commonConfig.get("player_type"), 0);
    }

    public static int getForceUsingIjkInterval() {
        return (int) ConfigParser.toLong(commonConfig.get("force_ijk_interval"), 5);
    }

    public static boolean isRebuildEnabled() {
        return ConfigParser.toLong(commonConfig.get("rebuild"), 1) == 1;
    }

    /**
     * "rebuild_events" lists what:extra:playerType entries separated by commas, e.g.
     * "-10000:-5:3" rebuilds to the Android player on error (-10000, -5). Bad entries are skipped.
     */
    public static Map<Pair<Integer, Integer>, Integer> getCustomRebuildEvent() {
        Map<Pair<Integer, Integer>, Integer> events = new HashMap<>();
        Object value = commonConfig.get("rebuild_events");
        if (value instanceof String) {
            for (String entry : ((String) value).split(",")) {
                String[] parts = entry.trim().split(":");
                try {
                    events.put(new Pair<>(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])),
                            Integer.parseInt(parts[2]));
                } catch (RuntimeException e) {
                    // a malformed entry is skipped
                }
            }
        }
        return events;
    }
}
