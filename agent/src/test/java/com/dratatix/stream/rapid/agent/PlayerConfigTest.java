/*
 * Checks that settings under playerCfg.ijk_common reach PlayerConfig after init, and that the
 * configured default player type is used by a player built afterwards.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.standard.PlayerConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {

    @Test
    public void playerSettingsComeFromPlayerCfg() throws Exception {
        // rebuild_events holds comma-separated entries of three colon-separated integers; the
        // entry "bad" does not fit that form.
        java.nio.file.Path config = AgentFixture.configWith(c -> c.getJSONObject("playerCfg").put("ijk_common", new JSONObject()
                .put("log_level", 6).put("player_type", 3).put("force_ijk_interval", 2).put("rebuild", 0)
                .put("rebuild_events", "-10000:-5:3,bad")));
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
            assertEquals(6, PlayerConfig.getLogLevel());
            assertEquals(2, PlayerConfig.getForceUsingIjkInterval());
            assertEquals(false, PlayerConfig.isRebuildEnabled());
            // Only the valid entry survives: "-10000:-5:3" becomes the pair (-10000, -5) mapped to
            // 3, and "bad" is dropped.
            assertEquals(Map.of(new Pair<>(-10000, -5), 3), PlayerConfig.getCustomRebuildEvent());

            // The default player type reaches the players that are built.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/movie.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
            RapidAgentPlayer player = RapidAgentPlayerSDK.createMediaPlayer(AgentFixture.appWithPermissions(),
                    new RapidAgentSource("/sdcard/movie.mp4"));
            // 3 is the player_type set in the config above.
            assertEquals(3, player.getPlayerType());
        }
    }
}
