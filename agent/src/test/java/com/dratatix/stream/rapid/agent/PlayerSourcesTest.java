/*
 * Creates players through the SDK's player factory for four kinds of source: a catch-up stream
 * with an offset, a VOD stream, a plain file path, and an ExoPlayer built directly. Each test that
 * needs the gateway starts a local gateway, runs init and creates the player. It then waits on the
 * prepared callback before reading duration, position or data source. Listener lambdas run off the
 * test thread and write into the seen list and the channel field, which the test thread polls or
 * reads, hence a CopyOnWriteArrayList and a volatile field.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.player.RapidExoMediaPlayer;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilderImpl;
import com.dratatix.stream.rapid.agent.standard.RapidBandwidthMeter;
import com.dratatix.stream.rapid.agent.standard.SimpleMediaPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.stream.prt.utils.JniApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GatewayServer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerSourcesTest {
    /**
     * Holds callback markers such as "prepared" for the await helpers to poll. JUnit 4 makes a new
     * instance for each test method, so it starts empty in every test.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Set by the call state listener to the channel id the engine chose, then read after prepared
     * to check the data source path.
     */
    private volatile int channel;

    @Test
    public void timeShiftPlayersFollowTheirBaseAndOffsetAndSeekThroughTheEngine() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            Application app = AgentFixture.appWithPermissions();
            AgentFixture.initOk(app, gateway);
            // The program starts one hour back, so its 3600 seconds end about now. With offset 30,
            // playback should start 30 s behind that end.
            long epgStart = System.currentTimeMillis() - 3_600_000;
            RapidAgentPlayer player = RapidAgentPlayerSDK.createMediaPlayer(app,
                    new RapidAgentCatchupUri("show", String.valueOf(epgStart), "3600", 30));
            player.setOnPreparedListener(mp -> seen.add("prepared"));
            player.setOnCallStateChangedListener((status, ch, uri) -> channel = ch);
            player.prepareAsync();
            AgentFixture.await("prepared", () -> seen.contains("prepared"), 5000);
            // The data source path must carry the same channel id the call state listener
            // reported.
            assertTrue(player.getDataSource().endsWith("/" + channel + "/master.m3u8"));

            long duration = player.getDuration();
            // 3600 s is 3,600,000 ms. The 5 s tolerance allows for wall-clock time passing between
            // epgStart and this query.
            assertTrue(String.valueOf(duration), Math.abs(duration - 3_600_000) < 5000);
            // Offset 30 puts the position about 30,000 ms before the end, e.g. 3,570,000 for a
            // duration of 3,600,000.
            assertTrue(Math.abs(player.getCurrentPosition() - (duration - 30_000)) < 5000);
            // The seek goes through the engine. Afterwards the channel's tsdelay param must read
            // "90" and the position must be within 1 s of the target.
            player.seekTo(duration - 60_000);
            assertEquals("90", JniApiImpl.getInstance().getChannelParams(channel).get("tsdelay"));
            assertTrue(Math.abs(player.getCurrentPosition() - (duration - 60_000)) < 1000);
            player.release();
        }
    }

    @Test
    public void aVodPlayerAnswersItsSourcesDuration() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            Application app = AgentFixture.appWithPermissions();
            AgentFixture.initOk(app, gateway);
            // This is the engine's local port, used to build the same URL the engine hands the
            // player, so that Robolectric's extractor shadow serves the track under that key.
            int port = JniApiImpl.getInstance().setAndGetPort(0);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
            // KEY_DURATION is in microseconds: 5,700,000,000 µs is 5,700,000 ms, the value
            // getDuration must return.
            format.setLong(MediaFormat.KEY_DURATION, 5_700_000_000L);
            RapidAgentPlayer player = RapidAgentPlayerSDK.createMediaPlayer(app, RapidAgentVodUri.createMptUri("movie", "route1"));
            player.setOnPreparedListener(mp -> seen.add("prepared"));
            // The engine's source for the channel serves one video track.
            player.setOnCallStateChangedListener((status, ch, uri) -> ShadowMediaExtractor.addTrack(
                    DataSource.toDataSource("http://127.0.0.1:" + port + "/" + ch + "/master.mp4"), format, new byte[16]));
            // The call state listener is the first point where the channel id, and so the source
            // URL, is known. The track must be registered there before the extractor reads it.
            player.prepareAsync();
            AgentFixture.await("prepared", () -> seen.contains("prepared"), 5000);
            assertTrue(player.getDataSource().endsWith("/master.mp4"));
            assertEquals(5_700_000, player.getDuration());
            player.release();
        }
    }

    @Test
    public void sourcesGetASimplePlayerWithTheOpenBuildersOptions() throws Exception {
        // A plain path rather than a gateway URI needs no init or gateway, and the factory returns
        // a SimpleMediaPlayer for it.
        RapidAgentPlayer player = RapidAgentPlayerSDK.createMediaPlayer(AgentFixture.appWithPermissions(),
                new RapidAgentSource("/sdcard/movie.mp4"));
        assertTrue(player instanceof SimpleMediaPlayer);
        assertEquals("/sdcard/movie.mp4", player.getDataSource());
        // The inner ijkplayer instance exposes the options the builder set; they read back as Long
        // values.
        IjkMediaPlayer ijk = (IjkMediaPlayer) player.getInternalPlayer();
        assertEquals(0L, ijk.getOption(4, "live-quick-start"));
        assertEquals(10L, ijk.getOption(1, "mls-fragment-interval"));
        assertEquals(0L, ijk.getOption(4, "is-abr-source"));

        player.setOnPreparedListener(mp -> seen.add("prepared"));
        player.prepareAsync();
        AgentFixture.await("prepared", () -> seen.contains("prepared"), 3000);
        player.start();
        assertTrue(player.isPlaying());
        player.release();
    }

    @Test
    public void theExoPlayerUsesItsOwnBandwidthMeter() throws Exception {
        Application app = AgentFixture.appWithPermissions();
        // The builder is made directly so its segment listener can be compared with the meter
        // inside the player it creates.
        RapidPlayerBuilderImpl builder = new RapidPlayerBuilderImpl(RapidAgentVodUri.createRpdUri("movie", "route"));
        IMediaPlayer player = builder.createExoMediaPlayer(app);
        assertTrue(player instanceof RapidExoMediaPlayer);
        RapidExoMediaPlayer exo = (RapidExoMediaPlayer) player;
        // This is an identity check: the object that receives segment download reports is the same
        // meter the player owns.
        assertTrue(builder.getSegmentDownloadedListener() == exo.getBandwidthMeter());

        exo.setDataSource("http://127.0.0.1:9/movie/master.m3u8");
        List<Long> estimates = new CopyOnWriteArrayList<>();
        // ExoPlayer must be accessed on its application looper, so the analytics listener is added
        // through a Handler bound to that looper.
        new Handler(exo.getInnerPlayer().getApplicationLooper()).post(() -> exo.getInnerPlayer().addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onBandwidthEstimate(@NonNull EventTime eventTime, int loadTimeMs, long bytes, long bitrateEstimate) {
                estimates.add(bitrateEstimate);
            }
        }));
        RapidBandwidthMeter meter = exo.getBandwidthMeter();
        // 500,000 bytes in 100 ms is 4,000,000 bits in 0.1 s, or 40,000,000 bit/s, the first
        // estimate the analytics listener must see.
        meter.onSegmentDownloaded("{\"trackType\":2,\"len\":500000,\"useMs\":100}");
        AgentFixture.await("the ExoPlayer's bandwidth estimate", () -> !estimates.isEmpty(), 3000);
        assertEquals(Long.valueOf(40_000_000L), estimates.get(0));
        // The meter's own estimate is checked within a tolerance of 1. It is not the single-sample
        // value of 40,000,000.
        assertEquals(51_428_571L, meter.getBitrateEstimate(), 1);
        exo.release();
    }
}
