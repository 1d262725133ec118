/*
 * Extends the player statistics hooks to tie each player to a channel id parsed from its data
 * source, stamp prepare and first-frame times in ChannelStatsRegistry, and send errors, startup,
 * buffering and completion data to the static AgentStatistics reporter. Download metrics are kept
 * in a ten-entry queue; when a channel is abnormal and the metric level is at least 1, a buffering
 * report is enriched from the slow tail of that queue. setDataSource must run before the other
 * hooks, since they all key off channelId.
 */
package com.dratatix.stream.rapid.agent.standard;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.AgentStatistics;
import com.dratatix.stream.rapid.agent.ConfigParser;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.prt.ChannelStatsRegistry;
import com.dratatix.stream.rapid.agent.prt.ChannelStatsRegistry.ChannelStats;
import com.dratatix.stream.rapid.player.DefaultPlayerStatistic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlayerStatisticReporter extends DefaultPlayerStatistic {

   
    /**
     * Static and shared by every instance; it must be assigned before any callback that reports.
     */
    public static AgentStatistics reporter;

    public int channelId, playerType;
    public boolean firstFrameShown = false;
    /**
     * Holds at most the 10 newest download metrics; guarded by its own monitor because downloads
     * and buffering reports may arrive on different threads.
     */
    public final Queue<Map<String, Object>> recentDownloads = new ArrayDeque<>(10);

    @Override
    public void setPlayerType(int type, int subtype) {
        super.setPlayerType(type, subtype);
        playerType = type;
    }

    @Override
    public void setDataSource(Uri uri) {
        super.setDataSource(uri);

        String dataSource = uri.toString();
        Uri parsedUri = Uri.parse(dataSource);
        int parsedId = -1;

        // For http the first path segment is the id, for example "/42/index.m3u8" gives 42; for
        // mls it is the channel query parameter. Any other scheme or a non-numeric value throws.
        if ("http".equals(parsedUri.getScheme())) {
            String path = parsedUri.getPath();
            if (path != null) {
                int end = path.indexOf('/', 1);
                if (end < 0) {
                    end = path.length();
                }
                parsedId = (int) ConfigParser.toLong(path.substring(1, end), -1);
            }
        } else if ("mls".equals(parsedUri.getScheme())) {
            parsedId = (int) ConfigParser.toLong(parsedUri.getQueryParameter("channel"), -1);
        }

        if (parsedId >= 0) {
            this.channelId = parsedId;
        } else {
            throw new IllegalArgumentException("can not parse channel id from " + dataSource);
        }
    }

    @Override
    public void prepareAsync() {
        ChannelStatsRegistry.getChannelStats(channelId).prepareTime = System.nanoTime();
        super.prepareAsync();
    }

    @Override
    public void onError(int what, int extra) {
        super.onError(what, extra);
        if (what != RapidAgentPlayer.STREAM_ERROR_MSG) {
            // Errors are split by path 0 after the first frame and 2 before it; STREAM_ERROR_MSG
            // is not reported here.
            int path = firstFrameShown ? 0 : 2;
            reporter.reportPlayerException(channelId, playerType, what, extra, "", path);
        }
    }

    @Override
    public void onInfo(int what, int extra, String info) {
        super.onInfo(what, extra, info);

        // Info 3, or 10002 with extra 1, counts as the first frame; this flips the path onError
        // reports.
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ||
                (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START && extra == 1)) {
            firstFrameShown = true;
            ChannelStatsRegistry.getChannelStats(channelId).playTime = System.nanoTime();
        } else if (what == 10013) {
            // no mediacodec
            reporter.reportPlayerException(channelId, playerType, -10000, 997, "no mediacodec", 0);
        } else if (what == 10015) {
            LinkedHashMap<String, Object> event = new LinkedHashMap<>();
            // Sends subtype 6 with the raw extra value as desc.
            event.put("type", AgentStatistics.makeExpType(3, 0));
            event.put("subtype", 6);
            event.put("desc", extra);
            reporter.notifyEvent(channelId, "rapid_agent_common", event);
        }
    }

    @Override
    public void onCompletion() {
        super.onCompletion();

        ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelId);
        // Completion is reported only when the channel's registry state is finished, with the
        // player type as desc.
        if (channelStats.isFinished()) {
            LinkedHashMap<String, Object> event = new LinkedHashMap<>();
            event.put("type", AgentStatistics.makeExpType(3, 0));
            event.put("subtype", 5);
            Map<String, Object> desc = new LinkedHashMap<>();
            desc.put("player_type", playerType);
            event.put("desc", desc.toString());
            reporter.notifyEvent(channelId, "rapid_agent_common", event);
        }
    }

    public void onStatusChanged(@NonNull Map<String, String> status) {
        ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelId);
        // Writes into the reporter's status map only for finished channels. Frame rates default to
        // 0, play_delay is kept only when positive, and the detailed cost, drop and buffer fields
        // are added only for abnormal channels at metric level 1 or higher.
        if (channelStats.isFinished()) {
            Map<String, Object> statusMap = reporter.getStatusMap(channelId);

            float outputFPS = ConfigParser.toFloat(status.get("outputFPS"), 0f);
            float decFPS = ConfigParser.toFloat(status.get("decFPS"), 0f);
            statusMap.put("dec_rate", decFPS);
            statusMap.put("ren_rate", outputFPS);

            if (status.containsKey("playDelayMs")) {
                int playDelayMs = (int) ConfigParser.toLong(status.get("playDelayMs"), 0);
                if (playDelayMs > 0)
                    statusMap.put("play_delay", playDelayMs);
            }

            if (channelStats.isAbnormal() && AgentConfig.getMetricLevel() >= 1) {
                if (status.containsKey("maxCostMs")) {
                    int maxVPCostMs = (int) ConfigParser.toLong(status.get("maxCostMs"), 0);
                    if (maxVPCostMs > 0)
                        statusMap.put("max_cost", maxVPCostMs);
                }

                if (status.containsKey("dropRate")) {
                    float dropRate = ConfigParser.toFloat(status.get("dropRate"), -1f);
                    if (dropRate >= 0)
                        statusMap.put("los_rate", dropRate);
                }

                // Both bounds must be present and non-negative; idl_buf may still be -1 when
                // idealVideoBuf is missing.
                if (status.containsKey("minVideoBuf") && status.containsKey("maxVideoBuf")) {
                    int minVideoBuf = (int) ConfigParser.toLong(status.get("minVideoBuf"), -1);
                    int maxVideoBuf = (int) ConfigParser.toLong(status.get("maxVideoBuf"), -1);
                    int idealVideoBuf = (int) ConfigParser.toLong(status.get("idealVideoBuf"), -1);

                    if (minVideoBuf >= 0 && maxVideoBuf >= 0) {
                        statusMap.put("min_buf", minVideoBuf);
                        statusMap.put("max_buf", maxVideoBuf);
                        statusMap.put("idl_buf", idealVideoBuf);
                    }
                }
            }
        }
    }

    @Override
    public void startupPerformance(JSONObject metric) {
        super.startupPerformance(metric);
        try {
            reporter.reportStartup(channelId, playerType, metric);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bufferingPerformance(int end, long duration, String reason, String extraInfo) {
        super.bufferingPerformance(end, duration, reason, extraInfo);

        ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelId);
        if (channelStats.isAbnormal() && AgentConfig.getMetricLevel() >= 1) {
            List<Map<String, Object>> bufferedDownloads;
            // Snapshot and clear under the lock so each download feeds at most one buffering
            // report.
            synchronized (recentDownloads) {
                bufferedDownloads = new ArrayList<>(recentDownloads);
                recentDownloads.clear();
            }

            Map<String, Object> worstDownload = null;
            int worstFrameCost = 0;
            int avgSegmentCost = 0;
            int dlNum = 0;

            // skip the newest downloads up to the last one slower than 1000 ms
            int i = bufferedDownloads.size() - 1;
            while (i >= 0) {
                int sc = (int) ConfigParser.toLong(bufferedDownloads.get(i).get("segment_cost"), 0);
                if (sc > 1000) break;
                i--;
            }

            // Covers the slow download and all older ones. For segment costs 200, 1500, 300, 400
            // (oldest to newest), the first loop stops at 1500, so this loop sums 1500 and 200 for
            // an average of 850 and takes the larger frame_cost of those two.
            while (i >= 0) {
                Map<String, Object> metric = bufferedDownloads.get(i);
                int fc = (int) ConfigParser.toLong(metric.get("frame_cost"), 0);
                if (worstFrameCost < fc) {
                    worstFrameCost = fc;
                    worstDownload = metric;
                }

                avgSegmentCost += (int) ConfigParser.toLong(metric.get("segment_cost"), 0);
                dlNum++;
                i--;
            }

            // A non-null worst download implies dlNum is at least 1, so the division is defined.
            // With no download over 1000 ms, or all frame costs 0, extraInfo is passed on
            // unchanged.
            if (worstDownload != null) {
                int frameCostMs = (int) ConfigParser.toLong(worstDownload.get("frame_cost"), 0);
                int segmentCostMs = (int) ConfigParser.toLong(worstDownload.get("segment_cost"), 0);
                int maxBlockCostMs = (int) ConfigParser.toLong(worstDownload.get("max_block_cost"), 0);
                int readBlocks = (int) ConfigParser.toLong(worstDownload.get("read_block_count"), 0);
                int dropBlocks = (int) ConfigParser.toLong(worstDownload.get("drop_block_count"), 0);
                int minBlock = (int) ConfigParser.toLong(worstDownload.get("min_block_count"), 0);
                int maxBlock = (int) ConfigParser.toLong(worstDownload.get("max_block_count"), 0);
                avgSegmentCost /= dlNum;

                extraInfo = String.format(Locale.US, "{end:%s,fc:%s,sc:%s,ac:%d,mc:%s,vr:%s,ve:%s,min:%d,max:%s}",
                        extraInfo, frameCostMs, segmentCostMs, avgSegmentCost, maxBlockCostMs,
                        readBlocks, dropBlocks, minBlock, maxBlock);
            }

            reporter.reportBuffering(channelId, playerType, end, duration, reason, extraInfo);
        } else {
            reporter.reportBuffering(channelId, playerType, end, duration, reason, extraInfo);
        }
    }

    @Override
    public void seekPerformance(long seekOrigCostUs) {
        super.seekPerformance(seekOrigCostUs);
    }

    @Override
    public void releasePerformance(long calledMs, long closeMs, long returnMs) {
        super.releasePerformance(calledMs, closeMs, returnMs);
    }


    @Override
    public void downloadPerformance(@NonNull Map<String, Object> metric) {
        synchronized (recentDownloads) {
            // Drops the oldest entry before adding, keeping the 10-entry bound; the metric is
            // copied so later changes by the caller do not reach the queue.
            if (recentDownloads.size() == 10) {
                recentDownloads.remove();
            }
            recentDownloads.add(new HashMap<>(metric));
        }
    }

}
