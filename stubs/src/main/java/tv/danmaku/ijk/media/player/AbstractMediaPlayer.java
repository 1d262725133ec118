/*
 * Stand-in base of the ijkplayer library's players: keeps the listeners and notifies them, keeps
 * the DRM init info that it is given or that the player raises, and answers the calls that a
 * player with nothing to do there may ignore.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Leaves several calls without effect unless a subclass overrides them: track selection,
 * keep-in-background, screen-on, wake mode, stream type and logging do nothing, and the sample
 * aspect ratio is always reported as 1:1.
 */
public abstract class AbstractMediaPlayer implements IMediaPlayer {
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnDrmInitInfoListener onDrmInitInfoListener;
    private String drmInitInfo;
    protected String dataSource;

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(uri.toString());
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // The headers are dropped here. AndroidMediaPlayer overrides this to pass them on, but a
        // subclass that does not, such as IjkExoMediaPlayer, requests the Uri without them.
        setDataSource(context, uri);
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        throw new UnsupportedOperationException("IMediaDataSource is not supported");
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mMediaPlayerName = getClass().getSimpleName();
        return info;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public void selectTrack(int track) {
    }

    @Override
    public void deselectTrack(int track) {
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setLogEnabled(boolean enable) {
    }

    @Override
    public void setDrmInfo(int drmType, boolean multiSession, String licenceServerUrl, Map<String, String> headers, String reqMethod) {
        setDrmInfo(drmType, multiSession, licenceServerUrl, headers, reqMethod, null, null);
    }

    @Override
    public void setDrmInfo(int drmType, boolean multiSession, String licenceServerUrl, Map<String, String> headers, String reqMethod, byte[] offlineLicenseKeySetId) {
        setDrmInfo(drmType, multiSession, licenceServerUrl, headers, reqMethod, offlineLicenseKeySetId, null);
    }

    @Override
    public void setDrmInfo(int drmType, boolean multiSession, String licenceServerUrl, Map<String, String> headers, String reqMethod, byte[] offlineLicenseKeySetId, String offlineLicenseDrmInitInfo) {
        Log.i(getClass().getSimpleName(), "setDrmInfo type " + drmType + ", licence server " + licenceServerUrl);
        drmInitInfo = offlineLicenseDrmInitInfo;
    }

    @Override
    public void updateDrmInitInfo(String drmInitInfo) {
        this.drmInitInfo = drmInitInfo;
    }

    /** The DRM init info in use: the last given or raised, or null. */
    public String getDrmInitInfo() {
        return drmInitInfo;
    }

    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public final void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    /**
     * The listener is discarded and onTimedText is never called, whereas ijkplayer's own base
     * keeps it and calls it for subtitle text.
     */
    @Override
    public final void setOnTimedTextListener(OnTimedTextListener listener) {
        // no timed text is decoded here
    }

    @Override
    public final void setOnDrmInitInfoListener(OnDrmInitInfoListener listener) {
        onDrmInitInfoListener = listener;
    }

    protected final void notifyOnPrepared() {
        if (onPreparedListener != null) onPreparedListener.onPrepared(this);
    }

    protected final void notifyOnCompletion() {
        if (onCompletionListener != null) onCompletionListener.onCompletion(this);
    }

    protected final void notifyOnBufferingUpdate(int percent) {
        if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(this, percent);
    }

    protected final void notifyOnSeekComplete() {
        if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(this);
    }

    protected final void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        if (onVideoSizeChangedListener != null) onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
    }

    protected final boolean notifyOnError(int what, int extra) {
        return onErrorListener != null && onErrorListener.onError(this, what, extra);
    }

    protected final void notifyOnDrmInitInfo(String info) {
        drmInitInfo = info;
        if (onDrmInitInfoListener != null) onDrmInitInfoListener.onDrmInitInfo(this, info);
    }

    protected final boolean notifyOnInfo(int what, int extra) {
        return notifyOnInfo(what, extra, null);
    }

    protected final boolean notifyOnInfo(int what, int extra, String info) {
        return onInfoListener != null && onInfoListener.onInfo(this, what, extra, info);
    }
}
