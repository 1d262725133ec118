/*
 * Stand-in for the ijkplayer library's ExoPlayer wrapper: hands the IMediaPlayer calls on to an
 * ExoPlayer, built by createExoPlayer when the data source is set, and its events back to the
 * IMediaPlayer listeners (errors as what -2 with ExoPlayer's error code). An ExoPlayer must be used
 * from the thread it was built on: every wrapper builds and calls its ExoPlayer on one shared
 * player thread, whichever thread a call comes from, and the listeners hear from that thread. A
 * surface given before the ExoPlayer exists is kept for it. Track info is ExoPlayer's current
 * tracks, with the codecs string (such as avc1.64001F) as codec_name.
 */
package tv.danmaku.ijk.media.exo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.MediaFormatUtil;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Does less than a full player: selectTrack and deselectTrack are the base's empty methods, and a
 * FileDescriptor source throws. Headers given with a Uri are dropped on the way to the String
 * setDataSource.
 */
public class IjkExoMediaPlayer extends AbstractMediaPlayer {
    private static final Handler playerThread = startPlayerThread();

    private final Context context;
    private final DefaultBandwidthMeter defaultBandwidthMeter;
    private ExoPlayer exoPlayer;
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private String videoDecoderName;
    private boolean prepared;
    private boolean buffering;

    public IjkExoMediaPlayer(Context context) {
        this.context = context.getApplicationContext();
        this.defaultBandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
    }

