/*
 * Wraps a replaceable IMediaPlayer behind the IRapidMediaPlayer interface. Playback, query and
 * track calls are forwarded to the current internal player, and lifecycle calls are also reported
 * to a PlayerStatistic so it can time them. Callbacks take a fixed route: the internal player
 * calls this object's proxy listeners, whose onX hooks update statistics or cached state and then
 * call whatever outside listener the caller registered. Because outside listeners are kept here
 * rather than on the player, a subclass can install a new player with setInternalPlayer and
 * callers keep their listeners. setInternalPlayer must run before any forwarding call, or those
 * calls throw NullPointerException.
 */
package com.dratatix.stream.rapid.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public abstract class AbsRapidMediaPlayer implements IRapidMediaPlayer {
    /**
     * Receives the lifecycle calls and callback events this wrapper sees. It is final and set
     * once, so the same statistic object outlives every internal player swap.
     */
    protected final PlayerStatistic playerStatistic;
    protected final PlayerBuilder playerBuilder;
    // 由子类更改
    protected final AtomicBoolean rebuilding = new AtomicBoolean(false);

    protected int rebuildWhat = 0;
    protected int rebuildExtra = 0;

    AbsRapidMediaPlayer(PlayerStatistic playerStatistic, PlayerBuilder playerBuilder) {
        this.playerStatistic = playerStatistic;
        this.playerBuilder = playerBuilder;
    }

    /**
     * Current delegate. It is null until setInternalPlayer first runs, and most methods read it
     * through getInternalPlayer, which locks while rebuilding is set.
     */
    private IMediaPlayer internalPlayer;
    private int playerType;
    /**
     * Hash of the current delegate, refreshed on every setInternalPlayer call. It differs from
     * this wrapper's own hashCode(), which stays the same across swaps.
     */
    protected int internalHashCode;

    /**
     * Installs a new delegate from a pair of player and player type, and points its callbacks at
     * this object's proxy listeners. The outside listeners are left as they are. Example: the pair
     * (ijkPlayer, 1) makes getPlayerType return 1 and sends type 1 to the statistic.
     */
    protected void setInternalPlayer(Pair<IMediaPlayer, Integer> pair) {
        Log.i("AbsRapidMediaPlayer", "setInternalPlayer " + pair.first + "," + pair.second);
        internalPlayer = pair.first;

        // 1. set these proxy listeners to internalPlayer every time
        // 2. don't touch all these listeners in parents's setXXXListener because of rebuilding
        internalPlayer.setOnPreparedListener(internalPreparedListener);
        internalPlayer.setOnCompletionListener(internalCompletionListener);
        internalPlayer.setOnBufferingUpdateListener(internalOnBufferingUpdateListener);
        internalPlayer.setOnSeekCompleteListener(internalOnSeekCompleteListener);
        internalPlayer.setOnVideoSizeChangedListener(internalOnVideoSizeChangedListener);
        internalPlayer.setOnErrorListener(internalErrorListener);
        internalPlayer.setOnInfoListener(internalInfoListener);
        internalPlayer.setOnTimedTextListener(internalOnTimedTextListener);
        internalPlayer.setOnDrmInitInfoListener(internalDrmInitInfoListener);
        // Only IjkMediaPlayer offers a native-invoke callback, so onNativeInvoke is wired only for
        // that type.
        if (internalPlayer instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) internalPlayer).setOnNativeInvokeListener(internalNativeInvokeListener);
        }

        playerType = pair.second;
        internalHashCode = internalPlayer.hashCode();
        // Passes this wrapper's hash, not internalHashCode, so log lines keep one hash across
        // delegate swaps, while the statistic's creation time restarts on each call.
        playerStatistic.setPlayerType(playerType, hashCode()); // update time
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        internalPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        internalPlayer.setSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        internalPlayer.setDataSource(context, uri);
        // The statistic is told only after the delegate accepts the source, so a call that throws
        // leaves the recorded Uri unchanged.
        playerStatistic.setDataSource(uri);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        internalPlayer.setDataSource(context, uri, headers);
        playerStatistic.setDataSource(uri);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        internalPlayer.setDataSource(fd);
        // A descriptor carries no Uri, so the statistic gets one fixed Uri that is the same for
        // every descriptor source.
        playerStatistic.setDataSource(Uri.parse("http://FileDescriptor"));
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        internalPlayer.setDataSource(path);
        // Uri.parse also accepts a plain file path, giving a Uri with no scheme.
        playerStatistic.setDataSource(Uri.parse(path));
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        internalPlayer.setDataSource(mediaDataSource);
        // As with descriptors, every custom data source is logged under one fixed Uri.
        playerStatistic.setDataSource(Uri.parse("http://IMediaDataSource"));
    }

    @Override
    public String getDataSource() {
        return internalPlayer.getDataSource();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        internalPlayer.prepareAsync();
        // Marks the moment from which the statistic measures time to first render.
        playerStatistic.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        getInternalPlayer().start();
        playerStatistic.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        // The two statistic calls surround the delegate's stop so the statistic can measure how
        // long stop took. If stop throws, stopFinished is skipped.
        playerStatistic.stopStart();
        getInternalPlayer().stop();
        playerStatistic.stopFinished();
    }

    @Override
    public void pause() throws IllegalStateException {
        getInternalPlayer().pause();
        playerStatistic.pause();
    }

    @Override
    public int getVideoWidth() {
        return getInternalPlayer().getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return getInternalPlayer().getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return getInternalPlayer().isPlaying();
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        getInternalPlayer().seekTo(msec);
        // Records the seek start time. The statistic closes that measurement on seek completion or
        // on a seek-render info event.
        playerStatistic.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return getInternalPlayer().getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return getInternalPlayer().getDuration();
    }

    @Override
    public void release() {
        // releaseStart and releaseFinished surround the whole teardown, listener clearing
        // included, so the measured release time covers all of it.
        playerStatistic.releaseStart();
        // Read once into a local so release and every listener clearing below act on the same
        // delegate.
        IMediaPlayer player = getInternalPlayer();
        // release() means life is over, so clear these callbacks to avoid leaks
        player.release();
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.setOnBufferingUpdateListener(null);
        player.setOnSeekCompleteListener(null);
        player.setOnVideoSizeChangedListener(null);
        player.setOnErrorListener(null);
        player.setOnInfoListener(null);
        player.setOnTimedTextListener(null);
        player.setOnDrmInitInfoListener(null);
        if (player instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) player).setOnNativeInvokeListener(null);
        }
        playerStatistic.releaseFinished();
    }

    @Override
    public void reset() {
        getInternalPlayer().reset();
        playerStatistic.reset();
    }

    @Override
    public int getAudioSessionId() {
        return getInternalPlayer().getAudioSessionId();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return getInternalPlayer().getMediaInfo();
    }

    @Override
    public boolean isPlayable() {
        return getInternalPlayer().isPlayable();
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return getInternalPlayer().getTrackInfo();
    }

    @Override
    public int getVideoSarNum() {
        return getInternalPlayer().getVideoSarNum();
    }

    @Override
    public int getVideoSarDen() {
        return getInternalPlayer().getVideoSarDen();
    }

    @Override
    public void setLooping(boolean looping) {
        getInternalPlayer().setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return getInternalPlayer().isLooping();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        getInternalPlayer().setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
        getInternalPlayer().setKeepInBackground(keepInBackground);
    }

    @Override
    public void setLogEnabled(boolean enable) {
        getInternalPlayer().setLogEnabled(enable);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        getInternalPlayer().setWakeMode(context, mode);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        getInternalPlayer().setAudioStreamType(streamtype);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        getInternalPlayer().setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setSpeed(float speed) {
        getInternalPlayer().setSpeed(speed);
    }

    @Override
    public String getVideoCodecName() {
        return getInternalPlayer().getVideoCodecName();
    }

    @Override
    public void setDrmInfo(int drmType, boolean multiSession, String licenceServerUrl, Map<String, String> headers, String reqMethod) {
        internalPlayer.setDrmInfo(drmType, multiSession, licenceServerUrl, headers, reqMethod);
    }

    @Override
    public void setDrmInfo(int drmType, boolean multiSession, String licenceServerUrl, Map<String, String> headers, String reqMethod, byte[] offlineLicenseKeySetId) {
        internalPlayer.setDrmInfo(drmType, multiSession, licenceServerUrl, headers, reqMethod, offlineLicenseKeySetId);
    }

    @Override
    public void setDrmInfo(int drmType, boolean multiSession, String licenceServerUrl, Map<String, String> headers, String reqMethod, byte[] offlineLicenseKeySetId, String offlineLicenseDrmInitInfo) {
        internalPlayer.setDrmInfo(drmType, multiSession, licenceServerUrl, headers, reqMethod, offlineLicenseKeySetId, offlineLicenseDrmInitInfo);
    }

    @Override
    public void updateDrmInitInfo(String initInfo) {
        internalPlayer.updateDrmInitInfo(initInfo);
    }

    /**
     * Each internal/outside listener pair below follows one pattern. The final internal listener
     * is what setInternalPlayer registers on every delegate, and the outside one is whatever the
     * caller last set, possibly null. Overriding an onX hook without calling super drops the
     * statistic update and the outside callback.
     */
    protected final IMediaPlayer.OnPreparedListener internalPreparedListener = this::onPrepared;
    protected IMediaPlayer.OnPreparedListener outsidePreparedListener;

    protected void onPrepared(IMediaPlayer mp) {
        if (outsidePreparedListener != null) {
            outsidePreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        // Only stores the listener. The delegate keeps calling the proxy, so a delegate swap does
        // not need to register it again.
        outsidePreparedListener = listener;
    }

    protected final IMediaPlayer.OnCompletionListener internalCompletionListener = this::onCompletion;
    protected IMediaPlayer.OnCompletionListener outsideOnCompletionListener;

    protected void onCompletion(IMediaPlayer mp) {
        playerStatistic.onCompletion();
        if (outsideOnCompletionListener != null) {
            outsideOnCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        outsideOnCompletionListener = listener;
    }

    protected final IMediaPlayer.OnBufferingUpdateListener internalOnBufferingUpdateListener = this::onBufferingUpdate;
    protected IMediaPlayer.OnBufferingUpdateListener outsideOnBufferingUpdateListener;

    protected void onBufferingUpdate(IMediaPlayer mp, int percent) {
        if (outsideOnBufferingUpdateListener != null) {
            outsideOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        outsideOnBufferingUpdateListener = listener;
    }

    protected final IMediaPlayer.OnSeekCompleteListener internalOnSeekCompleteListener = this::onSeekComplete;
    protected IMediaPlayer.OnSeekCompleteListener outsideOnSeekCompleteListener;

    protected void onSeekComplete(IMediaPlayer mp) {
        // The statistic sees the completion first. DefaultPlayerStatistic closes its seek timing
        // here for player types other than 1.
        playerStatistic.onSeekComplete();
        if (outsideOnSeekCompleteListener != null) {
            outsideOnSeekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        outsideOnSeekCompleteListener = listener;
    }

    protected final IMediaPlayer.OnVideoSizeChangedListener internalOnVideoSizeChangedListener = this::onVideoSizeChanged;
    protected IMediaPlayer.OnVideoSizeChangedListener outsideOnVideoSizeChangedListener;
    /**
     * Last size forwarded to the outside listener, kept to drop repeated reports. All four values
     * start at 0.
     */
    protected int currentVideoWidth = 0;
    protected int currentVideoHeight = 0;
    protected int currentSarNum = 0;
    protected int currentSarDen = 0;

    protected void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        // Drops a report identical to the last one forwarded. Example: two reports of 1920x1080
        // with SAR 1/1 forward only the first, and because the fields start at 0, a first report
        // of 0x0 with SAR 0/0 is dropped too. Nothing in this class clears these fields on reset
        // or setInternalPlayer, so a new delegate reporting the old size is also dropped.
        if (currentVideoWidth == width && currentVideoHeight == height && currentSarNum == sar_num && currentSarDen == sar_den) {
            Log.w("AbsRapidMediaPlayer", "ignore same video size message");
            return;
        }

        currentVideoWidth = width;
        currentVideoHeight = height;
        currentSarNum = sar_num;
        currentSarDen = sar_den;

        if (outsideOnVideoSizeChangedListener != null) {
            outsideOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sar_num, sar_den);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        outsideOnVideoSizeChangedListener = listener;
    }

    protected final IMediaPlayer.OnErrorListener internalErrorListener = this::onError;
    protected IMediaPlayer.OnErrorListener outsideErrorListener;

    /**
     * The statistic records every error before anything else, whether or not a listener exists.
     * The result comes from the outside listener when one is set, and is false otherwise.
     */
    protected boolean onError(IMediaPlayer mp, int what, int extra) {
        playerStatistic.onError(what, extra);
        if (outsideErrorListener != null) {
            return outsideErrorListener.onError(mp, what, extra);
        }
        return false;
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        outsideErrorListener = listener;
    }

    protected final IMediaPlayer.OnInfoListener internalInfoListener = this::onInfo;
    protected IMediaPlayer.OnInfoListener outsideInfoListener;

    protected boolean onInfo(IMediaPlayer mp, int what, int extra, String info) {
        // Every info event reaches the statistic, which uses render-start, buffering and
        // seek-render codes to derive its timings.
        playerStatistic.onInfo(what, extra, info);

        if (outsideInfoListener != null) {
            return outsideInfoListener.onInfo(mp, what, extra, info);
        }
        return false;
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        outsideInfoListener = listener;
    }

    protected final IMediaPlayer.OnTimedTextListener internalOnTimedTextListener = this::onTimedText;
    protected IMediaPlayer.OnTimedTextListener outsideOnTimedTextListener;

    protected void onTimedText(IMediaPlayer mp, IjkTimedText text) {
        if (outsideOnTimedTextListener != null) {
            outsideOnTimedTextListener.onTimedText(mp, text);
        }
    }

    @Override
    public void setOnTimedTextListener(IMediaPlayer.OnTimedTextListener listener) {
        outsideOnTimedTextListener = listener;
    }

    protected final IMediaPlayer.OnDrmInitInfoListener internalDrmInitInfoListener = this::onDrmInitInfo;
    protected IMediaPlayer.OnDrmInitInfoListener outsideDrmInitInfoListener;

    protected void onDrmInitInfo(IMediaPlayer mp, String initInfo) {
        if (outsideDrmInitInfoListener != null) {
            outsideDrmInitInfoListener.onDrmInitInfo(mp, initInfo);
        }
    }

    @Override
    public void setOnDrmInitInfoListener(IMediaPlayer.OnDrmInitInfoListener listener) {
        outsideDrmInitInfoListener = listener;
    }

    protected IjkMediaPlayer.OnNativeInvokeListener internalNativeInvokeListener = this::onNativeInvoke;
    protected IjkMediaPlayer.OnNativeInvokeListener outsideNativeInvokeListener;

    /**
     * Returns false when no outside listener is set.
     */
    protected boolean onNativeInvoke(int what, Bundle args) {
        if (outsideNativeInvokeListener != null) {
            return outsideNativeInvokeListener.onNativeInvoke(what, args);
        }
        return false;
    }

    @Override
    public void setOnNativeInvokeListener(IjkMediaPlayer.OnNativeInvokeListener listener) {
        outsideNativeInvokeListener = listener;
    }

    @Override
    public int getSelectedTrack(int trackType) {
        return getInternalPlayer().getSelectedTrack(trackType);
    }

    /**
     * Checks the index against the delegate's track list before switching. Example: with 3 tracks,
     * index 3 or -1 is logged and ignored. On an IjkMediaPlayer whose adaptive playback is
     * nonzero, the choice goes through setPreferVideoTrack instead of selectTrack.
     */
    @Override
    public void selectTrack(int track) {
        IMediaPlayer internalPlayer = getInternalPlayer();

        ITrackInfo[] trackInfoArray = internalPlayer.getTrackInfo();
        if (trackInfoArray == null || 0 == trackInfoArray.length) {
            Log.e("AbsRapidMediaPlayer", "invalid track array");
            return;
        }

        if (track < 0 || track >= trackInfoArray.length) {
            Log.e("AbsRapidMediaPlayer", "invalid track id " + track);
            return;
        }

        ITrackInfo selectTrackInfo = trackInfoArray[track];
        // The selected track is looked up for the chosen track's own type, so asking for the audio
        // track that is already active is caught as a repeat even while a different video track
        // plays.
        int currentTrack = internalPlayer.getSelectedTrack(selectTrackInfo.getTrackType());
        if (currentTrack == track) {
            Log.e("AbsRapidMediaPlayer", "selected same track and ignore");
            return;
        }
        if (internalPlayer instanceof IjkMediaPlayer) {
            IjkMediaPlayer player = (IjkMediaPlayer) internalPlayer;
            if (0 != player.getAdaptivePlayback()) {
                player.setPreferVideoTrack(track);
                return;
            }
        }

        internalPlayer.selectTrack(track);
    }

    @Override
    public void deselectTrack(int track) {
        getInternalPlayer().deselectTrack(track);
    }

    @Override
    public void setPreferVideoTrack(int track) {
        // Has an effect only on an IjkMediaPlayer whose adaptive playback is nonzero; for any
        // other delegate the call does nothing.
        IMediaPlayer internalPlayer = getInternalPlayer();

        if (internalPlayer instanceof IjkMediaPlayer) {
            IjkMediaPlayer player = (IjkMediaPlayer) internalPlayer;
            if (0 != player.getAdaptivePlayback()) {
                player.setPreferVideoTrack(track);
            }
        }
    }

    @Override
    public int getPlayerType() {
        return playerType;
    }

    @Override
    public IMediaPlayer getInternalPlayer() {
        // When no rebuild is flagged, the field is read without locking. While rebuilding is true,
        // the read waits on the rebuilding monitor, so if a subclass holds that monitor while
        // swapping, callers block until the new delegate is in place.
        if (!rebuilding.get()) {
            return internalPlayer;
        } else {
            synchronized (rebuilding) {
                return internalPlayer;
            }
        }
    }
}
