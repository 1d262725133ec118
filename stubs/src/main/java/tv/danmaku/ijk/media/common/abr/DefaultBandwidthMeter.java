/*
 * Stand-in for the ijkplayer library's bandwidth meter: the weighted sliding-percentile estimate
 * of the transfer samples (ExoPlayer's SlidingPercentile, weighted by the square root of the
 * bytes), scaled by a ratio.
 */
package tv.danmaku.ijk.media.common.abr;

import com.google.android.exoplayer2.upstream.SlidingPercentile;

public class DefaultBandwidthMeter implements BandwidthMeter {
    private final SlidingPercentile slidingPercentile;
    private final float percentile;
    private final float ratio;
    private long bitrateEstimate;

    public DefaultBandwidthMeter(long initialBitrateEstimate, int maxWeight, float percentile, float ratio) {
        this.slidingPercentile = new SlidingPercentile(maxWeight);
        this.percentile = percentile;
        this.ratio = ratio;
        this.bitrateEstimate = initialBitrateEstimate;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return (long) (bitrateEstimate * ratio);
    }

    @Override
    public synchronized void addSample(long bytesTransferred, long durationMs) {
        if (bytesTransferred <= 0 || durationMs <= 0) return;
        float bitsPerSecond = bytesTransferred * 8000f / durationMs;
        slidingPercentile.addSample((int) Math.sqrt(bytesTransferred), bitsPerSecond);
        bitrateEstimate = (long) slidingPercentile.getPercentile(percentile);
    }
}
