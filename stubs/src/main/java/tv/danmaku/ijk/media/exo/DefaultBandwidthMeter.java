/*
 * Stand-in for the ijkplayer library's ExoPlayer bandwidth meter: the weighted sliding-percentile
 * estimate of the samples it is given, reported to ExoPlayer's bandwidth listeners.
 */
package tv.danmaku.ijk.media.exo;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Gives ExoPlayer a meter whose estimate moves only through addSample. getTransferListener returns
 * null, so ExoPlayer reports no transfers to it. The Builder ignores its Context, so the initial
 * estimate is 1,000,000 unless it is set.
 */
public class DefaultBandwidthMeter implements BandwidthMeter {
    private final tv.danmaku.ijk.media.common.abr.DefaultBandwidthMeter meter;
    private final EventListener.EventDispatcher eventDispatcher = new EventListener.EventDispatcher();
    private long lastSampleMs = SystemClock.elapsedRealtime();

    private DefaultBandwidthMeter(long initialBitrateEstimate, int maxWeight, float percentile) {
        meter = new tv.danmaku.ijk.media.common.abr.DefaultBandwidthMeter(initialBitrateEstimate, maxWeight, percentile, 1.0f);
    }

    @Override
    public long getBitrateEstimate() {
        return meter.getBitrateEstimate();
    }

    @Nullable
    @Override
    public TransferListener getTransferListener() {
        return null;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    public void addSample(long bytesTransferred, long durationMs) {
        meter.addSample(bytesTransferred, durationMs);
        long now = SystemClock.elapsedRealtime();
        eventDispatcher.bandwidthSample((int) (now - lastSampleMs), bytesTransferred, getBitrateEstimate());
        lastSampleMs = now;
    }

    public static final class Builder {
        private long initialBitrateEstimate = 1_000_000L;
        private int slidingWindowMaxWeight = 2000;
        private float percentile = 0.5f;

        public Builder(@Nullable Context context) {
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public Builder setSlidingWindowMaxWeight(int slidingWindowMaxWeight) {
            this.slidingWindowMaxWeight = slidingWindowMaxWeight;
            return this;
        }

        public Builder setSlideWindowPercentile(float percentile) {
            this.percentile = percentile;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate, slidingWindowMaxWeight, percentile);
        }
    }
}
