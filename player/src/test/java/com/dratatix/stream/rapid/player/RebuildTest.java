/*
 * Covers error (1, 999) from ijk in two cases. In the first, during play, the test expects a
 * rebuild onto the Android engine, type 3, with the same data source. Play carries on, the app
 * gets no error and sees prepared only once, and an ijk failure record is stored for the fixture's
 * format. In the second, a stream marked MLS stays on ijk, and the same error goes straight to the
 * app.
 */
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
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RebuildTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void error999RebuildsToTheAndroidPlayerAndRecordsTheFailure() throws Exception {
        RapidMediaPlayer.preload(context, 0, 0);
        MediaFixtures.addVideoSource(1);
        RapidMediaPlayer player = new RapidMediaPlayer(context);
        List<String> errors = new ArrayList<>();
        List<String> prepared = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> errors.add(what + "," + extra));
        player.setOnPreparedListener(mp -> prepared.add("prepared"));
        player.setDataSource(MediaFixtures.PATH);
        player.prepareAsync();
        // Prepare completes before start, so the error below arrives during play.
        shadowOf(Looper.getMainLooper()).idle();
        player.start();
        shadowOf(Looper.getMainLooper()).idle();

        ((IjkMediaPlayer) player.getInternalPlayer()).postError(1, 999);
        // One second of looper time for the rebuild, its prepare and its restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(3, player.getPlayerType());
        assertTrue(player.getInternalPlayer() instanceof AndroidMediaPlayer);
        assertEquals(MediaFixtures.PATH, player.getDataSource());
        assertTrue(player.isPlaying());
        // The rebuild is hidden from the app: no error, and no second prepared even though a new
        // engine was prepared.
        assertEquals(List.of(), errors);
        assertEquals(List.of("prepared"), prepared);
        List<PlayRecordManager.Record> records = PlayRecordManager.getInstance().getAllRecord(1);
        assertEquals(1, records.size());
        assertEquals("h264", records.get(0).mime);
        // The failure is stored against type 1, with the mime and the 1280 width of the fixture
        // track.
        assertEquals(1, records.get(0).failCount);
        assertEquals(1280, records.get(0).width);
    }

    @Test
    public void microBlockStreamIsNotRebuiltAndTheErrorReachesTheApp() throws Exception {
        Map<String, String> params = new HashMap<>();
        // Only the presence of the MLS key matters to DefaultPlayerBuilder, which then picks ijk
        // whatever the value.
        params.put(PlayerBuilder.MLS, "1");
        RapidMediaPlayer player = new RapidMediaPlayer(context, 0, params);
        List<String> errors = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> errors.add(what + "," + extra));
        player.setDataSource(MediaFixtures.PATH);
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();

        ((IjkMediaPlayer) player.getInternalPlayer()).postError(1, 999);
        shadowOf(Looper.getMainLooper()).idle();

        // The player is still ijk, with no rebuild.
        assertEquals(1, player.getPlayerType());
        // The error pair reaches the app unchanged.
        assertEquals(List.of("1,999"), errors);
    }
}
