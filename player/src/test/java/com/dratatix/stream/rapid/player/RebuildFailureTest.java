/*
 * The player asks for no type, so it runs on ijk, which then reports error (1, 999). The test
 * expects a rebuild onto the Android engine. The shadow Android MediaPlayer throws for the path,
 * so the rebuilt engine cannot open the stream. The original error pair then reaches the app's
 * error listener once.
 */
package com.dratatix.stream.rapid.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RebuildFailureTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aRebuildThatCannotOpenTheStreamReportsTheError() throws Exception {
        RapidMediaPlayer.preload(context, 0, 0);
        MediaFixtures.addVideoSource(1);
        // Only the Android MediaPlayer shadow throws for this path; ijk opens it as before.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MediaFixtures.PATH), new IOException("unreachable"));
        RapidMediaPlayer player = new RapidMediaPlayer(context);
        List<String> errors = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> errors.add(what + "," + extra));
        player.setDataSource(MediaFixtures.PATH);
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();

        ((IjkMediaPlayer) player.getInternalPlayer()).postError(1, 999);
        // One second of looper time lets the rebuild run and fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The engine stays the Android one even though it could not open the stream.
        assertTrue(player.getInternalPlayer() instanceof AndroidMediaPlayer);
        // The app sees the first engine's error once, not a separate error from the failed
        // rebuild.
        assertEquals(List.of("1,999"), errors);
    }
}
