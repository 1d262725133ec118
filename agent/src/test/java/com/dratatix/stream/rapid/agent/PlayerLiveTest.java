/*
 * Checks live players built through RapidAgentPlayerSDK. A start before init fails at once. After
 * init, an ijk StandardPlayer and an Exo player each play an engine live source. Engine errors and
 * a startup timeout reach the app as error callbacks. The prepared helper wires the listeners into
 * seen, states and channel, then waits for the prepared entry. Each section clears states first,
 * so only its own player's states are checked.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.player.RapidExoMediaPlayer;
import com.dratatix.stream.rapid.agent.standard.StandardPlayer;
import com.dratatix.stream.rapid.agent.util.DeviceIds;
import com.stream.prt.utils.JniApiImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerLiveTest {
    /**
     * Prepared and error events as text, for example "error -20002,2304" for what -20002 and extra
     * 2304.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Call status names in the order the call-state listener received them.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Channel id from the latest call-state change; it is written from listener threads, hence
     * volatile.
     */
    private volatile int channel;

    /**
     * Builds a default player for a live stream whose id is also its name, then prepares it.
     */
    private RapidAgentPlayer preparedPlayer(Application app, String streamId) throws Exception {
        return prepared(RapidAgentPlayerSDK.createMediaPlayer(app, new RapidAgentLiveUri(streamId, streamId)), streamId);
    }

    private RapidAgentPlayer prepared(RapidAgentPlayer player, String streamId) throws Exception {
        player.setOnPreparedListener(mp -> seen.add("prepared " + streamId));
        player.setOnErrorListener((mp, what, extra) -> seen.add("error " + what + "," + extra));
        player.setOnCallStateChangedListener((status, ch, uri) -> {
            states.add(status.name());
            channel = ch;
        });
        player.prepareAsync();
        // Waits up to 5000 ms for an entry naming this stream, so entries from earlier players
        // don't satisfy it.
        AgentFixture.await("prepared " + streamId, () -> seen.contains("prepared " + streamId), 5000);
        return player;
    }

    @Test
    public void aLivePlayerPlaysTheStreamAndReportsItsErrors() throws Exception {
        // PST is set to 2 here; the last section relies on it as the startup timeout.
        java.nio.file.Path config = AgentFixture.configWith(c -> c.getJSONObject("sdkCfg").put("PST", 2));
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            Application app = AgentFixture.appWithPermissions();
            // Before init the stream can't start, and the app hears of it.
            RapidAgentPlayer early = RapidAgentPlayerSDK.createMediaPlayer(app, new RapidAgentLiveUri("ch0", "ch0"));
            early.setOnErrorListener((mp, what, extra) -> seen.add("error " + what + "," + extra));
            early.prepareAsync();
            // Checked with no wait, so the failure is reported during prepareAsync itself.
            assertEquals(List.of("error -20002,2304"), seen);
            AgentFixture.initOk(app, gateway);
            // The player part was initialised by the work thread.
            assertTrue(DeviceIds.prefs.contains("h264_mediacodec_rank"));
            assertEquals("10000_standin", RapidAgentPlayerSDK.playerVersionName());
            assertEquals(10000, RapidAgentPlayerSDK.playerVersionCode());

            RapidAgentPlayer player = preparedPlayer(app, "ch1");
            assertTrue(player instanceof StandardPlayer);
            int port = JniApiImpl.getInstance().setAndGetPort(0);
            // The data source is the engine's local URL for the channel the call-state listener
            // reported, on the port from setAndGetPort(0).
            assertEquals("http://127.0.0.1:" + port + "/" + channel + "/ch1-1_0.ts", player.getDataSource());
            Thread.sleep(5);
            player.start();
            // The gateway's metric batches are polled until one holds a "virend" field, which
            // stands here for the startup report.
            AgentFixture.await("rapid_agent_startup",
                    () -> gateway.metricBatches.stream().anyMatch(b -> b.contains("\"virend\"")), 5000);
            assertTrue(player.isPlaying());
            player.release();
            // release takes the call from READY to RELEASED.
            assertEquals(List.of("IDLE", "CALLING", "CONNECTED", "READY", "RELEASED"), states);

            // The Exo player plays the engine's live source, called from the SDK's threads.
            HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            byte[] ts = Files.readAllBytes(Paths.get("../player/src/test/resources/movie.ts"));
            media.createContext("/", exchange -> {
                // Declares the exact length, then writes the whole file and closes the exchange,
                // for each request.
                exchange.sendResponseHeaders(200, ts.length);
                exchange.getResponseBody().write(ts);
                exchange.close();
            });
            media.start();
            try {
                states.clear();
                RapidAgentPlayer exo = prepared(new RapidAgentPlayerSDK.RapidAgentPlayerBuilder(app,
                        new RapidAgentLiveUri("ch4", "ch4")).setPlayerType(2).build(), "ch4");
                assertTrue(exo.getInternalPlayer() instanceof RapidExoMediaPlayer);
                exo.start();
                AgentFixture.await("the Exo player playing", exo::isPlaying, 3000);
                exo.release();
                // RELEASED may arrive after release returns, so it is polled.
                AgentFixture.await("the Exo player released", () -> states.contains("RELEASED"), 3000);
            } finally {
                // Frees the port even when an assertion above fails.
                media.stop(0);
            }

            // A stream error stops the stream and reaches the app; ijk players still prepare.
            states.clear();
            preparedPlayer(app, "ch2");
            // Event 4097 is posted on the ch2 channel; the player is expected to report it as
            // error -20002 with 4097 as extra, and to release the call.
            JniApiImpl.getInstance().postEvent(channel, 4097, "", "no signal");
            AgentFixture.await("the stream error", () -> seen.contains("error -20002,4097"), 3000);
            assertTrue(states.toString(), states.contains("RELEASED"));

            // PST seconds without a start is a startup timeout.
            preparedPlayer(app, "ch3");
            // ch3 is prepared but never started; with PST 2 the error -12001,981 is expected, and
            // the 4000 ms wait leaves margin beyond the 2 seconds.
            AgentFixture.await("the startup timeout", () -> seen.contains("error -12001,981"), 4000);
        }
    }
}
