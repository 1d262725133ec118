/*
 * Wraps an inner IMediaPlayer made by a PlayerBuilder and filters its callbacks before handing
 * them to the superclass. Events from any player whose hashCode differs from internalHashCode are
 * dropped, so a player being replaced cannot reach listeners. On chosen error extras or custom
 * (what, extra) pairs, onError posts a rebuild to appHandler; the rebuild releases the inner
 * player, creates one of another type, reapplies DRM info, surface and data source, and starts it
 * once prepared. A startup timeout armed in prepareAsync is cancelled when video, or audio-only,
 * rendering starts, and otherwise reports an error. Codec details and outcomes are saved through
 * PlayRecordManager on first video render and on some rebuild errors.
 */
package com.dratatix.stream.rapid.player;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.player.utils.CommonUtil;
import com.dratatix.stream.rapid.player.utils.DatabaseHelper;
import com.dratatix.stream.rapid.player.utils.MediaCodecUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * 智能内核MediaPlayer类
 */
public class RapidMediaPlayer extends AbsRapidMediaPlayer {
    private static final String TAG = "RapidMediaPlayer";
    /**
     * Filled once in the static block and only read afterwards, by onInfo against
     * notifiedEventList.
     */
    private static final Set<Integer> SINGLE_INFO_EVENT_SET = new HashSet<>();
    /**
     * Bound to the constructing thread's looper, else the main looper; the startup timeout and
     * every rebuild run on it.
     */
    protected final Handler appHandler;
    /**
     * True when params holds an "mls" key; rebuildInternalPlayer then refuses any target type
     * other than 1.
     */
    protected final boolean isMicroBlock;
    /**
     * True when params holds a "drm" key; rebuildInternalPlayer then refuses target type 3.
     */
    protected final boolean isDrmStream;
    /**
     * A weak reference, so this player does not keep the context alive; the rebuild passes
     * contextRef.get() to the builder, which may be null once the context is collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Set in the constructor when the first inner player is type 3; onPrepared consumes it once,
     * calls start() and still forwards the prepared event.
     */
    private final AtomicBoolean startWhenInitPrepared = new AtomicBoolean();
    /**
     * Set just before a rebuilt player's prepareAsync; onPrepared consumes it, calls start() and
     * returns without forwarding, so listeners see prepared only for the first player.
     */
    private final AtomicBoolean startWhenRebuildPrepared = new AtomicBoolean();

    /**
     * What codes from SINGLE_INFO_EVENT_SET already forwarded; nothing in this class clears it, so
     * it spans rebuilds.
     */
    private final Set<Integer> notifiedEventList = new HashSet<>();
    /**
     * Kept so a rebuilt player gets the same surface.
     */
    private Surface surface;
    /**
     * Defaults to false when CommonUtil.isVirtualMachine() returns true.
     */
    private boolean enableRebuildFeature = !CommonUtil.isVirtualMachine();

    /**
     * 0 means setDrmInfo was never called with a type, so a rebuilt player gets no DRM info.
     */
    private int drmType = 0;
    private boolean drmMultiSession;
    private String drmLicenceServerUrl;
    private Map<String, String> drmHeaders;
    private String drmReqMethod;
    private byte[] drmOfflineLicenseKeySetId;
    private String offlineLicenseDrmInitInfo;

    /**
     * Maps an error (what, extra) pair to the player type onError rebuilds with.
     */
    private final Map<Pair<Integer, Integer>, Integer> customRebuildEvent = new HashMap<>();
    /**
     * 0 or less leaves prepareAsync without a timeout.
     */
    private long startupTimeoutMs = 0L;

