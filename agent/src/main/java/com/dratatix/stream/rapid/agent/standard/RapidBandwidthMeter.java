/*
 * Turns segment download reports into a bandwidth estimate by feeding a median-based
 * sliding-window DefaultBandwidthMeter. The reports arrive as JSON through onSegmentDownloaded;
 * the TransferListener callbacks are empty and collect nothing. getBitrateEstimate scales the
 * meter's value and caches the result, and getLastBitrate returns that cached value without
 * computing a new one.
 */
package com.dratatix.stream.rapid.agent.standard;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.dratatix.stream.rapid.agent.ConfigParser;
import com.dratatix.stream.rapid.agent.RapidAgentConstant;
import com.dratatix.stream.rapid.agent.config.AgentConfig;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.exo.DefaultBandwidthMeter;

public class RapidBandwidthMeter implements BandwidthMeter, TransferListener, BandwidthSampleListener {
    /**
     * True only when the package name matches the demo package; only then can a system property
     * further scale the estimate.
     */
    public static final boolean demoMode = RapidAgentConstant.packageName.equals("com.dratatix.stream.rapid.agent.demo");

    public final DefaultBandwidthMeter bandwidthMeter;
    public final float scaleFactor;
    public long lastEstimate = 0;

    public RapidBandwidthMeter() {
        bandwidthMeter = new DefaultBandwidthMeter.Builder(null)
                .setSlidingWindowMaxWeight(4000)
                .setSlideWindowPercentile(0.5f) // 中位数的概念
                .setInitialBitrateEstimate(1000000L) // 初始带宽
                .build();
        // A configured ratio of 0.7 gives a factor of 1.0, so the estimate is unscaled; a ratio of
        // 0.35 gives 0.5, which halves it.
        scaleFactor = AgentConfig.getBepRatio() / 0.7f;
    }

    public long getBitrateEstimate() {
        float factor = 1.0f;
        if (demoMode) {
            // The property is a percentage, with 100 passed as the default, so "50" gives a factor
            // of 0.5.
            factor = (int) ConfigParser.toLong(ConfigParser.getSystemProperty("ijk.debug.bandwidth.percent", "100"), 100) / 100.0f;
        }
        // Example: a meter estimate of 1,000,000 with scaleFactor 1.0 and factor 0.5 gives
        // 500,000, which is also stored for getLastBitrate.
        long bwe = (long) (bandwidthMeter.getBitrateEstimate() * scaleFactor * factor);
        lastEstimate = bwe;
        return bwe;
    }

    @Nullable
    public TransferListener getTransferListener() {
        return this;
    }

    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        bandwidthMeter.addEventListener(eventHandler, eventListener);
    }

    public void removeEventListener(EventListener eventListener) {
        bandwidthMeter.removeEventListener(eventListener);
    }

    public void onTransferInitializing(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
    }

    public void onTransferStart(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
    }

    public void onBytesTransferred(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
    }

    public void onTransferEnd(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onSegmentDownloaded(String info) {
        try {
            Log.d("RapidBandwidthMeter", "onSegmentDownloaded " + info);
            // If any of the three fields is missing, getInt throws JSONException; the report is
            // only logged and no sample is added.
            JSONObject jsonObject = new JSONObject(info);
            int trackType = jsonObject.getInt("trackType");
            int dataSize = jsonObject.getInt("len");
            int useMs = jsonObject.getInt("useMs");

            // Only audio and video segments become samples, using the byte count and elapsed
            // milliseconds.
            if (trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_VIDEO) {
                bandwidthMeter.addSample(dataSize, useMs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getLastBitrate() {
        // This is 0 until getBitrateEstimate has been called at least once.
        return lastEstimate;
    }
}
