/*
 * Chooses a player engine by a numeric type and builds it: 1 is ijk, 2 is Exo and 3 is the Android
 * player, which is how the instanceof test in the int overload maps them. The params overload
 * settles the type in a fixed order. The MLS key comes first, then setDefaultPlayerType, then
 * PlayRecordManager. After that, a DRM key turns type 3 into 2, and the int overload builds the
 * engine and reports the type it actually made. The static preload stores H.264 and H.265 decoder
 * ranks, shared by every instance, which the availability checks compare with RANK_HARDWARE.
 */
package com.dratatix.stream.rapid.player;

import android.content.Context;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.exo.IjkExoMediaPlayer;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaCodecInfo;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The PlayerBuilder that RapidMediaPlayer uses. Type 0 takes the default type when one is set,
 * else ijk when PlayRecordManager lets it, else the best type by the play records. An MLS stream
 * is played by ijk only, and a DRM stream never by the Android player.
 */
public class DefaultPlayerBuilder implements PlayerBuilder {
    private static final String TAG = "DefaultPlayerBuilder";
    /**
     * Static, so one preload call sets the ranks for all builders; both stay 0 until preload runs.
     */
    private static int avcMediacodecRank;
    private static int hevcMediacodecRank;

    /**
     * 0 means no default. Any positive value is used as given: an unknown type such as 4 reaches
     * the else branch of the int overload and builds ijk, reported as 1.
     */
    private int defaultPlayerType = 0;

    /**
     * Keeps the decoder ranks; a rank of 0 (none known yet) is read from the platform's codecs.
     */
    public static void preload(int h264Rank, int h265Rank) {
        // Only a positive rank is kept as given; 0 or a negative rank makes the platform's codecs
        // be queried for that MIME type.
        avcMediacodecRank = h264Rank > 0 ? h264Rank : queryRank(MediaFormat.MIMETYPE_VIDEO_AVC);
        hevcMediacodecRank = h265Rank > 0 ? h265Rank : queryRank(MediaFormat.MIMETYPE_VIDEO_HEVC);
        Log.i(TAG, "preload avc rank " + avcMediacodecRank + ", hevc rank " + hevcMediacodecRank);
    }

    private static int queryRank(String mime) {
        // Asks ijk's default codec selector with no player and with profile and level 0; when it
        // picks no codec, the rank becomes 0.
        IjkMediaCodecInfo info = IjkMediaPlayer.DefaultMediaCodecSelector.sInstance
                .onIjkMediaCodecSelect(null, mime, 0, 0, false);
        return info == null ? 0 : info.mRank;
    }

    public static boolean isAvcMediacodecAvailable() {
        // Compares whatever rank preload last stored, which is 0 if preload was never called.
        return avcMediacodecRank >= IjkMediaCodecInfo.RANK_HARDWARE;
    }

    public static boolean isHevcMediacodecAvailable() {
        return hevcMediacodecRank >= IjkMediaCodecInfo.RANK_HARDWARE;
    }

    public static int getAvcMediacodecRank() {
        return avcMediacodecRank;
    }

    public static int getHevcMediacodecRank() {
        return hevcMediacodecRank;
    }

    @Override
    public void setDefaultPlayerType(int playerType) {
        defaultPlayerType = playerType;
    }

    @Override
    public Pair<IMediaPlayer, Integer> createMediaPlayer(@Nullable Context context) {
        return createMediaPlayer(context, new HashMap<>());
    }

    @Override
    public Pair<IMediaPlayer, Integer> createMediaPlayer(@Nullable Context context, Map<String, String> params) {
        int playerType;
        // Checked before the default type and the records, so the MLS key wins over both. Its
        // value is never read, only its presence. Params must not be null here; the two-argument
        // overload passes an empty map.
        if (params.containsKey(MLS)) {
            playerType = 1;
        } else if (defaultPlayerType > 0) {
            playerType = defaultPlayerType;
        } else {
            PlayRecordManager manager = PlayRecordManager.getInstance();
            // ijk is taken whenever checkPlayerType(1) passes, and only otherwise the best type.
            // PlayRecordManagerTest expects that check to pass on every fifth call even after an
            // ijk failure.
            playerType = manager.checkPlayerType(1) ? 1 : manager.getBestPlayerType();
        }
        // Runs after every branch, so a type 3 that came from the default or from the records also
        // becomes Exo when DRM is set. MLS already chose 1, so it is untouched.
        if (params.containsKey(DRM) && playerType == 3) {
            playerType = 2;
        }
        return createMediaPlayer(context, playerType);
    }

    @Override
    public Pair<IMediaPlayer, Integer> createMediaPlayer(@Nullable Context context, int playerType) {
        IMediaPlayer mediaPlayer;
        // Exo needs a context, so type 2 with a null context drops to the last branch. So does any
        // type other than 2 or 3.
        if (playerType == 2 && context != null) {
            mediaPlayer = createExoMediaPlayer(context);
        } else if (playerType == 3) {
            mediaPlayer = createAndroidMediaPlayer();
        } else {
            mediaPlayer = createIjkMediaPlayer();
        }
        // The type follows the player made, since an Exo request may fall back to ijk.
        int type = mediaPlayer instanceof IjkMediaPlayer ? 1 : mediaPlayer instanceof AndroidMediaPlayer ? 3 : 2;
        Log.i(TAG, "createMediaPlayer asked " + playerType + ", made " + type);
        // The second value is the type of the engine built, which can differ from the playerType
        // asked for.
        return new Pair<>(mediaPlayer, type);
    }

    @Override
    public IMediaPlayer createIjkMediaPlayer() {
        return new IjkMediaPlayer();
    }

    @Override
    public IMediaPlayer createExoMediaPlayer(@NonNull Context context) {
        return new IjkExoMediaPlayer(context);
    }

    @Override
    public IMediaPlayer createAndroidMediaPlayer() {
        return new AndroidMediaPlayer();
    }
}
