/*
 * Static state shared across the agent: track records used to turn a transport address into a
 * server name, a free-form extras map with default lookup, connection limits chosen at class load,
 * a secret-key slot and a mapping from solution type to protocol label.
 */
package com.dratatix.stream.rapid.agent.prt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.dratatix.stream.rapid.agent.RapidAgentConstant;
import com.dratatix.stream.rapid.agent.config.TrackRecord;

public final class ProtocolUtils {

    public static final TrackRecord liveTracks = new TrackRecord();
    public static final TrackRecord vodTracks = new TrackRecord();
    public static final TrackRecord catchupTracks = new TrackRecord();

    public static final Map<String, Object> extras = new LinkedHashMap<>();


    public static Object getOrDefaultValue(String key, Object defValue) {
        // containsKey is used so a key stored with a null value returns null rather than the
        // default.
        if (extras.containsKey(key)) {
            return extras.get(key);
        }
        return defValue;
    }

    /**
     * Tries the live, vod and catchup tracks in order and the first non-null match wins. "unknown" is returned
     * when none match; null is returned only for null input.
     */
    public static String resolveName(String trAddr) {
        if (trAddr == null) return null;

        String trName = liveTracks.findTrackValue(trAddr);
        trName = trName != null ? trName : vodTracks.findTrackValue(trAddr);
        trName = trName != null ? trName : catchupTracks.findTrackValue(trAddr);
        // For example, an address matched only by the vod record returns that record's value.
        trName = trName != null ? trName : "unknown";

        return trName;
    }

    /**
     * Set once in the static block below from the CPU core count; each branch assigns base 50 and
     * max 100.
     */
    public static int baseLimit, maxLimit;

   

    static {
        int cpuCount = RapidAgentConstant.cpuCoreCount;
        if (cpuCount >= 64) {
            baseLimit = 50;
            maxLimit = 100;

        } else if (cpuCount >= 16) {
            baseLimit = 50;
            maxLimit = 100;

        } else {
            baseLimit = 50;
            maxLimit = 100;
        }
    }

    public static String engineSecretKey = null;


    public static String getProtocol(int sid) {
        // Several ids share one label, for example 0, 3 and 9 all give "PRPD"; any id not listed,
        // such as 10, throws IllegalStateException.
        switch (sid) {
            case 0:
            case 3:
            case 9:
                return "PRPD";

            case 1:
                return "MPT";

            case 2:
                return "MPQ";

            case 4:
            case 5:
            case 7:
            case 8:
                return "DRM";

            case 6:
                return "RPD";

            case 100:
            case 101:
            case 102:
                return "TIMESHIFT";

            default:
                throw new IllegalStateException("getProtocol: invalid solutionType " + sid);
        }
    }

}
