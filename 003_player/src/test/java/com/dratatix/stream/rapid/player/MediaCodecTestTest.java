package com.dratatix.stream.rapid.player;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dratatix.stream.rapid.player.utils.MediaCodecTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecTestTest {

    @Test
    public void decodesTheVideoTrackAndLogsEachStep() throws Exception {
        MediaFormat format = MediaFixtures.addVideoSource(3);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.decoder").setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        ShadowMediaCodec.addDecoder("c2.test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(600 * 1024, 600 * 1024, (in, out) -> out.put(in)));

        MediaCodecTest.start(MediaFixtures.PATH, null, 10, 3, false);

        List<String> steps = List.of();
        for (int i = 0; i < 100 && !steps.contains("MediaCodec released"); i++) {
            Thread.sleep(50);
            steps = ShadowLog.getLogsForTag("MediaCodecTest").stream()
                    .map(l -> l.msg.replaceFirst("^\\[ *\\d+ms\\] ", "")).collect(Collectors.toList());
        }
        assertTrue(steps.toString(), steps.contains("MediaCodec select codec:c2.test.avc.decoder"));
        assertTrue(steps.toString(), steps.stream().filter(s -> s.startsWith("MediaCodec dequeueOutputBuffer")).count() == 3);
        assertTrue(steps.toString(), steps.contains("MediaCodec released"));
    }
}