    public ExoPlayer createExoPlayer(Context context, TrackSelector trackSelector, BandwidthMeter bandwidthMeter) {
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context).setBandwidthMeter(bandwidthMeter);
        if (trackSelector != null) builder.setTrackSelector(trackSelector);
        return builder.build();
    }

    public ExoPlayer getInnerPlayer() {
        return exoPlayer;
    }

    private static Handler startPlayerThread() {
        HandlerThread thread = new HandlerThread("IjkExoPlayer");
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Runs a call on the player thread and waits for it; its exception reaches the caller. */
    private <T> T onPlayerThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        if (Looper.myLooper() == playerThread.getLooper()) {
            task.run();
        } else {
            playerThread.post(task);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private void runOnPlayerThread(Runnable run) {
        onPlayerThread(Executors.callable(run));
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY && !prepared) {
                prepared = true;
                notifyOnPrepared();
            } else if (state == Player.STATE_BUFFERING && prepared && !buffering) {
                buffering = true;
                notifyOnInfo(MEDIA_INFO_BUFFERING_START, 0);
            } else if (state == Player.STATE_READY && buffering) {
                buffering = false;
                notifyOnInfo(MEDIA_INFO_BUFFERING_END, 0);
            } else if (state == Player.STATE_ENDED) {
                notifyOnCompletion();
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            notifyOnError(-2, error.errorCode);
        }

        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            notifyOnVideoSizeChanged(videoSize.width, videoSize.height, 1, 1);
        }

        @Override
        public void onRenderedFirstFrame() {
            notifyOnInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    };

    @Override
    public void setDataSource(String path) {
        dataSource = path;
        runOnPlayerThread(() -> setDataSourceOnPlayerThread(path));
    }

    private void setDataSourceOnPlayerThread(String path) {
        if (exoPlayer == null) {
            exoPlayer = createExoPlayer(context, null, defaultBandwidthMeter);
            exoPlayer.addListener(playerListener);
            exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onVideoDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    videoDecoderName = decoderName;
                }
            });
            if (surface != null) exoPlayer.setVideoSurface(surface);
            if (surfaceHolder != null) exoPlayer.setVideoSurfaceHolder(surfaceHolder);
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(path));
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        throw new UnsupportedOperationException("FileDescriptor is not supported");
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        runOnPlayerThread(() -> {
            surfaceHolder = sh;
            if (exoPlayer != null) exoPlayer.setVideoSurfaceHolder(sh);
        });
    }

    @Override
    public void setSurface(Surface surface) {
        runOnPlayerThread(() -> {
            this.surface = surface;
            if (exoPlayer != null) exoPlayer.setVideoSurface(surface);
        });
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (exoPlayer == null) throw new IllegalStateException("no data source");
        runOnPlayerThread(exoPlayer::prepare);
    }

    @Override
    public void start() throws IllegalStateException {
        runOnPlayerThread(() -> exoPlayer.setPlayWhenReady(true));
    }

    @Override
    public void stop() throws IllegalStateException {
        if (exoPlayer != null) runOnPlayerThread(exoPlayer::stop);
    }

    @Override
    public void pause() throws IllegalStateException {
        runOnPlayerThread(() -> exoPlayer.setPlayWhenReady(false));
    }

    @Override
    public int getVideoWidth() {
        return exoPlayer == null ? 0 : onPlayerThread(() -> exoPlayer.getVideoSize().width);
    }

    @Override
    public int getVideoHeight() {
        return exoPlayer == null ? 0 : onPlayerThread(() -> exoPlayer.getVideoSize().height);
    }

    @Override
    public boolean isPlaying() {
        return exoPlayer != null && onPlayerThread(() -> exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY);
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        runOnPlayerThread(() -> exoPlayer.seekTo(msec));
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer == null ? 0 : onPlayerThread(exoPlayer::getCurrentPosition);
    }

    @Override
    public long getDuration() {
        // ExoPlayer gives C.TIME_UNSET while the duration is unknown, and this turns it into 0;
        // android.media.MediaPlayer gives -1 for an unknown duration.
        long duration = exoPlayer == null ? C.TIME_UNSET : onPlayerThread(exoPlayer::getDuration);
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public void release() {
        if (exoPlayer != null) runOnPlayerThread(exoPlayer::release);
    }

    @Override
    public void reset() {
        if (exoPlayer != null) {
            runOnPlayerThread(() -> {
                exoPlayer.stop();
                exoPlayer.clearMediaItems();
            });
        }
        prepared = false;
    }

    @Override
    public int getAudioSessionId() {
        return exoPlayer == null ? 0 : onPlayerThread(exoPlayer::getAudioSessionId);
    }

    @Override
    public void setLooping(boolean looping) {
        runOnPlayerThread(() -> exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF));
    }

    @Override
    public boolean isLooping() {
        return exoPlayer != null && onPlayerThread(exoPlayer::getRepeatMode) == Player.REPEAT_MODE_ONE;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // ExoPlayer has one volume for all channels, so the two sides are averaged (0.2 and 1.0
        // give 0.6) and any balance between them is lost, unlike android.media.MediaPlayer, which
        // sets each side.
        runOnPlayerThread(() -> exoPlayer.setVolume((leftVolume + rightVolume) / 2));
    }

    @Override
    public void setSpeed(float speed) {
        runOnPlayerThread(() -> exoPlayer.setPlaybackParameters(new PlaybackParameters(speed)));
    }

    @Override
    public String getVideoCodecName() {
        // This is the name of the decoder ExoPlayer set up, written on the player thread by the
        // analytics listener. It is null until a video decoder is set up, and reset does not clear
        // it.
        return videoDecoderName;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return onPlayerThread(() -> {
            List<ITrackInfo> tracks = new ArrayList<>();
            for (Tracks.Group group : currentTrackGroups()) {
                for (int i = 0; i < group.length; i++) {
                    tracks.add(ITrackInfo.of(trackType(group.getType()),
                            MediaFormatUtil.createMediaFormatFromFormat(group.getTrackFormat(i))));
                }
            }
            return tracks.toArray(new ITrackInfo[0]);
        });
    }

    @Override
    public int getSelectedTrack(int trackType) {
        return onPlayerThread(() -> {
            int index = 0;
            for (Tracks.Group group : currentTrackGroups()) {
                for (int i = 0; i < group.length; i++, index++) {
                    if (trackType(group.getType()) == trackType && group.isTrackSelected(i)) return index;
                }
            }
            return -1;
        });
    }

    private List<Tracks.Group> currentTrackGroups() {
        return exoPlayer == null ? new ArrayList<>() : exoPlayer.getCurrentTracks().getGroups();
    }

    private static int trackType(int exoTrackType) {
        return exoTrackType == C.TRACK_TYPE_VIDEO ? ITrackInfo.MEDIA_TRACK_TYPE_VIDEO
                : exoTrackType == C.TRACK_TYPE_AUDIO ? ITrackInfo.MEDIA_TRACK_TYPE_AUDIO
                : ITrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
    }
}
