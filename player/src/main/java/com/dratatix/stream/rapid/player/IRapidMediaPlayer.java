package com.dratatix.stream.rapid.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A media player that wraps a replaceable engine of a known player type (1 ijk, 2 Exo, 3 Android).
 */
public interface IRapidMediaPlayer extends IMediaPlayer {

    void setOnNativeInvokeListener(IjkMediaPlayer.OnNativeInvokeListener listener);

    void setPreferVideoTrack(int track);

    int getPlayerType();

    IMediaPlayer getInternalPlayer();
}
