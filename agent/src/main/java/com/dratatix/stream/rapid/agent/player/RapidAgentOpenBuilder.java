/*
 * Builds an IjkMediaPlayer for open sources rather than agent URIs. It sets the player log level,
 * copies the four PlayerConfig option maps into the player by category, then sets fixed live and
 * fragment options. Last come the adaptive-bitrate flags, taken from the source when the builder
 * was constructed. Because the fixed options and flags are set after the configured maps, they are
 * the last values given for those names.
 */
package com.dratatix.stream.rapid.agent.player;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.RapidAgentSource;
import com.dratatix.stream.rapid.agent.standard.PlayerConfig;
import com.dratatix.stream.rapid.player.DefaultPlayerBuilder;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RapidAgentOpenBuilder extends DefaultPlayerBuilder {
    private final boolean isAdaptiveBitrate;

    /**
     * Only the adaptive-bitrate flag is read from the source, so the builder keeps no reference to
     * the source itself.
     */
    public RapidAgentOpenBuilder(@NonNull RapidAgentSource source) {
        this.isAdaptiveBitrate = source.isAdaptiveBitrate();
    }

    @Override
    public IMediaPlayer createIjkMediaPlayer() {
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        int logLevel = PlayerConfig.getLogLevel();
        // Levels 2 through 8 pass through unchanged; any other value, such as 0 or 9, is replaced
        // by 4.
        if (logLevel >= 2 && logLevel <= 8) {
            RapidMediaPlayer.setLogLevel(logLevel);
        } else {
            RapidMediaPlayer.setLogLevel(4);
        }

        // Keys 1 to 4 are the ijk option categories format, codec, sws and player, in the order of
        // the maps placed under them.
        HashMap<Integer, Map<String, Object>> optionMap = new HashMap<>();
        optionMap.put(1, PlayerConfig.formatConfig);
        optionMap.put(2, PlayerConfig.codecConfig);
        optionMap.put(3, PlayerConfig.swsConfig);
        optionMap.put(4, PlayerConfig.ijkConfig);

        for (Map.Entry<Integer, Map<String, Object>> entry : optionMap.entrySet()) {
            int category = entry.getKey();
            // Only String, Long and Integer values reach the player; a value of any other type,
            // such as a Boolean or Double, is skipped without notice.
            for (Map.Entry<String, Object> optionEntry : entry.getValue().entrySet()) {
                String name = optionEntry.getKey();
                Object value = optionEntry.getValue();
                if (value instanceof String) {
                    ijkMediaPlayer.setOption(category, name, (String) value);
                } else if (value instanceof Long) {
                    ijkMediaPlayer.setOption(category, name, (Long) value);
                } else if (value instanceof Integer) {
                    ijkMediaPlayer.setOption(category, name, (Integer) value);
                }
            }
        }

        ijkMediaPlayer.setOption(4, "live-quick-start", 0);
        ijkMediaPlayer.setOption(1, "mls_read_timeout", 0);
        ijkMediaPlayer.setOption(1, "mls-fragment-interval", 10);
        ijkMediaPlayer.setOption(1, "mls-video-prior-frame", 10);


        // Both flags are always written, so the player gets an explicit 0 or 1 and never falls
        // back to a configured value for these two names.
        if (isAdaptiveBitrate) {
            ijkMediaPlayer.setOption(4, "is-abr-source", 1);
            ijkMediaPlayer.setOption(1, "first_variant_only", 1);
        } else {
            ijkMediaPlayer.setOption(4, "is-abr-source", 0);
            ijkMediaPlayer.setOption(1, "first_variant_only", 0);
        }
        return ijkMediaPlayer;
    }
}
