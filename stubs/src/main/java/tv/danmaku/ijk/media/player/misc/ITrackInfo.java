/*
 * Stand-in for the ijkplayer library's track description: a track type and its format, whose
 * keys are codec_name (the codecs string when the format has one, such as avc1.64001F),
 * codec_profile_id, codec_level, width and height.
 */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    int getTrackType();

    Format getFormat();

    /** A track of the given type whose format is read from a platform MediaFormat. */
    static ITrackInfo of(int trackType, MediaFormat mediaFormat) {
        Format format = new Format(mediaFormat);
        return new ITrackInfo() {
            public int getTrackType() {
                return trackType;
            }

            public Format getFormat() {
                return format;
            }
        };
    }

    /** One track's format, read from the platform's MediaFormat of that track. */
    final class Format {
        private final MediaFormat format;

        public Format(MediaFormat format) {
            this.format = format;
        }

        public String getString(String key) {
            if ("codec_name".equals(key) && format.containsKey(MediaFormat.KEY_CODECS_STRING)) {
                return format.getString(MediaFormat.KEY_CODECS_STRING);
            }
            if ("codec_name".equals(key)) {
                String mime = format.getString(MediaFormat.KEY_MIME);
                return MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) ? "h264"
                        : MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) ? "hevc" : mime;
            }
            return format.containsKey(key) ? format.getString(key) : null;
        }

        public int getInteger(String key) {
            String formatKey = "codec_profile_id".equals(key) ? MediaFormat.KEY_PROFILE
                    : "codec_level".equals(key) ? MediaFormat.KEY_LEVEL : key;
            return format.containsKey(formatKey) ? format.getInteger(formatKey) : -1;
        }
    }
}
