package com.dratatix.stream.rapid.agent;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.prt.ChannelStatsRegistry;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.util.DeviceIds;
import com.vms.metric.sender.model.MetricMessage;
import com.vms.metric.sender.service.MetricSenderConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the fields merged into every channel event, plus per-channel
 * startup and status maps keyed by the ChannelStats hashCode.
 */
public final class AgentStatistics {
    public static volatile AgentStatistics instance;
    /**
     * Makes the body of initMetrics run at most once per process, even under concurrent calls.
     * Later calls return at once, even if the first one only logged an init error.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean();
    public final long initTime;
    public final long initNanoTime;
    public final Map<String, Object> baseInfo = new LinkedHashMap<>();
    public final Map<Integer, Map<String, Integer>> startupInfo = new LinkedHashMap<>();
    public final Map<Integer, Map<String, Object>> statusMaps = new LinkedHashMap<>();

    public static void initMetrics() {
        if (initStarted.compareAndSet(false, true)) {
            final HashMap<String, String[]> hashMap = new HashMap<>();
            final Map<?, ?> configValues = AgentConfig.configValues;
            // The value is cast to String, so a non-String entry under this key throws
            // ClassCastException here.
            final String metricHost = configValues.containsKey("metric_host") ? (String) configValues.get("metric_host") : null;
            String[] awsUrls = null;
            if (metricHost != null) {
                awsUrls = ConfigParser.toStringArray(metricHost);
            }
            // A usable configured host is persisted so a later start without this config reuses
            // it. apply() writes asynchronously.
            if (awsUrls != null && awsUrls.length > 0) {
                final SharedPreferences preferences = DeviceIds.prefs;
                if (preferences == null) {
                    Log.w("SPUtil", "Invalid Context Warning : setRapidMetricHost");
                } else {
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("rapid_metric_host", metricHost);
                    editor.apply();
                }
            } else {
                // fall back to the last stored host, then to the built-in default
                final String defaultValue = "http://metrics.example:2095";
                final SharedPreferences preferences = DeviceIds.prefs;
                String rapidMetricHost;
                if (preferences == null) {
                    Log.w("SPUtil", "Invalid Context Warning : getRapidMetricHost");
                    rapidMetricHost = defaultValue;
                } else {
                    rapidMetricHost = preferences.getString("rapid_metric_host", defaultValue);
                    // A stored empty string is treated like a missing one and also falls back to
                    // the default.
                    if (TextUtils.isEmpty(rapidMetricHost)) {
                        rapidMetricHost = defaultValue;
                    }
                }
                awsUrls = ConfigParser.toStringArray(rapidMetricHost);
            }
            hashMap.put("aws", awsUrls);
            final String pctHost = configValues.containsKey("pct_metric_host") ? (String) configValues.get("pct_metric_host") : null;
            String[] pctUrls = null;
            if (pctHost != null) {
                pctUrls = ConfigParser.toStringArray(pctHost);
            }
            // Same persist-or-fall-back rule as the aws host, under its own preference key.
            if (pctUrls != null && pctUrls.length > 0) {
                final SharedPreferences preferences = DeviceIds.prefs;
                if (preferences == null) {
                    Log.w("SPUtil", "Invalid Context Warning : setPCTMetricHost");
                } else {
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pct_metric_host", pctHost);
                    editor.apply();
                }
            } else {
                final String defaultValue = "http://metrics.example:2095";
                final SharedPreferences preferences = DeviceIds.prefs;
                String pctMetricHost;
                if (preferences == null) {
                    Log.w("SPUtil", "Invalid Context Warning : getPCTMetricHost");
                    pctMetricHost = defaultValue;
                } else {
                    pctMetricHost = preferences.getString("pct_metric_host", defaultValue);
                    if (TextUtils.isEmpty(pctMetricHost)) {
                        pctMetricHost = defaultValue;
                    }
                }
                pctUrls = ConfigParser.toStringArray(pctMetricHost);
            }
            hashMap.put("pct", pctUrls);
            final String awsUrlMessage = "aws metric url is " + Arrays.toString(hashMap.get("aws"));
            final String pctUrlMessage = "pct metric url is " + Arrays.toString(hashMap.get("pct"));
            int n;
            // Report interval in seconds; it is 55 when the key is absent.
            if (configValues.containsKey("metric_int")) {
                n = (int) ConfigParser.toLong(configValues.get("metric_int"), 55);
            } else {
                n = 55;
            }
            Log.i("RapidAgentStatistic", "metric report interval " + n);
            final String appId = "YOUR_APP_ID";
            final String appKey = "YOUR_APP_KEY";
            final int batchSize = 100;
            // Seconds to milliseconds, e.g. 55 -> 55000. n must stay below 2147484, or this
            // overflows int.
            final int n2 = n * 1000;
            final boolean debug = false;
            try {
                // Builds one sender per key ("aws", "pct"), and each sender starts its own posting
                // thread. initialized is set only after every sender is registered, and
                // sendToServer2 drops messages until then.
                if (!MetricSender.initialized) {
                    for (final String key : hashMap.keySet()) {
                        final MetricSenderConfig metricSenderConfig = new MetricSenderConfig();
                        metricSenderConfig.setAppId(appId);
                        metricSenderConfig.setAppKey(appKey);
                        metricSenderConfig.setServerUrl(hashMap.get(key));
                        metricSenderConfig.setPostBatchSize(batchSize);
                        metricSenderConfig.setPostBatchInterval(n2);
                        metricSenderConfig.setDebug(debug);
                        MetricSender.senders.put(key, new MetricSender().configure(metricSenderConfig));
                    }
                    MetricSender.initialized = true;
                }
            } catch (Exception ex) {
                Log.i("RapidMetricSender", "init error : " + ex);
            }
            // baseInfo is filled after the senders exist. notifyEvent merges it into every channel
            // event.
            final AgentStatistics statistics = getInstance();
            statistics.baseInfo.put("vno_id", RapidAgentConstant.vnoId);
            statistics.baseInfo.put("app_name", RapidAgentConstant.appName);
            statistics.baseInfo.put("vno_uid", RapidAgentConstant.vnoUid);
            statistics.baseInfo.put("did", RapidAgentConstant.deviceId);
            statistics.baseInfo.put("cid", RapidAgentConstant.cid);
            statistics.baseInfo.put("platform", 1);
            statistics.baseInfo.put("aver", RapidAgentConstant.aver);
            statistics.baseInfo.put("ever", RapidAgentConstant.prtVersion);
            statistics.baseInfo.put("pver", RapidAgentConstant.playerVersion);
            statistics.baseInfo.put("sver", RapidAgentConstant.sdkVersion);
            statistics.baseInfo.put("brand", RapidAgentConstant.brand);
            statistics.baseInfo.put("model", RapidAgentConstant.deviceModel);
            statistics.baseInfo.put("cpu", RapidAgentConstant.cpuName);
            statistics.baseInfo.put("init_time", statistics.initTime);
            final String baseInfoMessage = "initBaseInfo " + statistics.baseInfo;
        }
    }
    
    /**
     * Wall-clock time is used for init_time. The nanoTime value is the monotonic base for every
     * ref_time.
     */
    public AgentStatistics() {
        this.initTime = System.currentTimeMillis();
        this.initNanoTime = System.nanoTime();
    }
    
