/*
 * Adapts a DefaultBandwidthMeter so it is fed from JSON segment reports instead of addSample. Each
 * report passes an optional block-order window and a track-type filter before its byte count and
 * duration are sampled. getBitrateEstimate scales the inner estimate, by a system property in the
 * demo build only, and caches the result for getLastBitrate.
 */
package com.dratatix.stream.rapid.agent.standard;

import com.google.android.exoplayer2.C;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.common.abr.BandwidthMeter;
import tv.danmaku.ijk.media.common.abr.DefaultBandwidthMeter;

import com.dratatix.stream.rapid.agent.ConfigParser;
import com.dratatix.stream.rapid.agent.RapidAgentConstant;
import com.dratatix.stream.rapid.agent.config.AgentConfig;

public class SegmentBandwidthMeter implements BandwidthMeter, BandwidthSampleListener {

    /**
     * True only when the app package equals the demo package name, so the debug bandwidth
     * percentage below is read only there.
     */
    public static final boolean isDemoBuild = RapidAgentConstant.packageName.equals("com.dratatix.stream.rapid.agent.demo");

    public final DefaultBandwidthMeter bandwidthMeter;
    public final boolean blockOrdered;
    public final int blockWindow;

    public long maxBlockId = 0;
    public long lastBitrate = 0;


    public SegmentBandwidthMeter(boolean blockOrdered, int blockWindow) {
        this.bandwidthMeter = new DefaultBandwidthMeter(1000000L, 4000, 0.5f, AgentConfig.getBepRatio());
        this.blockOrdered = blockOrdered;
        this.blockWindow = blockWindow;
    }


    @Override
    public long getBitrateEstimate() {
        float percent = 1.0f;
        if (isDemoBuild) {
            // For example, a property of "80" gives 0.8, so an inner estimate of 5,000,000 becomes
            // 4,000,000.
            percent = (int) ConfigParser.toLong(ConfigParser.getSystemProperty("ijk.debug.bandwidth.percent", "100"), 100) / 100f;
        }

        long bitrateEstimate = (long) (bandwidthMeter.getBitrateEstimate() * percent);
        lastBitrate = bitrateEstimate;
        return bitrateEstimate;
    }

    @Override
    public void addSample(long bytesTransferred, long durationMs) {
    }

    @Override
    public void onSegmentDownloaded(String metric) {
        try {
            JSONObject json = new JSONObject(metric);
            if (blockOrdered) {
                long blockId = json.getInt("blockId");
                // Drops blocks that are blockWindow or more behind the highest id seen; with max
                // 20 and window 5, block 15 is dropped and 16 is sampled. maxBlockId starts at 0.
                if (maxBlockId - blockId >= blockWindow) {
                    return;
                }
                maxBlockId = Math.max(maxBlockId, blockId);
            }

            int trackType = json.getInt("trackType");
            int len = json.getInt("len");
            int useMs = json.getInt("useMs");

            // Only audio and video segments feed the estimate.
            if (trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_VIDEO) {
                bandwidthMeter.addSample(len, useMs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getLastBitrate() {
        return lastBitrate;
    }
}
