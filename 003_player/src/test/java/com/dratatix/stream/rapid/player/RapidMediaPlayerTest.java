package com.dratatix.stream.rapid.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RapidMediaPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preparesStartsAndReleasesThroughTheChosenPlayer() throws Exception {
        MediaFixtures.addVideoSource(1);
        RapidMediaPlayer player = new RapidMediaPlayer(context);
        List<String> events = new ArrayList<>();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnVideoSizeChangedListener((mp, w, h, n, d) -> events.add(w + "x" + h));

        player.setDataSource(MediaFixtures.PATH);
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        player.start();

        assertEquals(1, player.getPlayerType());
        assertTrue(player.getInternalPlayer() instanceof IjkMediaPlayer);
        assertEquals(List.of("1280x720", "prepared"), events);
        assertEquals(MediaFixtures.PATH, player.getDataSource());
        assertTrue(player.isPlaying());
        player.release();
        assertTrue(!player.isPlaying());
    }

    @Test
    public void noStartWithinTheStartupTimeoutIsReportedAsError() throws Exception {
        RapidMediaPlayer player = new RapidMediaPlayer(context, 1, new HashMap<>());
        List<String> errors = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> errors.add(what + "," + extra));
        player.setStartupTimeoutMs(500);
        player.setDataSource(MediaFixtures.PATH);
        player.prepareAsync();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(), errors);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("-12001,981"), errors);
    }

    @Test
    public void renderingStartCancelsTheStartupTimeout() throws Exception {
        RapidMediaPlayer player = new RapidMediaPlayer(context, 1, new HashMap<>());
        List<String> errors = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> errors.add(what + "," + extra));
        player.setStartupTimeoutMs(500);
        player.setDataSource(MediaFixtures.PATH);
        player.setOnPreparedListener(mp -> player.start());
        player.prepareAsync();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), errors);
    }
}