    /**
     * Double-checked locking; instance is volatile, so other threads see a fully constructed
     * object.
     */
    public static AgentStatistics getInstance() {
        if (AgentStatistics.instance == null) {
            synchronized (AgentStatistics.class) {
                if (AgentStatistics.instance == null) {
                    AgentStatistics.instance = new AgentStatistics();
                }
            }
        }
        return AgentStatistics.instance;
    }
    
    /**
     * Packs n into the low 3 bits and n2 above them, e.g. makeExpType(3, 5) = 5 << 3 | 3 = 43. n
     * must be 0..7, or its bits overlap n2.
     */
    public static int makeExpType(final int n, final int n2) {
        return n2 << 3 | n;
    }
    
    /**
     * Silently drops the message when the key has no sender, senders are not initialized, or the
     * map is empty. offer() never blocks: on a full queue the message is discarded.
     */
    public final void sendToServer2(final String str, final String s, final Map<String, Object> map) {
        final String startMessage = "start sendToServer(" + str + ") " + s + ":" + map;
        final Map<String, MetricSender> senders = MetricSender.senders;
        final MetricSender metricSender;
        if (senders.containsKey(str) && (metricSender = senders.get(str)) != null && MetricSender.initialized && !map.isEmpty()) {
            metricSender.queue.offer(new MetricMessage(s, map));
        }
    }
    
    public final void notifyEvent(final int n, final String s, final Map<String, Object> map) {
        Log.i("RapidAgentStatistic", "notifyEvent " + s);
        // Copied so the caller's map is never modified.
        final LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(map);
        // IGNORE_CHANNEL_ID marks an event that is not bound to a channel
        if (n != RapidAgentCall.IGNORE_CHANNEL_ID) {
            final ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(n);
            // A state of -1 means the channel is unknown. Only exception events are still sent
            // then, tagged stream_type -1; all others are dropped.
            if (channelStats.state != -1) {
                linkedHashMap.put("stream_id", channelStats.label);
                linkedHashMap.put("stream_type", channelStats.state);
            }
            else {
                if (!"rapid_agent_exception".equals(s)) {
                    Log.e("RapidAgentStatistic", "send to server fail:invalid channel id");
                    return;
                }
                linkedHashMap.put("stream_type", -1);
            }
        }
        else {
            linkedHashMap.put("stream_type", -1);
        }
        // Base fields go in after the event fields, so they override any same-named key from the
        // caller.
        linkedHashMap.putAll(this.baseInfo);
        // Milliseconds since this instance was created, e.g. 2,500,000,000 ns elapsed -> 2500.
        linkedHashMap.put("ref_time", (System.nanoTime() - this.initNanoTime) / 1000000L);
        this.sendToServer2("aws", s, linkedHashMap);
    }
    
