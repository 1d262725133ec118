/*
 * Registers test media with Robolectric's shadows so that player code opening PATH finds a video
 * track, MediaPlayer info and a matching hardware decoder. The registrations live in static shadow
 * state, and each test calls the methods it needs before building a player. TS_FILE is the only
 * fixture read from disk.
 */
package com.dratatix.stream.rapid.player;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A source with one 1280x720 H.264 video track of 10 s, as the platform's shadows serve it; a
 * hardware H.264 decoder that hands its input on; and a real 1 s 160x120 H.264 High@3.1 TS file.
 */
final class MediaFixtures {
    static final String PATH = "/sdcard/movie.mp4";
    /**
     * A relative path, resolved against the directory the tests run in.
     */
    static final String TS_FILE = "src/test/resources/movie.ts";

    static MediaFormat addVideoSource(int samples) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setInteger(MediaFormat.KEY_PROFILE, 8);
        format.setInteger(MediaFormat.KEY_LEVEL, 2048);
        // MediaFormat durations are in microseconds, so this is 10 s.
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        // The sample data is a zero-filled buffer of samples × 512 KiB; three samples give 1.5
        // MiB.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, new byte[samples * 512 * 1024]);
        // The 10 000 here is what RapidMediaPlayerTest reads back from getDuration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(10_000, 10));
        return format;
    }

    static void addAvcDecoder(MediaFormat format) {
        // The name is the one MediaCodecTestTest looks for in the log. The decoder accepts the
        // given format, lists no profile levels and offers flexible YUV 4:2:0 output.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.decoder").setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // 600 KiB input and output buffers, so one 512 KiB sample fits. The lambda copies each
        // input buffer to the output unchanged.
        ShadowMediaCodec.addDecoder("c2.test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(600 * 1024, 600 * 1024, (in, out) -> out.put(in)));
    }
}
