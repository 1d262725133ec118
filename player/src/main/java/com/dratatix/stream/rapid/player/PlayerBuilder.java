package com.dratatix.stream.rapid.player;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Builds IMediaPlayer instances. The create methods that return a Pair also return the player type
 * actually used, so callers should read the type from the pair. DRM, ABR and MLS are keys for the
 * configuration map.
 */
public interface PlayerBuilder {

    /**
     * 配置默认播放器类型
     * @param playerType 播放器类型
     */
    void setDefaultPlayerType(int playerType);

    /**
     * 创建播放器实例
     *
     * @return 播放器实例，以及使用的播放器类型
     */
    Pair<IMediaPlayer, Integer> createMediaPlayer(@Nullable Context context);

    /**
     * 创建播放器实例，根据解析配置，判断播放器类型
     *
     * @param params 解析配置
     * @return 播放器实例，以及使用的播放器类型
     */
    Pair<IMediaPlayer, Integer> createMediaPlayer(@Nullable Context context, Map<String, String> params);

    /**
     * 创建指定类型的播放器实例
     *
     * @param playerType 播放器类型
     * @return 播放器实例，以及使用的播放器类型
     */
    Pair<IMediaPlayer, Integer> createMediaPlayer(@Nullable Context context, int playerType);

    /**
     * 创建 IJK 播放器实例
     *
     * @return IMediaPlayer 实现了 IMediaPlayer 接口的播放器实例
     */
    IMediaPlayer createIjkMediaPlayer();

    /**
     * 创建 exoplayer 实例
     * @param context 非空
     * @return IMediaPlayer 实现了 IMediaPlayer 接口的播放器实例
     */
    IMediaPlayer createExoMediaPlayer(@NonNull Context context);

    /**
     * 创建安卓系统播放器实例
     *
     * @return IMediaPlayer 实现了 IMediaPlayer 接口的播放器实例
     */
    IMediaPlayer createAndroidMediaPlayer();

    /**
     * DRM 配置项
     */
    String DRM = "drm";

    /**
     * 自适应码率配置项
     */
    String ABR = "abr";

    /**
     * MLS 配置项
     */
    String MLS = "mls";
}
