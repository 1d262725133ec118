/*
 * Stand-in for the ijkplayer library's bandwidth meter interface, which the native player asks
 * for its bitrate estimate.
 */
package tv.danmaku.ijk.media.common.abr;

public interface BandwidthMeter {
    long getBitrateEstimate();

    void addSample(long bytesTransferred, long durationMs);
}
