/*
 * Logs each player lifecycle event with the seconds elapsed since creation, the wrapper's hash and
 * the current source Uri, and derives timings from pairs of events. A start-of-step call
 * (prepareAsync, seekTo, stopStart, releaseStart, buffering start info) stores System.nanoTime in
 * a field, and the matching end event subtracts it and passes milliseconds to a performance hook
 * that here only logs. setPlayerType must come first, because it sets the creation time that
 * logEvent and releaseFinished measure from. The class and its hooks are public and non-final, so
 * subclasses can override the hooks.
 */
package com.dratatix.stream.rapid.player;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 播放器状态、性能统计的默认实现，打LOG
 */
public class DefaultPlayerStatistic implements PlayerStatistic {
    private static final String TAG = "DefaultPlayerStatistic";
    private int playerType;
    private int playerHash;
    /**
     * Zero until setPlayerType runs. releaseFinished takes zero to mean the player was never
     * created and skips its summary.
     */
    private long createdTimeNs;
    private long preparingTimeNs;
    private long bufferingStartTimeNs;
    private long seekStartTimeNs;
    private long stopStartTimeNs;
    private long stopEndTimeNs;
    private long releaseStartTimeNs;
    @Nullable
    private String startupInfo;
    @Nullable
    private String bufferingStartReason;
    @Nullable
    private Uri sourceUri;

    private void logEvent(@NonNull String eventName) {
        // Converts nanoseconds to seconds: 2,500,000,000 ns / 1,000,000 / 1000 gives 2.50 in the
        // log. Before setPlayerType the base is 0, so the value shown is System.nanoTime itself in
        // seconds.
        float elapsedTimeS = (System.nanoTime() - createdTimeNs) / 1000000f / 1000f;
        Log.d(TAG, String.format("%s [eventTime=%.2f, hash=%x, uri:%s]", eventName, elapsedTimeS, playerHash, sourceUri));
    }

    @Override
    public void setPlayerType(int type, int hashCode) {
        playerType = type;
        playerHash = hashCode;
        createdTimeNs = System.nanoTime();
        logEvent("created");
    }

    @Override
    public void setDataSource(@NonNull Uri uri) {
        // Logs before storing, so this line still shows the previous source Uri at its end.
        logEvent("setDataSource " + uri);
        sourceUri = uri;
    }

    @Override
    public void prepareAsync() {
        logEvent("prepareAsync");
        preparingTimeNs = System.nanoTime();
    }

    @Override
    public void start() {
        logEvent("start");
    }

    @Override
    public void stopStart() {
        logEvent("stopStart");
        stopStartTimeNs = System.nanoTime();
    }

    @Override
    public void stopFinished() {
        logEvent("stopFinished");
        stopEndTimeNs = System.nanoTime();
    }

    @Override
    public void pause() {
        logEvent("pause");
    }

    @Override
    public void seekTo(long msec) {
        logEvent("seekTo " + msec);
        seekStartTimeNs = System.nanoTime();
    }

    @Override
    public void releaseStart() {
        logEvent("releaseStart");
        releaseStartTimeNs = System.nanoTime();
    }

    @Override
    public void releaseFinished() {
        logEvent("releaseFinished");
        if (createdTimeNs == 0) {
            return;
        }

        long currentTimeNs = System.nanoTime();
        // Each difference is divided by 1,000,000 to get milliseconds, e.g. 45,000,000 ns gives 45
        // ms. If stop was never called, both stop fields are 0 and the stop time comes out as 0.
        long stopTimeMs = (stopEndTimeNs - stopStartTimeNs) / 1000000;
        long releaseTimeMs = (currentTimeNs - releaseStartTimeNs) / 1000000;
        // Lifecycle time is measured from the last setPlayerType call, which runs on every
        // delegate swap, not from the wrapper's first creation.
        long lifecycleTimeMs = (currentTimeNs - createdTimeNs) / 1000000;

        releasePerformance(stopTimeMs, releaseTimeMs, lifecycleTimeMs);
    }

    @Override
    public void reset() {
        logEvent("reset");
    }

    @Override
    public void onError(int what, int extra) {
        logEvent("onError what:" + what + ",extra:" + extra);
    }

