/*
 * Holds three string maps of tracking data, each paired with a cached dash-joined string of its
 * keys. copyFrom replaces this record's groups from another record and refreshes the key strings
 * with joinKeys. findTrackValue looks up a track value by key fragment, and toString prints only
 * the values of each group. The key strings do not follow later direct edits to the maps; they
 * change only through copyFrom or direct assignment.
 */
package com.dratatix.stream.rapid.agent.config;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackRecord {
    public final Map<String, String> defaultPrt = new ArrayMap<>();
    public final Map<String, String> turboPrt = new ArrayMap<>();
    public final Map<String, String> track = new ArrayMap<>();

    /**
     * Cached results of joinKeys; they stay null until assigned or copied in.
     */
    public String defaultPrtKeys;
    public String turboPrtKeys;
    public String trackKeys;

    /**
     * Entries with a null or empty key are skipped, so keys "a", "" and "b" give "a-b". An empty
     * map gives an empty string. Order follows the map's iteration order.
     */
    public static String joinKeys(Map<String, String> map) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey())) {
                if (first) {
                    sb.append(entry.getKey());
                    first = false;
                } else {
                    sb.append("-").append(entry.getKey());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Matches by substring, not equality: with key "id", an entry keyed "user_id" matches. The
     * first match in iteration order wins. A null result means either no match or a null value.
     */
    public String findTrackValue(String key) {
        for (Map.Entry<String, String> entry : track.entrySet()) {
            if (entry.getKey() != null && entry.getKey().contains(key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * A non-empty source group replaces this group's entries and rebuilds its key string. An empty
     * source group clears the entries and takes the source's cached key string.
     */
    public void copyFrom(@NonNull TrackRecord other) {
        if (!other.defaultPrt.isEmpty()) {
            Map<String, String> map = other.defaultPrt;
            defaultPrt.clear();
            // putAll copies the entries, so later changes to the source map do not reach this one.
            defaultPrt.putAll(map);
            defaultPrtKeys = joinKeys(map);
        } else {
            defaultPrt.clear();
            defaultPrtKeys = other.defaultPrtKeys;
        }

        if (!other.turboPrt.isEmpty()) {
            Map<String, String> map = other.turboPrt;
            turboPrt.clear();
            turboPrt.putAll(map);
            turboPrtKeys = joinKeys(map);
        } else {
            turboPrt.clear();
            turboPrtKeys = other.turboPrtKeys;
        }

        if (!other.track.isEmpty()) {
            Map<String, String> map = other.track;
            track.clear();
            track.putAll(map);
            trackKeys = joinKeys(map);
        } else {
            track.clear();
            trackKeys = other.trackKeys;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Only values are printed, and null or empty values appear as the text null, so track
        // {a=1, b=""} prints track(2):[1, null].
        List<String> f = new ArrayList<>();
        for (Map.Entry<String, String> entry : track.entrySet()) {
            String v = entry.getValue();
            if (TextUtils.isEmpty(v)) {
                v = "null";
            }
            f.add(v);
        }

        List<String> d = new ArrayList<>();
        for (Map.Entry<String, String> entry : defaultPrt.entrySet()) {
            String v = entry.getValue();
            if (TextUtils.isEmpty(v)) {
                v = "null";
            }
            d.add(v);
        }

        List<String> t = new ArrayList<>();
        for (Map.Entry<String, String> entry : turboPrt.entrySet()) {
            String v = entry.getValue();
            if (TextUtils.isEmpty(v)) {
                v = "null";
            }
            t.add(v);
        }

        // Locale.US keeps the counts in ASCII digits whatever the device locale.
        return String.format(Locale.US,
                "track(%d):%s defaultPrt(%d):%s turboPrt(%d):%s",
                f.size(), f,
                d.size(), d,
                t.size(), t);
    }
}
