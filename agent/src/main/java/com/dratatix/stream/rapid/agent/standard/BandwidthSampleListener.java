/*
 * Lets a segment downloader push one metric string per segment and read back the bitrate estimate
 * last computed from those samples.
 */
package com.dratatix.stream.rapid.agent.standard;

public interface BandwidthSampleListener {
    void onSegmentDownloaded(String metric);

    long getLastBitrate();
}
