/*
 * Checks micro-block live players in several steps. The level is validated when set, and ijk
 * options come from config and from micro-block defaults. Bandwidth and jitter-buffer values
 * learnt while playing are saved to preferences and passed to the next stream. A stream whose
 * micro-block is unavailable restarts as a plain http stream, or reports an error when it can't
 * restart. The helper builds a level 1 adaptive-bitrate player and waits until it is prepared on
 * an mls URL.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.standard.BandwidthSampleListener;
import com.dratatix.stream.rapid.agent.standard.StandardPlayer;
import com.dratatix.stream.rapid.agent.util.DeviceIds;
import com.stream.prt.utils.JniApiImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GatewayServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerMicroBlockTest {
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Channel of the latest call-state change; a restart replaces it, which lets the test tell the
     * restarted stream apart.
     */
    private volatile int channel;

    private RapidAgentPlayer preparedMicroBlockPlayer(Application app, String streamId) throws Exception {
        RapidAgentLiveUri uri = new RapidAgentLiveUri(streamId, streamId);
        // Level 1 is matched later by the ty 1 jbuf_cfg entry and the mb_ideal_packet_1
        // preference.
        uri.setMicroBlock(true, 1);
        uri.setAdaptiveBitrate(true);
        RapidAgentPlayer player = RapidAgentPlayerSDK.createMediaPlayer(app, uri);
        player.setOnPreparedListener(mp -> seen.add("prepared " + mp.getDataSource()));
        player.setOnInfoListener((mp, what, extra, info) -> seen.add("info " + what));
        player.setOnErrorListener((mp, what, extra) -> seen.add("error " + what + "," + extra));
        player.setOnCallStateChangedListener((status, ch, u) -> channel = ch);
        player.prepareAsync();
        // Waits for a prepared entry whose data source is this stream's mls URL, so a later http
        // restart doesn't count.
        AgentFixture.await("prepared", () -> seen.stream().anyMatch(s -> s.startsWith("prepared mls://micro.segment.live.streaming/" + streamId)), 5000);
        return player;
    }

    @Test
    public void aMicroBlockLevelIsCheckedAsItIsSet() {
        RapidAgentLiveUri uri = new RapidAgentLiveUri("mb0", "mb0");
        // Level 0 is refused on the spot with IllegalArgumentException, before any stream exists.
        assertThrows(IllegalArgumentException.class, () -> uri.setMicroBlock(true, 0));
        uri.setMicroBlock(true, 2);
        assertEquals(2, uri.getMicroBlockLevel());
    }

    @Test
    public void microBlockPlayersTakeTheirOptionsKeepWhatTheyLearntAndRestartWithoutMicroBlock() throws Exception {
        java.nio.file.Path config = AgentFixture.configWith(c -> {
            JSONObject playerCfg = c.getJSONObject("playerCfg");
            // Two jbuf_cfg entries keyed by ty; a level 1 player is expected to take a=150 from
            // the ty 1 entry.
            playerCfg.getJSONObject("ijk_common").put("jbuf_cfg", "[{\"ty\":1,\"a\":150},{\"ty\":2,\"a\":170}]");
            // live-quick-start is 0 in config, yet the micro-block player below is expected to
            // have 1.
            playerCfg.getJSONObject("ijk_player").put("live-quick-start", 0);
        });
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            Application app = AgentFixture.appWithPermissions();
            AgentFixture.initOk(app, gateway);

            RapidAgentPlayer first = preparedMicroBlockPlayer(app, "mb1");
            IjkMediaPlayer ijk = (IjkMediaPlayer) first.getInternalPlayer();
            // Category 4 holds ijk player options and category 1 holds format options; 150 is the
            // a of the ty 1 entry.
            assertEquals(150L, ijk.getOption(4, "jitter-buffer-cost-percent"));
            assertEquals(1L, ijk.getOption(4, "live-quick-start"));
            assertEquals(1L, ijk.getOption(4, "framedrop"));
            assertEquals(30L, ijk.getOption(4, "check-jitter-buffer"));
            assertEquals(1800L, ijk.getOption(1, "mls-fragment-interval"));
            assertEquals(1L, ijk.getOption(4, "is-abr-source"));

            // Downloaded segments move the estimate of the builder's meter, which the playing
            // player reads; the player keeps the estimate last read.
            first.start();
            StandardPlayer standard = (StandardPlayer) first;
            BandwidthSampleListener meter = standard.playerBuilder.getSegmentDownloadedListener();
            // A segment event of 500000 bytes in 100 ms is 40,000,000 bit/s raw, and the meter is
            // expected to settle at 36,000,000.
            JniApiImpl.getInstance().postEvent(channel, 8200, "{\"trackType\":1,\"len\":500000,\"useMs\":100,\"blockId\":1}", "");
            AgentFixture.await("the learnt estimate", () -> meter.getLastBitrate() == 36_000_000L, 5000);
            JniApiImpl.getInstance().postEvent(channel, 8200, "{\"trackType\":1,\"len\":500000,\"useMs\":100,\"blockId\":2}", "");
            // The second segment makes the playing player read the meter, so its bandwidth field
            // takes the same estimate.
            AgentFixture.await("the second segment", () -> standard.bandwidth == 36_000_000L, 3000);
            // Info 905 with ideal 75 is the value stored under mb_ideal_packet_1 when the player
            // is released.
            ijk.postInfo(905, 0, "{\"ideal\":75}");
            AgentFixture.await("the jitter buffer info", () -> seen.contains("info 905"), 3000);
            first.release();
            // Both learnt values are in preferences once the player is released.
            assertEquals(75, DeviceIds.prefs.getInt("mb_ideal_packet_1", 0));
            assertEquals(36_000_000L, DeviceIds.prefs.getLong("mb_bandwidth", 0));

            // The next live start gets what was learnt.
            RapidAgentPlayer second = preparedMicroBlockPlayer(app, "mb2");
            // The new channel's parameters carry the saved bandwidth as mbbw.
            assertEquals("2", JniApiImpl.getInstance().getChannelParams(channel).get("fdbo"));
            assertEquals("36000000", JniApiImpl.getInstance().getChannelParams(channel).get("mbbw"));

            // Micro-block not available: the stream restarts without it.
            int microChannel = channel;
            // Event 8452 on the micro-block channel makes the player restart the stream without
            // micro-block.
            JniApiImpl.getInstance().postEvent(microChannel, 8452, "", "");
            AgentFixture.await("the restarted stream", () -> second.getDataSource().startsWith("http://"), 5000);
            // The restart uses a new channel, one without the lld parameter that micro-block
            // streams get.
            assertTrue(channel != microChannel);
            assertFalse(JniApiImpl.getInstance().getChannelParams(channel).containsKey("lld"));
            // The first player's jbuf_cfg entry stayed with it.
            assertEquals(null, ((IjkMediaPlayer) second.getInternalPlayer()).getOption(4, "jitter-buffer-cost-percent"));

            // A restart that can't start the stream reaches the app.
            RapidAgentSDK.uninit();
            // After uninit the SDK can't start a stream, so this restart fails with error
            // -20002,2304, as a start before init does in PlayerLiveTest.
            JniApiImpl.getInstance().postEvent(channel, 8452, "", "");
            AgentFixture.await("the failed restart", () -> seen.contains("error -20002,2304"), 5000);
            second.release();
        }
    }
}
