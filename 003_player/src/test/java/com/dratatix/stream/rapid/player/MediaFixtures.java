package com.dratatix.stream.rapid.player;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A source with one 1280x720 H.264 video track, as the platform's shadows serve it. */
final class MediaFixtures {
    static final String PATH = "/sdcard/movie.mp4";

    static MediaFormat addVideoSource(int samples) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setInteger(MediaFormat.KEY_PROFILE, 8);
        format.setInteger(MediaFormat.KEY_LEVEL, 2048);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, new byte[samples * 512 * 1024]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(10_000, 10));
        return format;
    }
}
