/*
 * Stand-in for the ijkplayer library's wrapper of the platform player: hands every call on to
 * android.media.MediaPlayer (track info and selection too) and its callbacks back to the
 * IMediaPlayer listeners.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Unlike ijkplayer's AndroidMediaPlayer, which feeds an IMediaDataSource to the platform player on
 * Android 6.0 and later, this one inherits the base method, which throws
 * UnsupportedOperationException.
 */
public class AndroidMediaPlayer extends AbstractMediaPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public AndroidMediaPlayer() {
        mediaPlayer.setOnPreparedListener(mp -> notifyOnPrepared());
        mediaPlayer.setOnCompletionListener(mp -> notifyOnCompletion());
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> notifyOnBufferingUpdate(percent));
        mediaPlayer.setOnSeekCompleteListener(mp -> notifyOnSeekComplete());
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> notifyOnVideoSizeChanged(width, height, 1, 1));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> notifyOnError(what, extra));
        mediaPlayer.setOnInfoListener((mp, what, extra) -> notifyOnInfo(what, extra));
    }

    public MediaPlayer getInternalMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mediaPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        dataSource = uri.toString();
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        dataSource = uri.toString();
        mediaPlayer.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // The path goes to the platform player as given, whereas ijkplayer's version first turns a
        // file: Uri into its plain path.
        dataSource = path;
        mediaPlayer.setDataSource(path);
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        mediaPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        mediaPlayer.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        mediaPlayer.pause();
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        mediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // The platform player gives -1 when no duration is known, so this can be -1 where
        // IjkExoMediaPlayer gives 0.
        return mediaPlayer.getDuration();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] infos = mediaPlayer.getTrackInfo();
        ITrackInfo[] tracks = new ITrackInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            MediaFormat format = infos[i].getFormat();
            tracks[i] = ITrackInfo.of(infos[i].getTrackType(), format != null ? format : new MediaFormat());
        }
        return tracks;
    }

    @Override
    public int getSelectedTrack(int trackType) {
        return mediaPlayer.getSelectedTrack(trackType);
    }

    @Override
    public void selectTrack(int track) {
        mediaPlayer.selectTrack(track);
    }

    @Override
    public void deselectTrack(int track) {
        mediaPlayer.deselectTrack(track);
    }

    @Override
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setSpeed(float speed) {
        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
    }

    @Override
    public String getVideoCodecName() {
        return null;
    }
}
