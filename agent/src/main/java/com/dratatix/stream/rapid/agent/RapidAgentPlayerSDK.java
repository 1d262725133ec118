/*
 * Sets up and builds agent media players. init preloads the native player with codec ranks cached
 * in shared preferences by the previous run, installs the statistics reporter, sets the
 * ConfigParser flags from codec availability and stores fresh ranks. createMediaPlayer wraps a URI
 * or source in a builder whose build() dispatches on its type. For a URI it picks a StandardPlayer
 * or SimpleMediaPlayer and applies DRM, live startup timeout and time-shift settings; a source
 * always gets a SimpleMediaPlayer with its path set. Every build takes its player builder from one
 * static callback, so replacing that callback affects all later builds.
 */
package com.dratatix.stream.rapid.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.util.DeviceIds;
import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilder;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilderCallback;
import com.dratatix.stream.rapid.agent.standard.PlayerConfig;
import com.dratatix.stream.rapid.agent.standard.PlayerStatisticReporter;
import com.dratatix.stream.rapid.agent.standard.SimpleMediaPlayer;
import com.dratatix.stream.rapid.agent.standard.StandardPlayer;
import com.dratatix.stream.rapid.player.DefaultPlayerBuilder;
import com.dratatix.stream.rapid.player.DefaultPlayerStatistic;
import com.dratatix.stream.rapid.player.IRapidMediaPlayer;
import com.dratatix.stream.rapid.player.PlayRecordManager;
import com.dratatix.stream.rapid.player.PlayerBuilder;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Rapid Video Player For Agent
 */
public final class RapidAgentPlayerSDK {
    private static final String TAG = "RapidAgentPlayerSDK";

    /**
     * Static and shared by every builder; build methods call it at build time, so a replacement
     * affects only players built afterwards.
     */
    private static RapidPlayerBuilderCallback sPlayerBuilderCallback = RapidPlayerBuilderCallback.DEFAULT;

    public static String playerVersionName() {
        return IjkMediaPlayer.getVersion();
    }

    public static int playerVersionCode() {
        // The version string is split on "_" and only the first piece is parsed, with 0 passed as
        // the default, then narrowed to int; a hypothetical "5_x" gives 5.
        return (int) ConfigParser.toLong(IjkMediaPlayer.getVersion().split("_")[0], 0);
    }

