/*
 * Wraps RapidMediaPlayer, passing every constructor argument straight to it, and meets the
 * RapidAgentPlayer contract with no-ops. Listener setters store nothing, so registered listeners
 * are never called from this class. Token updates, front logs and segment notices are dropped.
 */
package com.dratatix.stream.rapid.agent.standard;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.agent.RapidAgentCall;
import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.player.PlayerBuilder;
import com.dratatix.stream.rapid.player.PlayerStatistic;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * A player for a plain source. It starts no stream, so the stream calls of RapidAgentPlayer have
 * nothing to reach and answer at once.
 */
public class SimpleMediaPlayer extends RapidMediaPlayer implements RapidAgentPlayer {

    public SimpleMediaPlayer(@Nullable Context context, int playerType, Map<String, String> params,
                             PlayerStatistic playerStatistic, PlayerBuilder playerBuilder) {
        super(context, playerType, params, playerStatistic, playerBuilder);
    }

    @Override
    public void setOnStreamMetricListener(OnStreamMetricListener l) {
    }

    @Override
    public void setOnStreamStateListener(OnStreamStateListener l) {
    }

    @Override
    public void setOnCallStateChangedListener(RapidAgentCall.OnStateChangedListener l) {
    }

    @Override
    public void updateTokens(String playToken, String streamToken) {
    }

    @Override
    public void sendFrontLog(String log) {
    }

    @NonNull
    @Override
    public Map<String, Object> getPlayMetric() {
        return new HashMap<>();
    }

    @Override
    public void onSegmentDownloaded(String url) {
    }
}