    @NonNull
    public final Map<String, Object> getStatusMap(final int n) {
        Map<String, Object> map = null;
        final int hashCode = ChannelStatsRegistry.getChannelStats(n).hashCode();
        if (this.statusMaps.containsKey(hashCode)) {
            map = this.statusMaps.get(hashCode);
        }
        if (map == null) {
            // drop one status map whose channel no longer exists
            for (final Map.Entry<Integer, Map<String, Object>> entry : this.statusMaps.entrySet()) {
                final int intValue = entry.getKey();
                boolean found = false;
                for (final Object channel : ChannelStatsRegistry.channels) {
                    if (channel.hashCode() == intValue) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.statusMaps.remove(entry.getKey());
                    Log.d("RapidAgentStatistic", "remove status map " + entry.getKey());
                    // Stopping right after remove() keeps the entrySet iteration from continuing
                    // over a modified map.
                    break;
                }
            }
            map = new LinkedHashMap<>();
            this.statusMaps.put(hashCode, map);
            Log.d("RapidAgentStatistic", "add status map " + hashCode);
            return map;
        }
        return map;
    }
    
    public void notifyPCTEvent(final String s, final Map<String, Object> map) {
        Log.i("RapidAgentStatistic", "notifyPCTEvent " + s);
        final LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(map);
        linkedHashMap.put("app_name", RapidAgentConstant.appName);
        linkedHashMap.put("vno_uid", RapidAgentConstant.vnoUid);
        linkedHashMap.put("did", RapidAgentConstant.deviceId);
        linkedHashMap.put("aver", RapidAgentConstant.aver);
        linkedHashMap.put("sver", RapidAgentConstant.sdkVersion);
        linkedHashMap.put("brand", RapidAgentConstant.brand);
        linkedHashMap.put("model", RapidAgentConstant.deviceModel);
        linkedHashMap.put("cpu", RapidAgentConstant.cpuName);
        linkedHashMap.put("init_time", this.initTime);
        linkedHashMap.put("ref_time", (System.nanoTime() - this.initNanoTime) / 1000000L);
        this.sendToServer2("pct", s, linkedHashMap);
    }
    
