/*
 * Builds the player for an agent URI: RapidExoMediaPlayer when its classes load by name, otherwise
 * IjkMediaPlayer. For ijk, options are set in layers. First come URI defaults: retries, DRM codec
 * reopen and the micro-block jitter buffer for each level. Next, the PlayerConfig maps, with the
 * category-4 map overlaid by the level's "jbuf_cfg" entry. Last, fixed live, ABR and jitter-check
 * flags. Whichever player is made, its bandwidth meter becomes segmentDownloadedListener, so the
 * listener is non-null only after a create call.
 */
package com.dratatix.stream.rapid.agent.player;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.RapidAgentLiveUri;
import com.dratatix.stream.rapid.agent.RapidAgentUri;
import com.dratatix.stream.rapid.agent.prt.PrtEngine;
import com.dratatix.stream.rapid.agent.standard.BandwidthSampleListener;
import com.dratatix.stream.rapid.agent.standard.PlayerConfig;
import com.dratatix.stream.rapid.agent.standard.SegmentBandwidthMeter;
import com.dratatix.stream.rapid.player.DefaultPlayerBuilder;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RapidPlayerBuilderImpl extends DefaultPlayerBuilder implements RapidPlayerBuilder {

    /**
     * Held weakly, so the builder does not keep the URI alive; if it has been collected,
     * createIjkMediaPlayer skips every URI-dependent option.
     */
    private final WeakReference<RapidAgentUri> rapidAgentUriRef;
    /**
     * Playlist name from PrtEngine, read in the constructor while the URI is certainly present;
     * RapidExoMediaPlayer picks HLS when it ends in ".m3u8".
     */
    private final String urlSuffix;
    /**
     * Null until a create method runs; each call replaces it, so it always refers to the meter of
     * the most recently created player.
     */
    private BandwidthSampleListener segmentDownloadedListener;

    public RapidPlayerBuilderImpl(@NonNull RapidAgentUri uri) {
        this.urlSuffix = PrtEngine.getPlaylistName(uri);
        this.rapidAgentUriRef = new WeakReference<>(uri);
    }

    @Override
    public BandwidthSampleListener getSegmentDownloadedListener() {
        return segmentDownloadedListener;
    }

    @Override
    public IMediaPlayer createIjkMediaPlayer() {
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        int logLevel = PlayerConfig.getLogLevel();
        if (logLevel >= 2 && logLevel <= 8) {
            RapidMediaPlayer.setLogLevel(logLevel);
        } else {
            RapidMediaPlayer.setLogLevel(4);
        }
        // get() returns null once the URI is collected; the player is then built from configured
        // options and the meter only.
        RapidAgentUri rapidAgentUri = rapidAgentUriRef != null ? rapidAgentUriRef.get() : null;

        // These feed SegmentBandwidthMeter; only micro-block level 1 changes them, to true and 5,
        // and every other case keeps false and 0.
        boolean blockOrdered = false;
        int blockWindow = 0;

        if (rapidAgentUri != null) {
            // Non-live URIs get 3 retries; live URIs leave the option unset.
            if (!(rapidAgentUri instanceof RapidAgentLiveUri)) {
                ijkMediaPlayer.setOption(1, "max_retry_times", 3);
            }
            // The codec reopen is requested only when both the offline key-set id and the init
            // info are present.
            if (rapidAgentUri.getDrmOfflineLicenseKeySetId() != null && rapidAgentUri.getDrmOfflineLicenseInitInfo() != null) {
                ijkMediaPlayer.setOption(4, "reopen-codec-when-drm-init-change", 1);
            }

            // [start] jitter buffer
            // default config
            if (rapidAgentUri.isMicroBlock()) {
                ijkMediaPlayer.setOption(4, "check-jitter-buffer", 30);
                ijkMediaPlayer.setOption(4, "jitter-buffer-buffering-packets", 2);
                ijkMediaPlayer.setOption(1, "mls-video-prior-frame", 2);
                ijkMediaPlayer.setOption(4, "jitter-buffer-cost-percent", 110);
                ijkMediaPlayer.setOption(4, "jitter-buffer-max-percent", 30);
                ijkMediaPlayer.setOption(4, "jitter-buffer-min-percent", 20);
                ijkMediaPlayer.setOption(4, "jitter-buffer-safe-multiple", 16);
                ijkMediaPlayer.setOption(4, "jitter-buffer-capacity-packets", 300);

                if (rapidAgentUri.getMicroBlockLevel() == 1) {
                    ijkMediaPlayer.setOption(4, "jitter-buffer-safe-frames", 20);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-target-frames", 30);
                    ijkMediaPlayer.setOption(1, "mls-fragment-interval", 1_800);
                    blockOrdered = true;
                    blockWindow = 5;
                } else if (rapidAgentUri.getMicroBlockLevel() == 2) {
                    ijkMediaPlayer.setOption(4, "jitter-buffer-safe-frames", 30);
                    ijkMediaPlayer.setOption(1, "mls-fragment-interval", 60);
                } else if (rapidAgentUri.getMicroBlockLevel() == 3) {
                    ijkMediaPlayer.setOption(4, "jitter-buffer-cost-percent", 200);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-safe-frames", 300);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-max-percent", 80);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-min-percent", 60);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-safe-multiple", 0);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-enough-packets", 100);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-capacity-packets", 500);
                    ijkMediaPlayer.setOption(1, "mls-fragment-interval", 20);
                    ijkMediaPlayer.setOption(1, "mls_read_sleep", 200);
                } else if (rapidAgentUri.getMicroBlockLevel() == 4) {
                    ijkMediaPlayer.setOption(4, "jitter-buffer-cost-percent", 200);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-safe-frames", 90);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-max-percent", 80);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-min-percent", 60);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-safe-multiple", 0);
                    ijkMediaPlayer.setOption(4, "jitter-buffer-enough-packets", 100);
                    ijkMediaPlayer.setOption(1, "mls-fragment-interval", 20);
                    ijkMediaPlayer.setOption(1, "mls_read_sleep", 200);
                }

                // Adaptive micro-block streams also set both stream-switch options to 0.
                if (rapidAgentUri.isAdaptiveBitrate()) {
                    ijkMediaPlayer.setOption(4, "swithc-ideal-stream-percentile", 0);
                    ijkMediaPlayer.setOption(4, "swithc-ideal-stream-duration", 0);
                }
            }
            // [end]
        }


        // Configured options are applied after the URI defaults, so a configured value replaces a
        // default of the same name. The category-4 entry is the PlayerConfig.ijkConfig map
        // itself, not a copy.
        HashMap<Integer, Map<String, Object>> optionMap = new HashMap<>();
        optionMap.put(1, PlayerConfig.formatConfig);
        optionMap.put(2, PlayerConfig.codecConfig);
        optionMap.put(3, PlayerConfig.swsConfig);
        optionMap.put(4, PlayerConfig.ijkConfig);

        // The "jbuf_cfg" overlay is read only for micro-block URIs, and it is parsed again on each
        // call.
        if(rapidAgentUri != null && rapidAgentUri.isMicroBlock()){
            Map<Integer, Map<String, Object>> jbufCfgMap = new HashMap<>();
            if (PlayerConfig.commonConfig.containsKey("jbuf_cfg")) {
                Object jbuf_cfg = PlayerConfig.commonConfig.get("jbuf_cfg");
                // A value that is not a String is treated the same as an absent key.
                String jbufCfg = jbuf_cfg instanceof String ? (String) jbuf_cfg : null;
                if (jbufCfg != null) {
                    try {
                        // Expects an array of objects, each with an integer "ty" level and
                        // optional letter keys mapped to the option names below. Objects without
                        // "ty" are ignored, and a later object with the same level replaces an
                        // earlier one. For example, [{"ty":2,"e":40}] gives level 2
                        // jitter-buffer-safe-frames 40.
                        JSONArray jsonArray = new JSONArray(jbufCfg);
                        for (int i=0; i<jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject.has("ty")){
                                int level = jsonObject.getInt("ty");
                                HashMap<String, Object> itemMap = new HashMap<>();
                                if (jsonObject.has("jb")){
                                    itemMap.put("check-jitter-buffer", jsonObject.getInt("jb"));
                                }
                                if (jsonObject.has("a")){
                                    itemMap.put("jitter-buffer-cost-percent", jsonObject.getInt("a"));
                                }
                                if (jsonObject.has("b")){
                                    itemMap.put("jitter-buffer-max-percent", jsonObject.getInt("b"));
                                }
                                if (jsonObject.has("c")){
                                    itemMap.put("jitter-buffer-min-percent", jsonObject.getInt("c"));
                                }
                                if (jsonObject.has("d")){
                                    itemMap.put("jitter-buffer-safe-multiple", jsonObject.getInt("d"));
                                }
                                if (jsonObject.has("e")){
                                    itemMap.put("jitter-buffer-safe-frames", jsonObject.getInt("e"));
                                }
                                if (jsonObject.has("f")){
                                    itemMap.put("jitter-buffer-capacity-packets", jsonObject.getInt("f"));
                                }
                                if (jsonObject.has("g")){
                                    itemMap.put("jitter-buffer-target-frames", jsonObject.getInt("g"));
                                }
                                jbufCfgMap.put(level, itemMap);
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a value that cannot be read as an int fails player
                        // creation with a RuntimeException instead of skipping the entry.
                        throw new RuntimeException(e);
                    }
                }
            }

            // Only the entry for the URI's own level is used. It overlays the category-4 options
            // key by key in a copy, so the shared map keeps its configured values.
            Map<String, Object> jbufConfig = jbufCfgMap.get(rapidAgentUri.getMicroBlockLevel());
            // If the array has no entry for the URI's level, the configured options are used
            // unchanged.
            if (jbufConfig != null) {
                Map<String, Object> map = optionMap.get(4);
                if (map != null) {
                    map = new HashMap<>(map);
                    map.putAll(jbufConfig);
                    optionMap.put(4, map);
                } else {
                    // With no category-4 map configured, the level entry itself becomes the
                    // category-4 options.
                    optionMap.put(4, jbufConfig);
                }
            }
        }


        // Only String, Long and Integer values are passed to the player; values of other types are
        // skipped.
        for (Map.Entry<Integer, Map<String, Object>> entry : optionMap.entrySet()) {
            int category = entry.getKey();
            for (Map.Entry<String, Object> optionEntry : entry.getValue().entrySet()) {
                String name = optionEntry.getKey();
                Object value = optionEntry.getValue();
                if (value instanceof String) {
                    ijkMediaPlayer.setOption(category, name, (String) value);
                } else if (value instanceof Long) {
                    ijkMediaPlayer.setOption(category, name, (Long) value);
                } else if (value instanceof Integer) {
                    ijkMediaPlayer.setOption(category, name, (Integer) value);
                }
            }
        }

        // Set after the configured maps, so these are the final values for these names whatever
        // the configuration holds.
        if (rapidAgentUri != null) {
            if (rapidAgentUri instanceof RapidAgentLiveUri) {
                ijkMediaPlayer.setOption(4, "live-quick-start", 1);
            } else {
                ijkMediaPlayer.setOption(4, "live-quick-start", 0);
            }

            if (rapidAgentUri.isAdaptiveBitrate()) {
                ijkMediaPlayer.setOption(4, "is-abr-source", 1);
                ijkMediaPlayer.setOption(1, "first_variant_only", 1);
            } else {
                ijkMediaPlayer.setOption(4, "is-abr-source", 0);
                ijkMediaPlayer.setOption(1, "first_variant_only", 0);
            }

            // Non-micro-block URIs always end with check-jitter-buffer 0, replacing any configured
            // value. Micro-block URIs keep 30, or the configured or "jb" value when one was set.
            if(!rapidAgentUri.isMicroBlock()){
                ijkMediaPlayer.setOption(4, "check-jitter-buffer", 0);
            }
        }

        // A new meter is made on every call and shared by the player and the listener, so samples
        // from this player reach getSegmentDownloadedListener. For example, a level-1 URI gives
        // (true, 5).
        SegmentBandwidthMeter segmentBandwidthMeter = new SegmentBandwidthMeter(blockOrdered, blockWindow);
        segmentDownloadedListener = segmentBandwidthMeter;
        ijkMediaPlayer.setBandwidthMeter(segmentBandwidthMeter);

        return ijkMediaPlayer;
    }

    @Override
    public IMediaPlayer createExoMediaPlayer(@NonNull Context context) {
        try {
            // Both classes are resolved by name, so when the Exo library is absent the failure is
            // a caught ClassNotFoundException and an ijk player is built instead.
            Class.forName("tv.danmaku.ijk.media.exo.IjkExoMediaPlayer");
            Class<?> aClass = Class.forName("com.dratatix.stream.rapid.agent.player.RapidExoMediaPlayer");
            Constructor<?> constructor = aClass.getDeclaredConstructor(Context.class, String.class);
            Object object = constructor.newInstance(context, urlSuffix);
            Method getBandwidthMeter = aClass.getDeclaredMethod("getBandwidthMeter");
            // The listener is set from the Exo player's own meter before returning; on the
            // fallback path createIjkMediaPlayer sets it instead.
            segmentDownloadedListener = (BandwidthSampleListener) getBandwidthMeter.invoke(object);
            Log.w("RapidPlayerBuilderImpl", "ExoPlayer bandwidth meter is: " + segmentDownloadedListener);
            return (IMediaPlayer) object;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            Log.w("RapidPlayerBuilderImpl", "ExoPlayer is no implementation");
            return createIjkMediaPlayer();
        }
    }
}
