/*
 * Stand-in for the ijkplayer library's timed text (subtitle) holder; this player decodes none.
 */
package tv.danmaku.ijk.media.player;

public final class IjkTimedText {
}