    /**
     * Missing keys count as 0. getInt throws JSONException for a value it cannot read as an int.
     */
    public synchronized void reportStartup(final int n, final int n2, final JSONObject jsonObject) throws JSONException {
        int int1;
        if (jsonObject.has("find_streaminfo")) {
            int1 = jsonObject.getInt("find_streaminfo");
        }
        else {
            int1 = 0;
        }
        int int2;
        if (jsonObject.has("component_open")) {
            int2 = jsonObject.getInt("component_open");
        }
        else {
            int2 = 0;
        }
        int int3;
        if (jsonObject.has("audio_decode")) {
            int3 = jsonObject.getInt("audio_decode");
        }
        else {
            int3 = 0;
        }
        int int4;
        if (jsonObject.has("video_decode")) {
            int4 = jsonObject.getInt("video_decode");
        }
        else {
            int4 = 0;
        }
        int int5;
        if (jsonObject.has("audio_render")) {
            int5 = jsonObject.getInt("audio_render");
        }
        else {
            int5 = 0;
        }
        int int6;
        if (jsonObject.has("video_render")) {
            int6 = jsonObject.getInt("video_render");
        }
        else {
            int6 = 0;
        }
        int int7;
        if (jsonObject.has("key_load")) {
            int7 = jsonObject.getInt("key_load");
        }
        else {
            int7 = 0;
        }
        final ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(n);
        int n3;
        int n4;
        int renderTime = 0;
        if (channelStats.state != -1) {
            final long readyTime = channelStats.readyTime;
            // Channel times are in nanoseconds, e.g. ready - start = 300,000,000 ns -> first_ts
            // 300 ms. total adds the prepare gap and the render time.
            final int n5 = (int)((readyTime - channelStats.startTime) / 1000000L);
            final int n6 = (int)((channelStats.prepareTime - readyTime) / 1000000L);
            n3 = n5;
            // Video render time is preferred; audio render is used only when video is not
            // positive.
            renderTime = (int6 > 0) ? int6 : int5;
            n4 = n5 + n6 + renderTime;
        }
        else {
            n3 = 0;
            n4 = 0;
        }
        // An unknown channel or a non-positive first_ts or render time throws
        // IllegalStateException, so callers must handle it.
        if (n3 > 0 && renderTime > 0) {
            boolean pending = false;
            Map<String, Integer> map = null;
            final int hashCode = channelStats.hashCode();
            // Startup is reported in pairs per channel. The first valid call stores the map. The
            // second overwrites fields on it, sends the merged result and removes it. Optional
            // fields from the first call survive unless the second call replaces them.
            if (this.startupInfo.containsKey(hashCode)) {
                pending = true;
                map = this.startupInfo.get(hashCode);
            }
            if (map == null) {
                pending = false;
                map = new LinkedHashMap<>();
            }
            map.put("player_type", n2);
            map.put("first_ts", n3);
            map.put("total", n4);
            if (int1 > 0) {
                map.put("stream_info", int1);
            }
            if (int2 > 0) {
                map.put("dec_open", int2);
            }
            if (int7 > 0) {
                map.put("key_load", int7);
            }
            // audec falls back to the video decode time when there is no audio decode time.
            if (int3 > 0) {
                map.put("audec", int3);
            }
            else if (int4 > 0) {
                map.put("audec", int4);
            }
            if (int4 > 0) {
                map.put("videc", int4);
            }
            if (int5 > 0) {
                map.put("aurend", int5);
            }
            map.put("virend", renderTime);
            if (pending) {
                this.notifyEvent(n, "rapid_agent_startup", new LinkedHashMap<String, Object>(map));
                this.startupInfo.remove(hashCode);
            }
            else {
                this.startupInfo.put(hashCode, map);
            }
            // PSS is a threshold in seconds (10 by default), compared against video_render in
            // milliseconds, e.g. 10 -> 10000 ms.
            int n7 = 10;
            final Map<?, ?> configValues = AgentConfig.configValues;
            if (configValues.containsKey("PSS")) {
                n7 = (int) ConfigParser.toLong(configValues.get("PSS"), 10);
            }
            if (int6 >= n7 * 1000) {
                RapidAgentSDK.triggerLogcat(-20001, 1);
            }
            return;
        }
        throw new IllegalStateException("invalid startup info: " + n3 + " " + renderTime);
    }
    
    /**
     * Category 3 goes in the low bits of exp_type. exp_subtype carries extra (n4). exp_desc is the
     * inner map's toString, a flat string rather than a nested object.
     */
    public void reportPlayerException(final int n, final int n2, final int n3, final int n4, final String s, final int n5) {
        final LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("exp_type", makeExpType(3, n5));
        linkedHashMap.put("exp_subtype", n4);
        final LinkedHashMap<String, Object> linkedHashMap2 = new LinkedHashMap<>();
        linkedHashMap2.put("player_type", n2);
        linkedHashMap2.put("what", n3);
        linkedHashMap2.put("extra", n4);
        linkedHashMap2.put("desc", s);
        linkedHashMap.put("exp_desc", linkedHashMap2.toString());
        this.notifyEvent(n, "rapid_agent_exception", linkedHashMap);
        RapidAgentSDK.triggerLogcat(n3, n4);
    }
    
    public void reportBuffering(final int n, final int n2, final int n3, final long duration, final String s, final String s2) {
        final ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(n);
        // No report is made before playback has a start time.
        if (channelStats.playTime == 0L) {
            return;
        }
        // Whole seconds since playback start, truncated, e.g. 90.7 s -> 90.
        final long n7 = (System.nanoTime() - channelStats.playTime) / 1000000000L;
        final LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("player_type", n2);
        linkedHashMap.put("extra", n3);
        linkedHashMap.put("play_dur", n7);
        linkedHashMap.put("buf_dur", duration);
        linkedHashMap.put("start_reason", s);
        linkedHashMap.put("end_reason", s2);
        this.notifyEvent(n, "rapid_agent_buffering", linkedHashMap);
    }
    
    /**
     * Category 2 goes in the low bits of exp_type. Unlike reportPlayerException, exp_subtype here
     * carries what (n2), not extra.
     */
    public void reportException(final int n, final int n2, final int n3, final String s, final int n4) {
        final LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("exp_type", makeExpType(2, n4));
        linkedHashMap.put("exp_subtype", n2);
        final LinkedHashMap<String, Object> linkedHashMap2 = new LinkedHashMap<>();
        linkedHashMap2.put("what", n2);
        linkedHashMap2.put("extra", n3);
        linkedHashMap2.put("desc", s);
        linkedHashMap.put("exp_desc", linkedHashMap2.toString());
        this.notifyEvent(n, "rapid_agent_exception", linkedHashMap);
        RapidAgentSDK.triggerLogcat(n2, n3);
    }
}
