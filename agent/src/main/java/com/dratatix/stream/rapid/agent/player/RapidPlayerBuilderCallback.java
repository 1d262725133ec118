/*
 * Picks a player builder by source type. DEFAULT returns a new RapidPlayerBuilderImpl for agent
 * URIs and a new RapidAgentOpenBuilder for open sources on every call.
 */
package com.dratatix.stream.rapid.agent.player;

import com.dratatix.stream.rapid.agent.RapidAgentSource;
import com.dratatix.stream.rapid.agent.RapidAgentUri;
import com.dratatix.stream.rapid.player.PlayerBuilder;

/**
 * Creates the player builders for agent URIs and open sources.
 */
public interface RapidPlayerBuilderCallback {
    RapidPlayerBuilderCallback DEFAULT = new RapidPlayerBuilderCallback() {
        @Override
        public RapidPlayerBuilder createPlayerBuilder(RapidAgentUri uri) {
            return new RapidPlayerBuilderImpl(uri);
        }

        @Override
        public PlayerBuilder createPlayerBuilder(RapidAgentSource source) {
            return new RapidAgentOpenBuilder(source);
        }
    };

    /**
     * Returns the narrower RapidPlayerBuilder so callers can read the segment-download listener;
     * the source overload gives only a plain PlayerBuilder.
     */
    RapidPlayerBuilder createPlayerBuilder(RapidAgentUri uri);

    PlayerBuilder createPlayerBuilder(RapidAgentSource source);
}