    // info events that are passed on only once per player instance
    static {
        SINGLE_INFO_EVENT_SET.add(IMediaPlayer.MEDIA_INFO_OPEN_INPUT);
        SINGLE_INFO_EVENT_SET.add(10010);
        SINGLE_INFO_EVENT_SET.add(10011);
        SINGLE_INFO_EVENT_SET.add(IMediaPlayer.MEDIA_INFO_FIND_STREAM_INFO);
        SINGLE_INFO_EVENT_SET.add(IMediaPlayer.MEDIA_INFO_COMPONENT_OPEN);
        SINGLE_INFO_EVENT_SET.add(IMediaPlayer.MEDIA_INFO_AUDIO_DECODED_START);
        SINGLE_INFO_EVENT_SET.add(IMediaPlayer.MEDIA_INFO_VIDEO_DECODED_START);
        SINGLE_INFO_EVENT_SET.add(10012);
        SINGLE_INFO_EVENT_SET.add(IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START);
        SINGLE_INFO_EVENT_SET.add(IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        SINGLE_INFO_EVENT_SET.add(903);
        SINGLE_INFO_EVENT_SET.add(904);
    }

    /**
     * Initialises DatabaseHelper before asking DefaultPlayerBuilder to preload with the given
     * ranks.
     */
    public static void preload(Context context, int h264Rank, int h265Rank) {
        DatabaseHelper.init(context);
        DefaultPlayerBuilder.preload(h264Rank, h265Rank);
    }

    public static void setLogLevel(int loglevel) {
        IjkMediaPlayer.native_setLogLevel(loglevel);
    }

    /**
     * Type 0 with empty params lets the builder choose the player from params.
     */
    public RapidMediaPlayer(@Nullable final Context context) {
        this(context, 0, new HashMap<>());
    }

    public RapidMediaPlayer(@Nullable final Context context, int playerType, Map<String, String> params) {
        this(context, playerType, params,
                new DefaultPlayerStatistic(), new DefaultPlayerBuilder());
    }

    /**
     * Builds the inner player right away; type 0 has the builder choose from params, any other
     * value asks for that type.
     */
    public RapidMediaPlayer(@Nullable final Context context, int playerType, Map<String, String> params,
                            final PlayerStatistic playerStatistic, final PlayerBuilder playerBuilder) {
        super(playerStatistic, playerBuilder);
        Log.i(TAG, "start init sdk version " + BuildConfig.VERSION_CODE + "_" + BuildConfig.GIT_HASH);
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            appHandler = new Handler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            appHandler = new Handler(looper);
        } else {
            appHandler = null;
        }
        isMicroBlock = params.containsKey("mls");
        isDrmStream = params.containsKey("drm");
        if (playerType == 0) {
            setInternalPlayer(playerBuilder.createMediaPlayer(context, params));
        } else {
            setInternalPlayer(playerBuilder.createMediaPlayer(context, playerType));
        }
        contextRef = new WeakReference<>(context);
        // getPlayerType reflects the pair just passed to setInternalPlayer.
        if (getPlayerType() == 3) {
            startWhenInitPrepared.set(true);
        }
    }

    public void enableRebuildFeature(boolean enableRebuildFeature) {
        this.enableRebuildFeature = enableRebuildFeature;
        Log.i(TAG, "enableRebuildFeature " + this.enableRebuildFeature);
    }

    /**
     * Replaces all earlier entries; entries are copied, so later changes to the caller's map have
     * no effect here.
     */
    public void setCustomRebuildEvent(@NonNull Map<Pair<Integer, Integer>, Integer> customEvent) {
        customRebuildEvent.clear();
        customRebuildEvent.putAll(customEvent);
        Log.i(TAG, "setCustomRebuildEvent " + customRebuildEvent);
    }

    public void setStartupTimeoutMs(long startupTimeoutMs) {
        this.startupTimeoutMs = startupTimeoutMs;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // A null holder clears the surface.
        setSurface(sh != null ? sh.getSurface() : null);
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        this.surface = surface;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // The timeout counts from this call; onInfo cancels it on render start, otherwise
        // prepareTimeoutWork reports an error.
        super.prepareAsync();
        if (startupTimeoutMs > 0) {
            appHandler.postDelayed(prepareTimeoutWork, startupTimeoutMs);
        }
    }

    @Override
    public void release() {
        // Drops the pending timeout and any posted rebuild so neither runs against a released
        // player.
        appHandler.removeCallbacksAndMessages(null);
        super.release();
    }

    @Override
    public void setDrmInfo(final int drmType, boolean multiSession, String licenceServerUrl,
                           Map<String, String> drmHeaders, String reqMethod, byte[] offlineLicenseKeySetId, String offlineLicenseDrmInitInfo) {
        this.drmType = drmType;
        this.drmMultiSession = multiSession;
        this.drmLicenceServerUrl = licenceServerUrl;
        // Copied so later changes to the caller's map do not affect a rebuild; null becomes an
        // empty map.
        this.drmHeaders = drmHeaders != null ? new HashMap<>(drmHeaders) : new HashMap<>();
        this.drmReqMethod = reqMethod;
        this.drmOfflineLicenseKeySetId = offlineLicenseKeySetId;
        this.offlineLicenseDrmInitInfo = offlineLicenseDrmInitInfo;
        super.setDrmInfo(this.drmType, this.drmMultiSession, this.drmLicenceServerUrl,
                this.drmHeaders, this.drmReqMethod, this.drmOfflineLicenseKeySetId, this.offlineLicenseDrmInitInfo);
    }