    @Override
    public void onInfo(int what, int extra, @Nullable String info) {
        logEvent("onInfo:" + infoCode2String(what) + ",extra:" + extra + ",info:" + info);

        switch (what) {
            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                // Audio render start counts as the first render only when extra is 1. In that case
                // it falls through to the same startup reporting as video render start.
                if (extra != 1) {
                    break;
                }
                // fall through
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // A startup_info (904) event seen earlier supplies the JSON. Otherwise a minimal
                // one is built from the time since prepareAsync, e.g. rendering 350 ms after
                // prepareAsync gives {video_render:350}. startupInfo is kept, so a later
                // render-start event reports the same JSON again.
                if (startupInfo == null) { // calculate startupInfo
                    long videoRenderTimeMs = (System.nanoTime() - preparingTimeNs) / 1000000;
                    startupInfo = String.format("{video_render:%s}", videoRenderTimeMs);
                }
                try {
                    JSONObject jsonObject = new JSONObject(startupInfo);
                    startupPerformance(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 904: // startup info
                startupInfo = info;
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                bufferingStartTimeNs = System.nanoTime();
                bufferingStartReason = info;
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Duration since the last buffering start. extra is passed as the buffering type,
                // along with the stored start reason and the end info.
                long bufferTimeMs = (System.nanoTime() - bufferingStartTimeNs) / 1000000;
                bufferingPerformance(extra, bufferTimeMs, bufferingStartReason, info);
                break;
            case IMediaPlayer.MEDIA_INFO_VIDEO_SEEK_RENDERING_START:
                // Seek time runs from the last seekTo to the first frame rendered after the seek.
                long seekTimeMs = (System.nanoTime() - seekStartTimeNs) / 1000000;
                seekPerformance(seekTimeMs);
                break;
        }
    }

    @Override
    public void onCompletion() {
        logEvent("onCompletion");
    }

    @Override
    public void onStatusChanged(@NonNull Map<String, String> paramMap) {
        logEvent("onStatusChanged:" + paramMap);
    }

    @Override
    public void onSeekComplete() {
        // player type 1 reports seek time through onInfo(MEDIA_INFO_VIDEO_SEEK_RENDERING_START)
        if (playerType != 1) {
            // For player types other than 1, the seek is timed from seekTo to seek completion.
            long seekTimeMs = (System.nanoTime() - seekStartTimeNs) / 1000000;
            seekPerformance(seekTimeMs);
        }
    }

    @Override
    public void startupPerformance(@Nullable JSONObject jsonObject) {
        logEvent("startupPerformance:" + jsonObject);
    }

    @Override
    public void downloadPerformance(@NonNull Map<String, Object> paramMap) {
    }

    @Override
    public void bufferingPerformance(int type, long bufferMs, @Nullable String reason, @Nullable String eventArgs) {
        logEvent("bufferingPerformance " + bufferMs + ", " + reason + ", " + eventArgs);
    }

    @Override
    public void seekPerformance(long seekMs) {
        logEvent("seekPerformance " + seekMs);
    }

    @Override
    public void releasePerformance(long stopTimeMs, long releaseTimeMs, long lifecycleTimeMs) {
        logEvent("releasePerformance " + stopTimeMs + ", " + releaseTimeMs + ", " + lifecycleTimeMs);
    }

    /**
     * Gives names to known info codes for logging. Any other code is printed as its decimal
     * number.
     */
    private static String infoCode2String(int info) {
        switch (info) {
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return "video_rendering_start";
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                return "buffering_start";
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                return "buffering_end";
            case 903:
                return "stream_format_summary";
            case 904:
                return "startup_info";
            case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                return "video_rotation_changed";
            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                return "audio_rendering_start";
            case IMediaPlayer.MEDIA_INFO_AUDIO_DECODED_START:
                return "audio_decoded_start";
            case IMediaPlayer.MEDIA_INFO_VIDEO_DECODED_START:
                return "video_decoded_start";
            case IMediaPlayer.MEDIA_INFO_OPEN_INPUT:
                return "open_input";
            case IMediaPlayer.MEDIA_INFO_FIND_STREAM_INFO:
                return "find_stream_info";
            case IMediaPlayer.MEDIA_INFO_COMPONENT_OPEN:
                return "component_open";
            case IMediaPlayer.MEDIA_INFO_VIDEO_SEEK_RENDERING_START:
                return "video_seek_rendering_start";
            case IMediaPlayer.MEDIA_INFO_AUDIO_SEEK_RENDERING_START:
                return "audio_seek_rendering_start";
            case 10010:
                return "first_video_frame";
            case 10011:
                return "first_audio_frame";
            case 10012:
                return "drm_key_loaded";
            default:
                return String.valueOf(info);
        }
    }
}
