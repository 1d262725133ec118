/*
 * Drives RapidMediaPlayer on Robolectric's main looper. Idling the looper runs posted callbacks
 * and lets the startup timeout fire at a chosen moment. The tests cover a default play on ijk, a
 * timeout that reports an error unless play starts, and an Exo play of the real TS file that
 * stores a success record. The Exo test also sleeps in real time, because its decoding runs on
 * other threads.
 */
package com.dratatix.stream.rapid.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RapidMediaPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preparesStartsAndReleasesThroughTheChosenPlayer() throws Exception {
        MediaFixtures.addVideoSource(1);
        // With no type given and no failing ijk record, the test expects ijk, type 1.
        RapidMediaPlayer player = new RapidMediaPlayer(context);
        List<String> events = new ArrayList<>();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnVideoSizeChangedListener((mp, w, h, n, d) -> events.add(w + "x" + h));

        player.setDataSource(MediaFixtures.PATH);
        player.prepareAsync();
        // Runs the pending main-looper tasks so the size and prepared callbacks fire before start.
        shadowOf(Looper.getMainLooper()).idle();
        player.start();

        assertEquals(1, player.getPlayerType());
        assertTrue(player.getInternalPlayer() instanceof IjkMediaPlayer);
        // The size event comes before prepared, and 1280x720 is the fixture's track size.
        assertEquals(List.of("1280x720", "prepared"), events);
        assertEquals(MediaFixtures.PATH, player.getDataSource());
        // The 10 000 ms registered for PATH in the MediaPlayer shadow.
        assertEquals(10_000, player.getDuration());
        assertTrue(player.isPlaying());
        player.release();
        // After release, isPlaying reports false.
        assertTrue(!player.isPlaying());
    }

    @Test
    public void noStartWithinTheStartupTimeoutIsReportedAsError() throws Exception {
        RapidMediaPlayer player = new RapidMediaPlayer(context, 1, new HashMap<>());
        List<String> errors = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> errors.add(what + "," + extra));
        // A 500 ms limit. This player is never started, so nothing cancels it.
        player.setStartupTimeoutMs(500);
        player.setDataSource(MediaFixtures.PATH);
        player.prepareAsync();

        // At 400 ms the limit has not passed. After 200 ms more, at 600 ms in all, exactly one
        // error (-12001, 981) has arrived.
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
        // Starting as soon as prepared lets play begin well inside the 500 ms, so 2 s of looper
        // time brings no timeout error.
        player.setOnPreparedListener(mp -> player.start());
        player.prepareAsync();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), errors);
    }

    @Test
    public void anExoPlayThatRendersStoresItsPlayRecord() throws Exception {
        // The hardware decoder is registered before preload, so a rank query can find it.
        MediaFixtures.addAvcDecoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        RapidMediaPlayer.preload(context, 0, 0);
        RapidMediaPlayer player = new RapidMediaPlayer(context, 2, new HashMap<>());
        // A thread-safe list, because the loop below reads it while callbacks may add to it from
        // other threads.
        List<String> events = new CopyOnWriteArrayList<>();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnInfoListener((mp, what, extra, info) -> events.add("info " + what));
        // Gives the video an output surface to render to.
        player.setSurface(new Surface(new SurfaceTexture(1)));
        // TS_FILE is the real 1 s, 160x120 H.264 file, opened from disk by its absolute path.
        player.setDataSource(new File(MediaFixtures.TS_FILE).getAbsolutePath());
        player.prepareAsync();
        // At most 250 rounds, each with 20 ms of real sleep and 20 ms of looper time, about 5 s in
        // all. The loop stops once both prepared and info 3 have arrived.
        for (int i = 0; i < 250 && !(events.contains("prepared") && events.contains("info 3")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        player.start();

        assertTrue(events.toString(), events.contains("info 3"));
        // The file's duration in milliseconds, as the player reports it.
        assertEquals(900, player.getDuration());
        List<PlayRecordManager.Record> records = PlayRecordManager.getInstance().getAllRecord(2);
        assertEquals(1, records.size());
        assertEquals("h264", records.get(0).mime);
        assertEquals(100, records.get(0).profile);
        assertEquals(31, records.get(0).level);
        assertEquals(160, records.get(0).width);
        // A single success, stored for type 2 only after play actually started.
        assertEquals(1, records.get(0).successCount);
        player.release();
    }
}
