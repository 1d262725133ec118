/*
 * Stand-in for the ijkplayer library's decoder description: a platform codec with a rank, higher
 * for hardware decoders than for software ones.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.os.Build;

public class IjkMediaCodecInfo {
    public static final int RANK_HARDWARE = 800;
    public static final int RANK_SOFTWARE = 200;

    public final MediaCodecInfo mCodecInfo;
    public final int mRank;

    public IjkMediaCodecInfo(MediaCodecInfo codecInfo) {
        this.mCodecInfo = codecInfo;
        boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? codecInfo.isHardwareAccelerated()
                : !codecInfo.getName().startsWith("OMX.google.") && !codecInfo.getName().startsWith("c2.android.");
        this.mRank = hardware ? RANK_HARDWARE : RANK_SOFTWARE;
    }
}
