/*
 * Collects playback metrics and hands them to the metric senders. initMetrics runs once per
 * process, guarded by initStarted. It resolves the "aws" and "pct" host lists, builds one
 * MetricSender for each, and fills baseInfo on the singleton. The report* methods turn player
 * callbacks into event maps. notifyEvent and notifyPCTEvent add channel and device fields plus the
 * elapsed milliseconds since construction, then sendToServer queues the result on the matching
 * sender. startupInfo and statusMaps are keyed by the hashCode of a ChannelStatsRegistry channel
 * object, so per-channel state follows the registry's channels.
 */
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgentStatistics {
    /**
     * Volatile so that getInstance's double-checked locking never hands out a partly constructed
     * object.
     */
    public static volatile AgentStatistics instance;
    /**
     * compareAndSet lets only the first initMetrics caller do the setup. Every later call returns
     * at once, even if that first setup failed partway.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean();
    /**
     * initTime is wall-clock milliseconds and is sent as init_time. initNanoTime is the monotonic
     * base that ref_time is measured from.
     */
    public final long initTime;
    public final long initNanoTime;
    /**
     * Merged into every notifyEvent payload after the event fields, so its keys win over event
     * keys with the same name.
     */
    public final Map<String, Object> baseInfo = new LinkedHashMap<>();
    /**
     * Holds the first of two startup reports for a channel until the second arrives. See
     * reportStartup.
     */
    public final Map<Integer, Map<String, Integer>> startupInfo = new LinkedHashMap<>();
    /**
     * Per-channel maps handed out by getStatusMap. Stale entries are pruned only when a new map is
     * created.
     */
    public final Map<Integer, Map<String, Object>> statusMaps = new LinkedHashMap<>();

    public static void initMetrics() {
        if (initStarted.compareAndSet(false, true)) {
            final HashMap<String, String[]> senderUrls = new HashMap<>();
            final Map<?, ?> configValues = AgentConfig.configValues;
            // The host value is cast to String and turned into a URL array by
            // ConfigParser.toStringArray.
            final String metricHost = configValues.containsKey("metric_host") ? (String) configValues.get("metric_host") : null;
            String[] awsUrls = null;
            if (metricHost != null) {
                awsUrls = ConfigParser.toStringArray(metricHost);
            }
            // A non-empty configured host list is saved under "rapid_metric_host", so later runs
            // without a configured host reuse it. With no preferences the host is still used but
            // not saved.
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
                    // A stored empty string is treated like a missing value and replaced by the
                    // default.
                    rapidMetricHost = preferences.getString("rapid_metric_host", defaultValue);
                    if (TextUtils.isEmpty(rapidMetricHost)) {
                        rapidMetricHost = defaultValue;
                    }
                }
                awsUrls = ConfigParser.toStringArray(rapidMetricHost);
            }
            senderUrls.put("aws", awsUrls);
            // The "pct" hosts are resolved the same way, persisted under "pct_metric_host".
            final String pctHost = configValues.containsKey("pct_metric_host") ? (String) configValues.get("pct_metric_host") : null;
            String[] pctUrls = null;
            if (pctHost != null) {
                pctUrls = ConfigParser.toStringArray(pctHost);
            }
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
            senderUrls.put("pct", pctUrls);
            int intervalSeconds;
            if (configValues.containsKey("metric_int")) {
                // ConfigParser.toLong falls back to 55, and the result is narrowed to int.
                intervalSeconds = (int) ConfigParser.toLong(configValues.get("metric_int"), 55);
            } else {
                intervalSeconds = 55;
            }
            Log.i("RapidAgentStatistic", "metric report interval " + intervalSeconds);
            final String appId = "YOUR_APP_ID";
            final String appKey = "YOUR_APP_KEY";
            final int batchSize = 100;
            // Seconds to milliseconds, e.g. 55 -> 55000. intervalSeconds must stay below 2147484, or
            // this overflows int.
            final int intervalMs = intervalSeconds * 1000;
            final boolean debug = false;
            try {
                // If building any sender throws, initialized stays false and sendToServer drops
                // every message. Senders already put in the map stay there. Because initStarted is
                // already true, setup is not retried.
                if (!MetricSender.initialized) {
                    // Builds one sender with its own posting thread per key ("aws" and "pct"). All
                    // of them share the app id, key, batch size and interval.
                    for (final String key : senderUrls.keySet()) {
                        final MetricSenderConfig metricSenderConfig = new MetricSenderConfig();
                        metricSenderConfig.setAppId(appId);
                        metricSenderConfig.setAppKey(appKey);
                        metricSenderConfig.setServerUrl(senderUrls.get(key));
                        metricSenderConfig.setPostBatchSize(batchSize);
                        metricSenderConfig.setPostBatchInterval(intervalMs);
                        metricSenderConfig.setDebug(debug);
                        MetricSender.senders.put(key, new MetricSender().configure(metricSenderConfig));
                    }
                    MetricSender.initialized = true;
                }
            } catch (Exception ex) {
                Log.i("RapidMetricSender", "init error : " + ex);
            }
            // baseInfo is filled from RapidAgentConstant at this moment, so later changes to those
            // constants do not reach notifyEvent payloads.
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
            // This is the singleton's construction time, which is earlier than this call if
            // getInstance ran before initMetrics.
            statistics.baseInfo.put("init_time", statistics.initTime);
        }
    }
    
    public AgentStatistics() {
        this.initTime = System.currentTimeMillis();
        this.initNanoTime = System.nanoTime();
    }
    
    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads from both constructing.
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
     * Packs category into the low 3 bits and eventType above them, e.g. makeExpType(3, 5) = 5 << 3 |
     * 3 = 43. category must be 0..7, or its bits overlap eventType.
     */
    public static int makeExpType(final int category, final int eventType) {
        return eventType << 3 | category;
    }
    
    /**
     * Silently drops the message when the key has no sender, senders are not initialized, or the
     * data is empty. offer() never blocks: on a full queue the message is discarded.
     */
    public final void sendToServer(final String senderKey, final String eventName, final Map<String, Object> data) {
        final Map<String, MetricSender> senders = MetricSender.senders;
        final MetricSender metricSender;
        if (senders.containsKey(senderKey) && (metricSender = senders.get(senderKey)) != null && MetricSender.initialized && !data.isEmpty()) {
            metricSender.queue.offer(new MetricMessage(eventName, data));
        }
    }
    
    /**
     * Copies the event, adds stream fields, then baseInfo, then ref_time, and queues the result on
     * the "aws" sender. Example: initNanoTime 1_000_000_000 and now 3_500_000_000 give ref_time
     * 2500 ms.
     */
    public final void notifyEvent(final int channelId, final String eventName, final Map<String, Object> event) {
        Log.i("RapidAgentStatistic", "notifyEvent " + eventName);
        // Works on a copy so the caller's map is never modified.
        final LinkedHashMap<String, Object> data = new LinkedHashMap<>(event);
        // IGNORE_CHANNEL_ID marks an event that is not bound to a channel
        if (channelId != RapidAgentCall.IGNORE_CHANNEL_ID) {
            final ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelId);
            // A state of -1 is treated as an invalid channel. Such events are dropped unless they
            // are exceptions, which are sent with stream_type -1 and no stream_id.
            if (channelStats.state != -1) {
                data.put("stream_id", channelStats.label);
                data.put("stream_type", channelStats.state);
            }
            else {
                if (!"rapid_agent_exception".equals(eventName)) {
                    Log.e("RapidAgentStatistic", "send to server fail:invalid channel id");
                    return;
                }
                data.put("stream_type", -1);
            }
        }
        else {
            data.put("stream_type", -1);
        }
        // Added after the stream fields, so a baseInfo key would replace a caller key of the same
        // name.
        data.putAll(this.baseInfo);
        data.put("ref_time", (System.nanoTime() - this.initNanoTime) / 1000000L);
        this.sendToServer("aws", eventName, data);
    }
    
    @NonNull
    public final Map<String, Object> getStatusMap(final int channelId) {
        Map<String, Object> map = null;
        final int hashCode = ChannelStatsRegistry.getChannelStats(channelId).hashCode();
        if (this.statusMaps.containsKey(hashCode)) {
            map = this.statusMaps.get(hashCode);
        }
        if (map == null) {
            // drop one status map whose channel no longer exists
            for (final Map.Entry<Integer, Map<String, Object>> entry : this.statusMaps.entrySet()) {
                final int statusHash = entry.getKey();
                boolean found = false;
                for (final Object channel : ChannelStatsRegistry.channels) {
                    if (channel.hashCode() == statusHash) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The break right after remove ends the iteration, so the loop never continues
                    // over a map it has just changed; at most one stale map is pruned per call.
                    this.statusMaps.remove(entry.getKey());
                    Log.d("RapidAgentStatistic", "remove status map " + entry.getKey());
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
    
    /**
     * Sends to the "pct" sender with no stream fields. The device fields are read live from
     * RapidAgentConstant rather than from baseInfo, and they overwrite same-named keys in metrics.
     */
    public void notifyPCTEvent(final String eventName, final Map<String, Object> metrics) {
        Log.i("RapidAgentStatistic", "notifyPCTEvent " + eventName);
        final LinkedHashMap<String, Object> data = new LinkedHashMap<>(metrics);
        data.put("app_name", RapidAgentConstant.appName);
        data.put("vno_uid", RapidAgentConstant.vnoUid);
        data.put("did", RapidAgentConstant.deviceId);
        data.put("aver", RapidAgentConstant.aver);
        data.put("sver", RapidAgentConstant.sdkVersion);
        data.put("brand", RapidAgentConstant.brand);
        data.put("model", RapidAgentConstant.deviceModel);
        data.put("cpu", RapidAgentConstant.cpuName);
        data.put("init_time", this.initTime);
        data.put("ref_time", (System.nanoTime() - this.initNanoTime) / 1000000L);
        this.sendToServer("pct", eventName, data);
    }
    
    /**
     * Reads the timing fields, each 0 when absent, and must be called twice for the same channel.
     * The first call stores the map in startupInfo; the second updates the same map, sends
     * "rapid_agent_startup" and removes it. Throws IllegalStateException when firstTs or
     * renderTime is not positive, which includes an invalid channel.
     */
    public synchronized void reportStartup(final int channelId, final int playerType, final JSONObject jsonObject) throws JSONException {
        int findStreamInfo;
        if (jsonObject.has("find_streaminfo")) {
            findStreamInfo = jsonObject.getInt("find_streaminfo");
        }
        else {
            findStreamInfo = 0;
        }
        int componentOpen;
        if (jsonObject.has("component_open")) {
            componentOpen = jsonObject.getInt("component_open");
        }
        else {
            componentOpen = 0;
        }
        int audioDecode;
        if (jsonObject.has("audio_decode")) {
            audioDecode = jsonObject.getInt("audio_decode");
        }
        else {
            audioDecode = 0;
        }
        int videoDecode;
        if (jsonObject.has("video_decode")) {
            videoDecode = jsonObject.getInt("video_decode");
        }
        else {
            videoDecode = 0;
        }
        int audioRender;
        if (jsonObject.has("audio_render")) {
            audioRender = jsonObject.getInt("audio_render");
        }
        else {
            audioRender = 0;
        }
        int videoRender;
        if (jsonObject.has("video_render")) {
            videoRender = jsonObject.getInt("video_render");
        }
        else {
            videoRender = 0;
        }
        int keyLoad;
        if (jsonObject.has("key_load")) {
            keyLoad = jsonObject.getInt("key_load");
        }
        else {
            keyLoad = 0;
        }
        final ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelId);
        int firstTs;
        int total;
        int renderTime = 0;
        if (channelStats.state != -1) {
            final long readyTime = channelStats.readyTime;
            // Converts nanosecond gaps to milliseconds. Example: startTime 0, readyTime
            // 120_000_000 and prepareTime 300_000_000 give readyMs 120 and prepareMs 180; with
            // videoRender 40, total is 340.
            final int readyMs = (int)((readyTime - channelStats.startTime) / 1000000L);
            final int prepareMs = (int)((channelStats.prepareTime - readyTime) / 1000000L);
            firstTs = readyMs;
            // Video render time is preferred; audio render time is used when video is 0 or less.
            renderTime = (videoRender > 0) ? videoRender : audioRender;
            total = readyMs + prepareMs + renderTime;
        }
        else {
            firstTs = 0;
            total = 0;
        }
        // For an invalid channel firstTs is 0, so control falls through to the throw.
        if (firstTs > 0 && renderTime > 0) {
            boolean pending = false;
            Map<String, Integer> map = null;
            final int hashCode = channelStats.hashCode();
            if (this.startupInfo.containsKey(hashCode)) {
                pending = true;
                map = this.startupInfo.get(hashCode);
            }
            if (map == null) {
                pending = false;
                map = new LinkedHashMap<>();
            }
            map.put("player_type", playerType);
            map.put("first_ts", firstTs);
            map.put("total", total);
            if (findStreamInfo > 0) {
                map.put("stream_info", findStreamInfo);
            }
            if (componentOpen > 0) {
                map.put("dec_open", componentOpen);
            }
            if (keyLoad > 0) {
                map.put("key_load", keyLoad);
            }
            // When audio decode time is absent, audec carries the video decode time instead.
            if (audioDecode > 0) {
                map.put("audec", audioDecode);
            }
            else if (videoDecode > 0) {
                map.put("audec", videoDecode);
            }
            if (videoDecode > 0) {
                map.put("videc", videoDecode);
            }
            if (audioRender > 0) {
                map.put("aurend", audioRender);
            }
            // virend holds renderTime, which is the audio render time when no video render time
            // was given.
            map.put("virend", renderTime);
            // On the second call a copy is sent and the entry removed. Optional fields the second
            // call leaves out keep the first call's values.
            if (pending) {
                this.notifyEvent(channelId, "rapid_agent_startup", new LinkedHashMap<String, Object>(map));
                this.startupInfo.remove(hashCode);
            }
            else {
                this.startupInfo.put(hashCode, map);
            }
            // PSS is in seconds and compared against videoRender in milliseconds. With the default
            // 10, a videoRender of 12000 ms triggers triggerLogcat(-20001, 1).
            int pssSeconds = 10;
            final Map<?, ?> configValues = AgentConfig.configValues;
            if (configValues.containsKey("PSS")) {
                pssSeconds = (int) ConfigParser.toLong(configValues.get("PSS"), 10);
            }
            if (videoRender >= pssSeconds * 1000) {
                RapidAgentSDK.triggerLogcat(-20001, 1);
            }
            return;
        }
        throw new IllegalStateException("invalid startup info: " + firstTs + " " + renderTime);
    }
    
    /**
     * Category 3 goes in the low bits of exp_type. exp_subtype carries extra. exp_desc is the inner
     * map's toString, a flat string rather than a nested object.
     */
    public void reportPlayerException(final int channelId, final int playerType, final int what, final int extra, final String desc, final int eventType) {
        final LinkedHashMap<String, Object> event = new LinkedHashMap<>();
        event.put("exp_type", makeExpType(3, eventType));
        event.put("exp_subtype", extra);
        final LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
        detail.put("player_type", playerType);
        detail.put("what", what);
        detail.put("extra", extra);
        detail.put("desc", desc);
        // LinkedHashMap.toString gives "{player_type=…, what=…, extra=…, desc=…}" in insertion
        // order.
        event.put("exp_desc", detail.toString());
        this.notifyEvent(channelId, "rapid_agent_exception", event);
        // Logcat is triggered with the raw what/extra after the event is queued, even if
        // notifyEvent dropped it.
        RapidAgentSDK.triggerLogcat(what, extra);
    }
    
    public void reportBuffering(final int channelId, final int playerType, final int extra, final long duration, final String startReason, final String endReason) {
        // Returns without reporting when the channel's playTime is 0.
        final ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelId);
        if (channelStats.playTime == 0L) {
            return;
        }
        // play_dur is whole seconds since playTime, truncated: 90.7 s becomes 90. buf_dur is
        // passed through in whatever unit the caller used.
        final long playDur = (System.nanoTime() - channelStats.playTime) / 1000000000L;
        final LinkedHashMap<String, Object> event = new LinkedHashMap<>();
        event.put("player_type", playerType);
        event.put("extra", extra);
        event.put("play_dur", playDur);
        event.put("buf_dur", duration);
        event.put("start_reason", startReason);
        event.put("end_reason", endReason);
        this.notifyEvent(channelId, "rapid_agent_buffering", event);
    }
    
    /**
     * Category 2 goes in the low bits of exp_type. Unlike reportPlayerException, exp_subtype here
     * carries what, not extra.
     */
    public void reportException(final int channelId, final int what, final int extra, final String desc, final int eventType) {
        final LinkedHashMap<String, Object> event = new LinkedHashMap<>();
        event.put("exp_type", makeExpType(2, eventType));
        event.put("exp_subtype", what);
        final LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
        detail.put("what", what);
        detail.put("extra", extra);
        detail.put("desc", desc);
        event.put("exp_desc", detail.toString());
        this.notifyEvent(channelId, "rapid_agent_exception", event);
        // As in reportPlayerException, logcat is triggered after the event is handed to
        // notifyEvent.
        RapidAgentSDK.triggerLogcat(what, extra);
    }
}
