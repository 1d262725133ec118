/*
 * Runs MediaCodecTest.start on a shadowed three-sample H.264 source with the fixture decoder, then
 * reads its progress from the log. The test expects the decoder to be picked by name, one dequeue
 * line per sample, and a final release.
 */
package com.dratatix.stream.rapid.player;

import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.dratatix.stream.rapid.player.utils.MediaCodecTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecTestTest {

    @Test
    public void decodesTheVideoTrackAndLogsEachStep() throws Exception {
        MediaFormat format = MediaFixtures.addVideoSource(3);
        MediaFixtures.addAvcDecoder(format);

        // start returns before decoding ends, so the loop below polls the log.
        MediaCodecTest.start(MediaFixtures.PATH, null, 10, 3, false);

        List<String> steps = List.of();
        // At most 100 rounds of 50 ms, about 5 s; the loop ends as soon as the release line
        // appears.
        for (int i = 0; i < 100 && !steps.contains("MediaCodec released"); i++) {
            Thread.sleep(50);
            // Strips the elapsed-time prefix so messages compare exactly: "[  12ms] MediaCodec
            // released" becomes "MediaCodec released".
            steps = ShadowLog.getLogsForTag("MediaCodecTest").stream()
                    .map(l -> l.msg.replaceFirst("^\\[ *\\d+ms\\] ", "")).collect(Collectors.toList());
        }
        assertTrue(steps.toString(), steps.contains("MediaCodec select codec:c2.test.avc.decoder"));
        // Three dequeue lines, one for each of the three samples set up at the top.
        assertTrue(steps.toString(), steps.stream().filter(s -> s.startsWith("MediaCodec dequeueOutputBuffer")).count() == 3);
        assertTrue(steps.toString(), steps.contains("MediaCodec released"));
    }
}
