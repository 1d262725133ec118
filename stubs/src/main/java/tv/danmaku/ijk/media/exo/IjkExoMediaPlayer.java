/*
 * Stand-in for the ijkplayer library's ExoPlayer wrapper: hands the IMediaPlayer calls on to an
 * ExoPlayer, built by createExoPlayer when the data source is set, and its events back to the
 * IMediaPlayer listeners (errors as what -2 with ExoPlayer's error code).
 */
package tv.danmaku.ijk.media.exo;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.FileDescriptor;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public class IjkExoMediaPlayer extends AbstractMediaPlayer {
    private final Context context;
    private final DefaultBandwidthMeter defaultBandwidthMeter;
    private ExoPlayer exoPlayer;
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
        if (exoPlayer == null) {
            exoPlayer = createExoPlayer(context, null, defaultBandwidthMeter);
            exoPlayer.addListener(playerListener);
            exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onVideoDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    videoDecoderName = decoderName;
                }
            });
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(path));
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        throw new UnsupportedOperationException("FileDescriptor is not supported");
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (exoPlayer != null) exoPlayer.setVideoSurfaceHolder(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        if (exoPlayer != null) exoPlayer.setVideoSurface(surface);
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (exoPlayer == null) throw new IllegalStateException("no data source");
        exoPlayer.prepare();
    }

    @Override
    public void start() throws IllegalStateException {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void stop() throws IllegalStateException {
        if (exoPlayer != null) exoPlayer.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public int getVideoWidth() {
        return exoPlayer == null ? 0 : exoPlayer.getVideoSize().width;
    }

    @Override
    public int getVideoHeight() {
        return exoPlayer == null ? 0 : exoPlayer.getVideoSize().height;
    }

    @Override
    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        exoPlayer.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return exoPlayer == null || exoPlayer.getDuration() == C.TIME_UNSET ? 0 : exoPlayer.getDuration();
    }

    @Override
    public void release() {
        if (exoPlayer != null) exoPlayer.release();
    }

    @Override
    public void reset() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        prepared = false;
    }

    @Override
    public int getAudioSessionId() {
        return exoPlayer == null ? 0 : exoPlayer.getAudioSessionId();
    }

    @Override
    public void setLooping(boolean looping) {
        exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    @Override
    public boolean isLooping() {
        return exoPlayer != null && exoPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        exoPlayer.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public void setSpeed(float speed) {
        exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public String getVideoCodecName() {
        return videoDecoderName;
    }
}
