/*
 * Extends PlayerBuilder with an optional bandwidth-sample listener for segment downloads; the
 * default returns null, meaning none.
 */
package com.dratatix.stream.rapid.agent.player;

import com.dratatix.stream.rapid.agent.standard.BandwidthSampleListener;
import com.dratatix.stream.rapid.player.PlayerBuilder;

public interface RapidPlayerBuilder extends PlayerBuilder {

    default BandwidthSampleListener getSegmentDownloadedListener() {
        return null;
    }
}