    @Override
    protected void onPrepared(IMediaPlayer mp) {
        // rebuildInternalPlayer sets internalHashCode to 0, so events from the failing player are
        // dropped while a rebuild is pending.
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore prepared msg for " + mp);
            return;
        }
        // Checked before the init flag: a rebuilt player starts silently and returns, while the
        // first player also reaches super.onPrepared.
        if (startWhenRebuildPrepared.compareAndSet(true, false)) {
            start();
            return;
        }
        if (startWhenInitPrepared.compareAndSet(true, false)) {
            start();
        }
        super.onPrepared(mp);
    }

    @Override
    protected void onCompletion(IMediaPlayer mp) {
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore completed msg for " + mp);
            return;
        }
        super.onCompletion(mp);
    }

    @Override
    protected void onBufferingUpdate(IMediaPlayer mp, int percent) {
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore buffering update msg for " + mp);
            return;
        }
        super.onBufferingUpdate(mp, percent);
    }

    @Override
    protected void onSeekComplete(IMediaPlayer mp) {
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore seek completed msg for " + mp);
            return;
        }
        super.onSeekComplete(mp);
    }

    @Override
    protected void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore video size changed msg for " + mp);
            return;
        }
        super.onVideoSizeChanged(mp, width, height, sar_num, sar_den);
    }

    @Override
    protected boolean onInfo(IMediaPlayer mp, int what, int extra, String infoStr) {
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore info msg " + what + "," + extra + " for " + mp);
            return true;
        }
        if (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
            // A negative selected video track marks the stream audio only; extra is forced to 1
            // for the rest of this method and for super.onInfo.
            int videoTrackIndex = mp.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);
            if (videoTrackIndex < 0) {
                extra = 1;
                Log.w("AbsRapidMediaPlayer", "it is an audio only stream");
            }
        }
        // Rendering has begun, so the startup timeout must not fire.
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ||
                (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START && extra == 1)) {
            appHandler.removeCallbacks(prepareTimeoutWork);
        }
        if (SINGLE_INFO_EVENT_SET.contains(what)) {
            // A repeated single event is swallowed; for a repeated render start the outside
            // listener still gets BUFFERING_END tagged "16", which after a rebuild pairs with the
            // BUFFERING_START tagged "15" sent by rebuildInternalPlayerLock.
            if (notifiedEventList.contains(what)) {
                Log.w(TAG, "ignore info event what:" + what);
                if ((what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ||
                        (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START && extra == 1)) &&
                        outsideInfoListener != null) {
                    outsideInfoListener.onInfo(this, IMediaPlayer.MEDIA_INFO_BUFFERING_END, 0, String.valueOf(16));
                }
                return true;
            }
            notifiedEventList.add(what);
        }
        // Saves a successful play record on the first video render: an IjkMediaPlayer counts only
        // when getVideoDecoder returns 2, the Exo player uses whether its codec is hardware
        // accelerated, and any other player counts as true.
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (mp instanceof IjkMediaPlayer) {
                int vdecoder = ((IjkMediaPlayer) mp).getVideoDecoder();
                if (vdecoder == 2) {
                    savePlayRecord(true);
                }
            } else if ("tv.danmaku.ijk.media.exo.IjkExoMediaPlayer".equals(mp.getClass().getCanonicalName())) {
                MediaCodecInfo mediaCodecInfo = MediaCodecUtil.findMediaCodecInfo(mp.getVideoCodecName());
                savePlayRecord(MediaCodecUtil.isHardwareAccelerated(mediaCodecInfo));
            } else {
                savePlayRecord(true);
            }
        }
        return super.onInfo(mp, what, extra, infoStr);
    }

    @Override
    protected boolean onError(IMediaPlayer mp, int what, int extra) {
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore error msg " + what + "," + extra + " for " + mp);
            return true;
        }
        if (!enableRebuildFeature) {
            return super.onError(mp, what, extra);
        }
        // -1 means no rebuild; the branches below pick a target type.
        int reBuildType = -1;
        // These extras rebuild with the current player type.
        if (extra == 10002 || extra == 10003 || extra == 10004) {
            reBuildType = getPlayerType();
        } else if (extra == 999) {
            reBuildType = 3;
            savePlayRecord(false);
        } else {
            // Keys are distinct pairs, so at most one entry matches.
            for (Map.Entry<Pair<Integer, Integer>, Integer> entry : customRebuildEvent.entrySet()) {
                Pair<Integer, Integer> key = entry.getKey();
                int value = entry.getValue();
                if (what == key.first && extra == key.second) {
                    savePlayRecord(false);
                    Log.i(TAG, "rebuild player due to custom request " + key + ", " + value);
                    reBuildType = value;
                    break;
                }
            }
        }
        // Only a positive type rebuilds; a custom value of 0 or less falls through to the normal
        // error path.
        if (reBuildType > 0 && appHandler != null) {
            rebuildInternalPlayer(reBuildType, what, extra);
            return true;
        }
        return super.onError(mp, what, extra);
    }

    @Override
    protected void onTimedText(IMediaPlayer mp, IjkTimedText text) {
        if (mp.hashCode() != internalHashCode) {
            Log.i(TAG, "ignore time text msg for " + mp);
            return;
        }
        super.onTimedText(mp, text);
    }

    protected boolean isRebuilding() {
        return rebuilding.get();
    }

    protected void rebuildInternalPlayer(final int playerType, int what, int extra) {
        rebuildInternalPlayer(playerType, null, what, extra);
    }

    protected void rebuildInternalPlayer(final int playerType, final String newStreamUrl, int what, int extra) {
        Log.i(TAG, "prepare to rebuildInternalPlayer");
        // A refused rebuild reports the original error through super.onError with this wrapper as
        // the player.
        if (isMicroBlock && playerType != 1) {
            Log.e(TAG, "cant rebuild a mls to a none-ijkplayer");
            super.onError(this, what, extra);
            return;
        }
        if (isDrmStream && playerType == 3) {
            Log.e(TAG, "cant rebuild a drm to a amp");
            super.onError(this, what, extra);
            return;
        }
        // A request arriving during a rebuild is dropped without reporting its error.
        if (rebuilding.get()) {
            Log.w(TAG, "rebuilding now and ignore this request");
            return;
        }

        // Silences the old player at once; what and extra are kept for prepareTimeoutWork to
        // report if the rebuild fails or times out.
        internalHashCode = 0;
        rebuildWhat = what;
        rebuildExtra = extra;
        appHandler.post(() -> {
            // rebuilding is checked again when the task runs on appHandler's thread.
            if (!rebuilding.get()) rebuildInternalPlayerLock(playerType, newStreamUrl);
        });
    }

    private void rebuildInternalPlayerLock(final int playerType, final String newStreamUrl) {
        Log.i(TAG, "start to rebuildInternalPlayerLock");
        // Set before BUFFERING_START so isRebuilding is already true when listeners react.
        rebuilding.set(true);
        if (outsideInfoListener != null) {
            outsideInfoListener.onInfo(this, IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0, String.valueOf(15));
        }
        synchronized (rebuilding) {
            IMediaPlayer oldPlayer = getInternalPlayer();
            // The data source is read before release, which the old player needs to answer.
            String path = newStreamUrl != null ? newStreamUrl : oldPlayer.getDataSource();
            oldPlayer.stop();
            oldPlayer.release();
            final Pair<IMediaPlayer, Integer> pair =
                    playerBuilder.createMediaPlayer(contextRef.get(), playerType);
            setInternalPlayer(pair);

            IMediaPlayer newPlayer = pair.first;
            // Only DRM info stored by setDrmInfo with a non-zero type is reapplied.
            if (drmType != 0) {
                newPlayer.setDrmInfo(drmType, drmMultiSession, drmLicenceServerUrl, drmHeaders, drmReqMethod,
                        drmOfflineLicenseKeySetId, offlineLicenseDrmInitInfo);
            }
            newPlayer.setSurface(surface);
            try {
                newPlayer.setDataSource(path);
            } catch (IOException e) {
                // The rebuild ends here, and the error that caused it is reported once, as a
                // startup timeout would report it.
                e.printStackTrace();
                rebuilding.set(false);
                appHandler.removeCallbacks(prepareTimeoutWork);
                prepareTimeoutWork.run();
                return;
            }
            // Set before prepareAsync so onPrepared finds it even if prepared arrives quickly.
            startWhenRebuildPrepared.set(true);
            newPlayer.prepareAsync();
        }
        rebuilding.set(false);
        Log.i(TAG, "finish to rebuildInternalPlayerLock");
    }

    /**
     * Reports through super.onError, bypassing this class's rebuild logic; with no stored rebuild
     * reason it reports -12001/981, else the stored codes, which are then cleared. Example: a
     * rebuild for extra 10003 whose setDataSource throws reports (what, 10003) once, and a later
     * timeout would report -12001/981.
     */
    private final Runnable prepareTimeoutWork = () -> {
        if (rebuildWhat == 0 && rebuildExtra == 0) {
            super.onError(getInternalPlayer(), -12001, 981);
        } else {
            super.onError(getInternalPlayer(), rebuildWhat, rebuildExtra);
            rebuildWhat = 0;
            rebuildExtra = 0;
        }
    };

    /**
     * Gathers codec, profile, level and size for the current player type and saves them with the
     * result; with several video tracks the last one wins.
     */
    private void savePlayRecord(boolean result) {
        int playerType = getPlayerType();
        String codec = null;
        int profile = -1;
        int level = -1;
        int width = getVideoWidth();
        int height = getVideoHeight();
        // Type 1 reads everything from the track format and falls back to its width and height
        // when the player reports 0.
        if (playerType == 1) {
            final ITrackInfo[] trackInfo = getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++) {
                ITrackInfo iTrackInfo = trackInfo[i];
                if (iTrackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    codec = iTrackInfo.getFormat().getString("codec_name");
                    profile = iTrackInfo.getFormat().getInteger("codec_profile_id");
                    level = iTrackInfo.getFormat().getInteger("codec_level");
                    if (width == 0 || height == 0) {
                        width = iTrackInfo.getFormat().getInteger("width");
                        height = iTrackInfo.getFormat().getInteger("height");
                    }
                }
            }
        } else if (playerType == 2) {
            final ITrackInfo[] trackInfo = getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++) {
                ITrackInfo iTrackInfo = trackInfo[i];
                if (iTrackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    codec = iTrackInfo.getFormat().getString("codec_name");
                    Pair<Integer, Integer> profileAndLevel = MediaCodecUtil.getCodecProfileAndLevel(codec);
                    if (profileAndLevel != null) profile = profileAndLevel.first;
                    if (profileAndLevel != null) level = profileAndLevel.second;
                }
            }
        } else if (playerType == 3) {
            AndroidMediaPlayer androidMediaPlayer = (AndroidMediaPlayer) getInternalPlayer();
            MediaPlayer mediaPlayer = androidMediaPlayer.getInternalMediaPlayer();
            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++) {
                MediaPlayer.TrackInfo iTrackInfo = trackInfo[i];
                if (iTrackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    // obtain format
                    Parcel p = Parcel.obtain();
                    iTrackInfo.writeToParcel(p, 0);
                    p.setDataPosition(0);
                    p.readInt();
                    codec = p.readString();
                    p.recycle();
                    profile = 0;
                    level = 0;
                }
            }
        }
        // Any missing field drops the record; e.g. type 2 with getCodecProfileAndLevel returning
        // null keeps profile at -1 and only logs.
        if (codec == null || width <= 0 || height <= 0 || profile < 0 || level < 0) {
            Log.e(TAG, "invalid record "
                    + "playerType:" + playerType
                    + ",codec:" + codec
                    + ",profile:" + profile
                    + ",level:" + level
                    + ",width:" + width
                    + ",height:" + height
                    + ",success:" + result);
            return;
        }
        codec = formatCodec(codec);
        PlayRecordManager.getInstance().savePlayRecord(
                playerType, codec2mime(codec), codec, profile, level, width, height, result);
    }

    /**
     * Order matters: "avc1.42C01F" contains "avc1" and must match before "avc", or it would become
     * "avc"; an unmatched string is returned unchanged.
     */
    private String formatCodec(String codec) {
        if (codec.contains("avc1")) {
            codec = "avc1"; // avc1.42C01F
        } else if (codec.contains("avc2")) {
            codec = "avc2"; // avc2.42C01F
        } else if (codec.contains("avc")) {
            codec = "avc";
        } else if (codec.contains("h264")) {
            codec = "h264";
        } else if (codec.contains("hevc")) {
            codec = "hevc";
        } else if (codec.contains("hvc1")) {
            codec = "hvc1"; // hvc1.1.4.L123
        } else if (codec.contains("hev1")) {
            codec = "hev1"; // hev1.1.4.L123
        } else if (codec.contains("h265")) {
            codec = "h265";
        }
        return codec;
    }

    /**
     * Groups normalised codecs into "h264" or "h265", e.g. "hvc1" gives "h265"; anything else is
     * returned as is.
     */
    private String codec2mime(String codec) {
        if (codec.contains("avc") || codec.contains("h264")) {
            return "h264";
        }
        if (codec.contains("hevc") || codec.contains("hvc1") || codec.contains("hev1") || codec.contains("h265")) {
            return "h265";
        }
        return codec;
    }
}