    /**
     * Order matters here. Ranks stored by the previous init are handed to preload, and the ranks
     * read back after preload are stored for the next init. When DeviceIds.prefs is null,
     * preload gets 0 for both ranks and nothing is saved.
     */
    public static void init(Context context, AgentStatistics rapidAgentStatistics) {
        Log.i(TAG, "start init rapid player");
        SharedPreferences preferences = DeviceIds.prefs;
        int h264MediacodecRank;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : getH264MediacodecRank");
            h264MediacodecRank = 0;
        } else {
            // A key that has never been written, as on a first run, reads as 0.
            h264MediacodecRank = preferences.getInt("h264_mediacodec_rank", 0);
        }
        preferences = DeviceIds.prefs;
        int h265MediacodecRank;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : getH265MediacodecRank");
            h265MediacodecRank = 0;
        } else {
            h265MediacodecRank = preferences.getInt("h265_mediacodec_rank", 0);
        }
        // Preload runs before the availability checks and rank reads below, which take their
        // values from the state preload leaves.
        RapidMediaPlayer.preload(
                context,
                h264MediacodecRank,
                h265MediacodecRank
        );

        // Set statically here, before any player is built, so each PlayerStatisticReporter created
        // later can reach it.
        PlayerStatisticReporter.reporter = rapidAgentStatistics;

        // vodEnabled follows AVC MediaCodec availability and catchupEnabled follows HEVC
        // availability, both read after preload.
        ConfigParser.vodEnabled = DefaultPlayerBuilder.isAvcMediacodecAvailable();
        ConfigParser.catchupEnabled = DefaultPlayerBuilder.isHevcMediacodecAvailable();

        int avcMediacodecRank = DefaultPlayerBuilder.getAvcMediacodecRank();
        preferences = DeviceIds.prefs;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : setH264MediacodecRank");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("h264_mediacodec_rank", avcMediacodecRank);
            // apply() writes in the background, so the stored rank may not be on disk yet when
            // init returns.
            editor.apply();
        }
        int hevcMediacodecRank = DefaultPlayerBuilder.getHevcMediacodecRank();
        preferences = DeviceIds.prefs;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : setH265MediacodecRank");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("h265_mediacodec_rank", hevcMediacodecRank);
            editor.apply();
        }

        Log.i(TAG, "finish init rapid player");
    }

    /**
     * No null check is made; a null callback makes every later build fail with
     * NullPointerException at createPlayerBuilder.
     */
    public static void setPlayerBuilderCallback(RapidPlayerBuilderCallback playerBuilderCallback) {
        sPlayerBuilderCallback = playerBuilderCallback;
    }

    /**
     * Uses the builder defaults: playerType 0, start stream on, async release on and DRM info
     * caching off.
     */
    public static RapidAgentPlayer createMediaPlayer(@Nullable Context context, @NonNull RapidAgentUri rapidAgentObj) {
        return new RapidAgentPlayerBuilder(context, rapidAgentObj).build();
    }

    public static RapidAgentPlayer createMediaPlayer(@Nullable Context context, @NonNull RapidAgentSource rapidAgentObj) {
        return new RapidAgentPlayerBuilder(context, rapidAgentObj).build();
    }

    /**
     * Collects options and builds one player. Setters return the builder so calls can be chained
     * before build().
     */
    public static class RapidAgentPlayerBuilder {

        private final Context context;
        /**
         * Typed as Object because it holds either a RapidAgentUri or a RapidAgentSource; build()
         * picks the matching overload with instanceof.
         */
        private final Object rapidAgentObj;

        /**
         * 0 is the only value for which rebuild can be enabled, and getPlayerName reports it as
         * "unknown".
         */
        private int playerType = 0;
        private boolean enableStartStream = true;
        private boolean enableReleaseAsync = true;
        private boolean enableCacheDrmInfo = false;

        public RapidAgentPlayerBuilder(@Nullable Context context,
                                       @NonNull RapidAgentUri rapidAgentObj) {
            this.context = context;
            // The URI is stored as its copySelf() result, so building works on the returned copy,
            // while a source is kept as the same reference.
            this.rapidAgentObj = rapidAgentObj.copySelf();
        }

        public RapidAgentPlayerBuilder(@Nullable Context context,
                                       @NonNull RapidAgentSource rapidAgentObj) {
            this.context = context;
            this.rapidAgentObj = rapidAgentObj;
        }

        public RapidAgentPlayerBuilder setPlayerType(int playerType) {
            this.playerType = playerType;
            return this;
        }

        public RapidAgentPlayerBuilder setEnableStartStream(boolean enableStartStream) {
            this.enableStartStream = enableStartStream;
            return this;
        }

        public RapidAgentPlayerBuilder setEnableReleaseAsync(boolean enableReleaseAsync) {
            this.enableReleaseAsync = enableReleaseAsync;
            return this;
        }

        public RapidAgentPlayerBuilder setEnableCacheDrmInfo(boolean enableCacheDrmInfo) {
            this.enableCacheDrmInfo = enableCacheDrmInfo;
            return this;
        }

        public RapidAgentPlayer build() {
            Log.i(TAG, "createMediaPlayer from " + this);

            RapidAgentPlayer rapidAgentPlayer;
            // Since the constructors take only these two types, only a null source reaches the
            // throw.
            if (rapidAgentObj instanceof RapidAgentUri) {
                rapidAgentPlayer = build((RapidAgentUri) rapidAgentObj);
            } else if (rapidAgentObj instanceof RapidAgentSource) {
                rapidAgentPlayer = build((RapidAgentSource) rapidAgentObj);
            } else {
                throw new IllegalArgumentException("invalid rapidAgentObj:" + rapidAgentObj);
            }

            // Requires every built player to also implement IRapidMediaPlayer, or the cast throws
            // ClassCastException.
            Log.i(TAG, "createMediaPlayer finish playerType:" + rapidAgentPlayer + "--" + getPlayerName(((IRapidMediaPlayer) rapidAgentPlayer).getPlayerType()));
            return rapidAgentPlayer;
        }

        public RapidAgentPlayer build(RapidAgentUri rapidAgentObj) {
            // Tags "abr", "drm" and "mls" are each set to "1" only when their feature is on; a
            // plain stream gets an empty map.
            Map<String, String> dimensions = new HashMap<>();
            if (rapidAgentObj.isAdaptiveBitrate()) {
                dimensions.put("abr", "1");
            }
            if (rapidAgentObj.getDrmType() != RapidAgentUri.DRM_TYPE_NULL) {
                dimensions.put("drm", "1");
            }
            if (rapidAgentObj.isMicroBlock()) {
                dimensions.put("mls", "1");
            }
            // Pushed to the singleton on every build, so a config change takes effect on the next
            // player.
            PlayRecordManager.getInstance().setForceUsingIjkInterval(PlayerConfig.getForceUsingIjkInterval());
            PlayerStatisticReporter playerStatistic = new PlayerStatisticReporter();
            // The callback's result is cast to PlayerBuilder, so a callback returning any other
            // RapidPlayerBuilder fails here with ClassCastException.
            RapidPlayerBuilder playerBuilder = sPlayerBuilderCallback.createPlayerBuilder(rapidAgentObj);
            ((PlayerBuilder) playerBuilder).setDefaultPlayerType(PlayerConfig.getDefaultPlayerType());

            RapidMediaPlayer mediaPlayer;
            // With start stream on, a StandardPlayer is built and given the URI, the live timeout,
            // time shift and release settings; otherwise a SimpleMediaPlayer gets only DRM and
            // rebuild settings.
            if (enableStartStream) {
                StandardPlayer standardPlayer = new StandardPlayer(
                        context, playerType, dimensions, playerStatistic, playerBuilder);
                mediaPlayer = standardPlayer;
                standardPlayer.uri = rapidAgentObj;
                if (rapidAgentObj instanceof RapidAgentLiveUri) {
                    // startup timeout in seconds, "PST" from the agent config, 30 by default
                    Map<?, ?> configValues = AgentConfig.configValues;
                    // A "PST" of "45" gives 45 and a 45000 ms timeout; with no key, 30 gives 30000
                    // ms, and a value that doesn't parse gets 30 as its default.
                    int pst = configValues.containsKey("PST")
                            ? (int) ConfigParser.toLong(configValues.get("PST"), 30)
                            : 30;
                    standardPlayer.setStartupTimeoutMs(pst * 1000L);
                }

                if (rapidAgentObj.getDrmType() == RapidAgentUri.DRM_TYPE_WIDEVINE) {
                    // Persistent DRM is enabled only on API levels above M, that is 24 and up.
                    boolean isDrmPersistentEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                    String licenseUrl = rapidAgentObj.getDrmLicenseUrl();
                    // Headers go into a new map, so the player always gets a non-null map of its
                    // own, empty when the URI has none.
                    Map<String, String> drmHeaders = new HashMap<>();
                    if (rapidAgentObj.getDrmHeaders() != null) {
                        drmHeaders.putAll(rapidAgentObj.getDrmHeaders());
                    }
                    mediaPlayer.setDrmInfo(
                            1,
                            isDrmPersistentEnabled,
                            licenseUrl,
                            drmHeaders,
                            rapidAgentObj.getDrmMethod(),
                            rapidAgentObj.getDrmOfflineLicenseKeySetId(),
                            rapidAgentObj.getDrmOfflineLicenseInitInfo()
                    );
                }
                if (rapidAgentObj instanceof RapidAgentCatchupUri) {
                    RapidAgentCatchupUri catchupUri = (RapidAgentCatchupUri) rapidAgentObj;
                    if (catchupUri.isTimeShift()) {
                        // The EPG start is subtracted from currentTimeMillis, so it is read as
                        // epoch milliseconds; a non-numeric value throws NumberFormatException
                        // from build. For example, a start of 1000000, a current time of 1600000
                        // and a 30 s delay give a base of 600000 and an offset of 570000.
                        long epgStartTime = Long.parseLong(catchupUri.getEpgStart());
                        long systemTime = System.currentTimeMillis();
                        long adjustTime = systemTime - epgStartTime;
                        standardPlayer.timeShiftBase = adjustTime;
                        standardPlayer.timeShiftOffset = adjustTime - catchupUri.getTimeShiftDelay() * 1000L;
                    }
                }

                // Async dispatch follows the enableReleaseAsync option.
                standardPlayer.dispatchAsync = enableReleaseAsync;
                // True only when caching was asked for and the URI carries no offline license key
                // set id.
                standardPlayer.drmEnabled = rapidAgentObj.getDrmOfflineLicenseKeySetId() == null && enableCacheDrmInfo;
                // Rebuild needs both the config switch and playerType 0; any explicit player type
                // turns it off.
                boolean enableRebuild = PlayerConfig.isRebuildEnabled()
                        && playerType == 0;
                mediaPlayer.enableRebuildFeature(enableRebuild);
                mediaPlayer.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            } else {
                // This path sets no URI, startup timeout, time shift, async dispatch or DRM flag
                // on the player.
                mediaPlayer = new SimpleMediaPlayer(
                        context, playerType, dimensions, playerStatistic, playerBuilder);

                if (rapidAgentObj.getDrmType() == RapidAgentUri.DRM_TYPE_WIDEVINE) {
                    boolean isDrmPersistentEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                    String licenseUrl = rapidAgentObj.getDrmLicenseUrl();
                    Map<String, String> drmHeaders = new HashMap<>();
                    if (rapidAgentObj.getDrmHeaders() != null) {
                        drmHeaders.putAll(rapidAgentObj.getDrmHeaders());
                    }
                    mediaPlayer.setDrmInfo(
                            1,
                            isDrmPersistentEnabled,
                            licenseUrl,
                            drmHeaders,
                            rapidAgentObj.getDrmMethod(),
                            rapidAgentObj.getDrmOfflineLicenseKeySetId(),
                            rapidAgentObj.getDrmOfflineLicenseInitInfo()
                    );
                }
                boolean enableRebuild = PlayerConfig.isRebuildEnabled()
                        && playerType == 0;
                mediaPlayer.enableRebuildFeature(enableRebuild);
                mediaPlayer.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            }
            // Requires both player classes to implement RapidAgentPlayer, or the cast throws
            // ClassCastException.
            return (RapidAgentPlayer) mediaPlayer;
        }

        /**
         * Sources always get a SimpleMediaPlayer with DefaultPlayerStatistic. Start stream and
         * async release settings are ignored, and there is no micro block tag. A path that the player
         * can't open releases it and throws IllegalArgumentException.
         */
        public RapidAgentPlayer build(RapidAgentSource rapidAgentObj) {
            Map<String, String> dimensions = new HashMap<>();
            if (rapidAgentObj.isAdaptiveBitrate()) {
                dimensions.put("abr", "1");
            }
            if (rapidAgentObj.getDrmType() != RapidAgentSource.DRM_TYPE_NULL) {
                dimensions.put("drm", "1");
            }
            PlayRecordManager.getInstance().setForceUsingIjkInterval(PlayerConfig.getForceUsingIjkInterval());
            DefaultPlayerStatistic playerStatistic = new DefaultPlayerStatistic();
            // The callback's source overload is used here, and its result goes straight into a
            // PlayerBuilder variable without a cast.
            PlayerBuilder playerBuilder = sPlayerBuilderCallback.createPlayerBuilder(rapidAgentObj);
            playerBuilder.setDefaultPlayerType(PlayerConfig.getDefaultPlayerType());

            SimpleMediaPlayer mediaPlayer = new SimpleMediaPlayer(
                    context,
                    playerType,
                    dimensions,
                    playerStatistic,
                    playerBuilder
            );
            if (rapidAgentObj.getDrmType() == RapidAgentSource.DRM_TYPE_WIDEVINE) {
                boolean isDrmPersistentEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                String licenseUrl = rapidAgentObj.getDrmLicenseUrl();
                Map<String, String> drmHeaders = new HashMap<>();
                if (rapidAgentObj.getDrmHeaders() != null) {
                    drmHeaders.putAll(rapidAgentObj.getDrmHeaders());
                }
                mediaPlayer.setDrmInfo(
                        1,
                        isDrmPersistentEnabled,
                        licenseUrl,
                        drmHeaders,
                        rapidAgentObj.getDrmMethod(),
                        rapidAgentObj.getDrmOfflineLicenseKeySetId(),
                        rapidAgentObj.getDrmOfflineLicenseInitInfo()
                );
            }
            try {
                // Unlike the URI path, the data source is set at build time, so a bad path fails
                // the build.
                mediaPlayer.setDataSource(rapidAgentObj.getPath());
            } catch (IOException e) {
                // The player is released before the exception so a failed build leaves no open
                // player behind.
                mediaPlayer.release();
                throw new IllegalArgumentException("invalid path:" + rapidAgentObj.getPath(), e);
            }

            boolean enableRebuild = PlayerConfig.isRebuildEnabled()
                    && playerType == 0;
            mediaPlayer.enableRebuildFeature(enableRebuild);
            // Rebuild settings are applied only after the data source has been set.
            mediaPlayer.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            return mediaPlayer;
        }

        @NonNull
        @Override
        public String toString() {
            return "RapidAgentPlayerBuilder{" +
                    "context=" + context +
                    ", rapidAgentObj=" + rapidAgentObj +
                    ", playerType=" + playerType +
                    ", enableStartStream=" + enableStartStream +
                    ", enableReleaseAsync=" + enableReleaseAsync +
                    ", enableCacheDrmInfo=" + enableCacheDrmInfo +
                    '}';
        }
    }

    /**
     * Maps 1, 2 and 3 to player names and 0 to "unknown"; any other value is labeled with its
     * number, so 5 gives "invalid5".
     */
    public static String getPlayerName(int playerType) {
        switch (playerType) {
            case 1:
                return "IjkMediaPlayer";
            case 2:
                return "ExoMediaPlayer";
            case 3:
                return "AndroidMediaPlayer";
            case 0:
                return "unknown";
            default:
                return "invalid" + playerType;
        }
    }

}
