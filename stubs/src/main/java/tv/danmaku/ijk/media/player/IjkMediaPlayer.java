/*
 * Stand-in for the ijkplayer library's native player. There is no native renderer here: it keeps
 * the options and bandwidth meter it is given, reads the source's tracks through the platform's
 * MediaExtractor (sizes and duration), and answers prepareAsync and start with the prepared and
 * rendering-start callbacks on the looper of the thread that made it. While it plays it reads the
 * meter's estimate as a native player does when it picks what to fetch next. Events that the
 * native side would raise (errors, infos, native invokes, DRM init info) are delivered through
 * postError, postInfo, postNativeInvoke and postDrmInitInfo.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.common.abr.BandwidthMeter;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    private static final String VERSION = "10000_standin";
    private static final long ESTIMATE_READ_INTERVAL_MS = 500;
    private static int logLevel = 4;

    private final Handler handler;
    private final Map<String, Object> options = new LinkedHashMap<>();
    private final List<ITrackInfo> tracks = new ArrayList<>();
    private BandwidthMeter bandwidthMeter;
    private OnNativeInvokeListener onNativeInvokeListener;
    private int videoWidth;
    private int videoHeight;
    private boolean prepared;
    private boolean playing;
    private boolean renderingStarted;
    private boolean looping;
    private float speed = 1.0f;
    private long position;
    private long duration;

    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
    }

    /**
     * getVersion gives a fixed string rather than the version reported by the native library.
     */
    public static String getVersion() {
        return VERSION;
    }

    public static void native_setLogLevel(int level) {
        logLevel = level;
        Log.i(TAG, "native_setLogLevel " + level);
    }

    /**
     * setOption only stores the value under "category:name", unlike the library, which passes it
     * to the native player. Most options therefore change nothing here; the mediacodec option is
     * read back by getVideoDecoder.
     */
    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    /** The value last set for an option, or null. */
    public Object getOption(int category, String name) {
        return options.get(category + ":" + name);
    }

    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }

    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        onNativeInvokeListener = listener;
    }

    /** An error raised by the native side, delivered on the player's looper. */
    public void postError(int what, int extra) {
        handler.post(() -> {
            playing = false;
            if (!notifyOnError(what, extra)) notifyOnCompletion();
        });
    }

    /** An info event raised by the native side, delivered on the player's looper. */
    public void postInfo(int what, int extra, String info) {
        handler.post(() -> notifyOnInfo(what, extra, info));
    }

    /** DRM init info read from the stream by the native side, delivered on the player's looper. */
    public void postDrmInitInfo(String drmInitInfo) {
        handler.post(() -> notifyOnDrmInitInfo(drmInitInfo));
    }

    /** A native invoke (such as a downloaded block), delivered on the player's looper. */
    public void postNativeInvoke(int what, Bundle args) {
        handler.post(() -> {
            if (onNativeInvokeListener != null) onNativeInvokeListener.onNativeInvoke(what, args);
        });
    }

    /**
     * setDisplay ignores the holder, unlike the library, which hands its surface to the native
     * renderer; nothing is drawn here.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    /**
     * setSurface ignores the surface as well, unlike the library, which passes it to the native
     * video output.
     */
    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        dataSource = "fd:" + fd;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (dataSource == null) throw new IllegalStateException("no data source");
        handler.post(() -> {
            readTracks();
            if (bandwidthMeter != null) {
                // The start variant is chosen by the meter's estimate.
                Log.i(TAG, "start bitrate estimate " + bandwidthMeter.getBitrateEstimate());
            }
            prepared = true;
            if (videoWidth > 0) notifyOnVideoSizeChanged(videoWidth, videoHeight, 1, 1);
            notifyOnPrepared();
        });
    }

    private final Runnable readEstimate = new Runnable() {
        @Override
        public void run() {
            if (bandwidthMeter == null || !playing) return;
            Log.v(TAG, "bitrate estimate " + bandwidthMeter.getBitrateEstimate());
            handler.postDelayed(this, ESTIMATE_READ_INTERVAL_MS);
        }
    };

    private void readTracks() {
        tracks.clear();
        duration = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(dataSource);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                int type = mime == null ? ITrackInfo.MEDIA_TRACK_TYPE_UNKNOWN
                        : mime.startsWith("video/") ? ITrackInfo.MEDIA_TRACK_TYPE_VIDEO
                        : mime.startsWith("audio/") ? ITrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        : ITrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
                if (type == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO && videoWidth == 0) {
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
                tracks.add(ITrackInfo.of(type, format));
            }
        } catch (Exception e) {
            Log.w(TAG, "no track info for " + dataSource + ": " + e);
        } finally {
            extractor.release();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        playing = true;
        handler.removeCallbacks(readEstimate);
        handler.post(readEstimate);
        if (prepared && !renderingStarted) {
            renderingStarted = true;
            handler.post(() -> notifyOnInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0));
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        playing = false;
    }

    @Override
    public void pause() throws IllegalStateException {
        playing = false;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        position = msec;
        handler.post(this::notifyOnSeekComplete);
    }

    /**
     * getCurrentPosition gives only the last seekTo target, starting at zero. It does not advance
     * while playing, unlike the library, whose position comes from the native playback clock.
     */
    @Override
    public long getCurrentPosition() {
        return position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void release() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void reset() {
        release();
        prepared = false;
        renderingStarted = false;
        dataSource = null;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return tracks.toArray(new ITrackInfo[0]);
    }

    /**
     * getSelectedTrack gives the index of the first track of the given type, unlike the library,
     * which reports the stream the native player actually selected.
     */
    @Override
    public int getSelectedTrack(int trackType) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getTrackType() == trackType) return i;
        }
        return -1;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    /**
     * setVolume ignores both values, unlike the library, which applies them to the native audio
     * output.
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed(float defaultSpeed) {
        return speed > 0 ? speed : defaultSpeed;
    }

    @Override
    public String getVideoCodecName() {
        return getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) < 0 ? null
                : tracks.get(getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO)).getFormat().getString("codec_name");
    }

    /** 2 when the mediacodec option asks for hardware decoding, else 1 (software). */
    public int getVideoDecoder() {
        Object mediacodec = getOption(4, "mediacodec");
        return mediacodec instanceof Long && (Long) mediacodec != 0 ? 2 : 1;
    }

    public int getAdaptivePlayback() {
        return 0;
    }

    public void setPreferVideoTrack(int track) {
        Log.i(TAG, "setPreferVideoTrack " + track);
    }

    // Counters kept by the native renderer; nothing is decoded here, so they stay at zero.
    public long getVideoReadPackets() {
        return 0;
    }

    public long getMlsVideoDropCount() {
        return 0;
    }

    public long getMlsAudioDropCount() {
        return 0;
    }

    public long getJitterMaxPackets() {
        return 0;
    }

    public long getJitterMinPackets() {
        return 0;
    }

    public long getJitterIdealPackets() {
        return 0;
    }

    public long getJitterMaxCostMs() {
        return 0;
    }

    public float getVideoOutputFramesPerSecond() {
        return 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return 0;
    }

    public long getVideoTotalPackets() {
        return 0;
    }

    public long getAudioTotalPackets() {
        return 0;
    }

    public long getVideoMinPackets() {
        return 0;
    }

    public long getVideoMaxPackets() {
        return 0;
    }

    public long getAudioMinPackets() {
        return 0;
    }

    public long getAudioMaxPackets() {
        return 0;
    }

    public long getVideoCachedDuration() {
        return 0;
    }

    public float getBufDelay() {
        return 0;
    }

    /** Picks the best-ranked decoder that the platform's codec list has for a mime type. */
    public static class DefaultMediaCodecSelector {
        public static final DefaultMediaCodecSelector sInstance = new DefaultMediaCodecSelector();

        public IjkMediaCodecInfo onIjkMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level, boolean secure) {
            IjkMediaCodecInfo best = null;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder() || info.getName().endsWith(".secure") != secure) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) continue;
                    IjkMediaCodecInfo candidate = new IjkMediaCodecInfo(info);
                    if (best == null || candidate.mRank > best.mRank) best = candidate;
                }
            }
            Log.i(TAG, "onIjkMediaCodecSelect " + mimeType + " -> " + (best == null ? null : best.mCodecInfo.getName()));
            return best;
        }
    }
}
