/*
 * Stand-in for the ijkplayer library's media info holder.
 */
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mMediaPlayerName;
}
