/*
 * Drives playback of an agent stream: prepareAsync starts a stream through RapidAgentSDK with this
 * object as the listener, and the SDK answers through onPrtEvent. When the proxy-ready event
 * arrives, the internal player gets its data source and prepares; on later proxy-ready events it
 * is rebuilt instead. Surface, display, prepare and release calls on the internal player go
 * through one shared work thread when dispatchAsync is set. Engine metrics from onPrtMetric and
 * internal player counters are merged into the metrics map or sent to the status reporter. On
 * release, the ideal packet count and last bandwidth are saved to shared preferences.
 */
package com.dratatix.stream.rapid.agent.standard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.agent.ConfigParser;
import com.dratatix.stream.rapid.agent.RapidAgentCall;
import com.dratatix.stream.rapid.agent.RapidAgentCatchupUri;
import com.dratatix.stream.rapid.agent.RapidAgentSDK;
import com.dratatix.stream.rapid.agent.RapidAgentUri;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.util.DeviceIds;
import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilder;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class StandardPlayer extends RapidMediaPlayer
        implements RapidAgentPlayer, RapidAgentSDK.OnPlayListener {

    public static final HandlerThread workThread;
    public static final Handler workHandler;
    /**
     * Static and shared by every player instance, keyed by stream id. onDrmInitInfo fills it, and
     * prepareAsync reads it back before a stream starts.
     */
    public static final Map<String, String> drmInitInfoCache = new HashMap<>();

    static {
        // Started in the static initializer so that the looper exists before workHandler is built;
        // every instance then queues onto this single thread.
        workThread = new HandlerThread("RapidPlayerWork");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    public final PlayerStatisticReporter statusListener;
    public final RapidPlayerBuilder playerBuilder;
    /**
     * Set when a time-shift seek starts and cleared by the first rendering-start info, which then
     * reports the seek as complete. While it is set, another seek falls through to super.seekTo.
     */
    public final AtomicBoolean seekPending = new AtomicBoolean();

    /**
     * Stays false until the first proxy-ready event. After that, a new proxy-ready event rebuilds
     * the internal player, and restartStream reports a buffering start.
     */
    public boolean prepared = false;
    public boolean drmEnabled;
    public long prepareStartMs;
    public long bufferingStartMs;

    public long timeShiftBase; // timeShift的视频的结束时间
    public long timeShiftOffset; // timeShift视频的当前时间相对直播流的偏移
    public RapidAgentUri uri;
    public RapidAgentCall call;
    public float smoothedOutputFps = 0.0f;
    public float smoothedDecodeFps = 0.0f;
    public int playerDelayMs = 0;
    public boolean dispatchAsync;

    public RapidAgentPlayer.OnStreamMetricListener metricListener;
    public RapidAgentPlayer.OnStreamStateListener stateListener;
    public RapidAgentCall.OnStateChangedListener callStateListener;
    public final Map<String, Object> metrics = new HashMap<>();
    /**
     * A monotonic millisecond time; while it is 0, onPrtMetric has no baseline and computes no
     * bitrate.
     */
    public long lastSampleTimeMs = 0;
    public int forwardDelayMs;
    public int engineDelayMs;
    public int recvOkCount = 0;
    public int fecRecvCount = 0;
    public int noFecRecvCount = 0;
    public long blockCount = 0; // 微块播放时，读取的微块计数
    /**
     * The previous micro-block callback time, used to compute segment_cost in onNativeInvoke.
     */
    public long lastSegmentTimeMs = 0;
    /**
     * Comes from info 905 and is saved on release under a key for the current micro-block level.
     */
    public int idealPacketCount = 0;
    /**
     * The listener's last bitrate after each downloaded segment; it is saved on release when
     * positive.
     */
    public long bandwidth = 0;

    public StandardPlayer(@Nullable Context context,
                   int playerType,
                   Map<String, String> params,
                   PlayerStatisticReporter statusListener,
                   RapidPlayerBuilder playerBuilder) {
        super(context, playerType, params, statusListener, playerBuilder);
        this.statusListener = statusListener;
        this.playerBuilder = playerBuilder;
    }

    /**
     * Runs on appHandler when micro blocks become unavailable. It turns micro blocks off, stops
     * the internal player and the current call, then starts a new stream. The next proxy-ready
     * event then goes through the prepared branch of setSourceAndPrepare, which sends the matching
     * buffering end. If startStream throws, the error is only printed and call stays null.
     */
    private void restartStream() {
        if (prepared) {
            super.outsideInfoListener.onInfo(this, IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0, String.valueOf(15));
        }
        uri.setMicroBlock(false, 0);
        super.stop();
        stopStream();
        try {
            call = RapidAgentSDK.startStream(uri, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With dispatchAsync set, this returns before the runnable runs. Calls still run in the order
     * they were posted, because the thread has one looper.
     */
    public final void postOrRun(Runnable runnable) {
        if (dispatchAsync) {
            workHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public final void handleEvent(int eventType, String source, String trackType) throws IOException {
        switch (eventType) {
            case RapidAgentSDK.EVENT_MB_NOT_AVAILABLE:
                Log.i("RapidAgentStandardPlayer", "restart the stream");
                if (appHandler != null) {
                    // If appHandler is null, the restart is skipped.
                    appHandler.post(this::restartStream);
                }
                break;
            case RapidAgentSDK.EVENT_PROXY_READY:
                setSourceAndPrepare(source);
                break;
            case RapidAgentSDK.EVENT_SEGMENT_DOWNLOADED:
                BandwidthSampleListener listener = playerBuilder.getSegmentDownloadedListener();
                if (listener != null) {
                    listener.onSegmentDownloaded(source);
                    // For RapidBandwidthMeter, this is the value cached by its last
                    // getBitrateEstimate call, not a value recomputed from this sample.
                    bandwidth = listener.getLastBitrate();
                }
                break;
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
            case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
            case RapidAgentSDK.EVENT_PROXY_VERIFY:
            case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
            case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                // The player and stream are stopped first, and then the event type is reported as
                // the error extra.
                super.stop();
                stopStream();
                onError(getInternalPlayer(), STREAM_ERROR_MSG, eventType);
                break;
            case RapidAgentSDK.EVENT_CHANGE_STREAM_RESTART_PLAYER:
                if (appHandler != null) {
                    rebuildInternalPlayer(getPlayerType(), -12001, RapidAgentSDK.EVENT_CHANGE_STREAM_RESTART_PLAYER);
                }
                break;
            case RapidAgentSDK.EVENT_CHANGE_PRT_SERVER_ID:
            case RapidAgentSDK.EVENT_VIDEO_BUFFER_REACH_MAX_SIZE:
            case RapidAgentSDK.EVENT_CONNECT_TOKEN_EXPIRED:
                // Forwarded as info STREAM_INFO_MSG with "source,trackType" as the text.
                onInfo(getInternalPlayer(), STREAM_INFO_MSG, eventType, source + "," + trackType);
                break;
            default:
                break;
        }
    }

    /**
     * The source is the proxy address from the proxy-ready event.
     */
    public final void setSourceAndPrepare(String source) throws IOException {
        if (prepared) {
            super.outsideInfoListener.onInfo(this, IMediaPlayer.MEDIA_INFO_BUFFERING_END, 0, String.valueOf(16));
            rebuildInternalPlayer(getPlayerType(), source, -12001, RapidAgentSDK.EVENT_MB_NOT_AVAILABLE);
        } else {
            setDataSource(source);
            // super::prepareAsync is used because this class's own prepareAsync would start
            // another stream instead of preparing the internal player.
            postOrRun(super::prepareAsync);
        }
        prepared = true;
        // Both baselines restart here, so the next bitrate and segment_cost are measured from this
        // moment.
        lastSampleTimeMs = System.nanoTime() / 1000000;
        lastSegmentTimeMs = lastSampleTimeMs;
    }

    public final void stopStream() {
        Log.e("RapidAgentStandardPlayer", "stop stream " + call);
        // Clearing call makes a repeated stop do nothing, and makes updateTokens and sendFrontLog
        // return early.
        if (call != null) {
            RapidAgentSDK.stopStream(call);
            call = null;
        }
    }

    /**
     * 获取video的总时长
     */
    @Override
    public long getDuration() {
        if (timeShiftBase > 0) {
            // A positive base assumes the uri is a catchup uri. The duration becomes now minus the
            // EPG start and also replaces timeShiftBase. Example: EPG start 1,000,000 and now
            // 1,600,000 give 600,000.
            long epgStart = Long.parseLong(((RapidAgentCatchupUri) uri).getEpgStart());
            timeShiftBase = System.currentTimeMillis() - epgStart;
            return timeShiftBase;
        }
        return super.getDuration();
    }

    /**
     * 获取当前播放位置
     */
    @Override
    public long getCurrentPosition() {
        long position = super.getCurrentPosition();
        if (timeShiftBase > 0) {
            position += timeShiftOffset;
        }
        return position;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        postOrRun(() -> super.setDisplay(sh));
    }

    @Override
    public void setSurface(Surface surface) {
        postOrRun(() -> {
            super.setSurface(surface);
        });
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Used by onInfo to log how long loading and the first frame took.
        prepareStartMs = System.nanoTime() / 1000000;
        if (drmEnabled && drmInitInfoCache.containsKey(uri.getStreamId())) {
            // Cached DRM info is applied before the stream starts, so a stream that played before
            // reuses it.
            updateDrmInitInfo(drmInitInfoCache.get(uri.getStreamId()));
        }

        try {
            // The internal player is not prepared here; that waits for the proxy-ready event in
            // handleEvent.
            call = RapidAgentSDK.startStream(uri, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(long position) throws IllegalStateException {
        // timeShift功能专用
        if (uri instanceof RapidAgentCatchupUri && ((RapidAgentCatchupUri) uri).isTimeShift()) {
            if (seekPending.compareAndSet(false, true)) {
                // Example: base 600,000 and position 540,000 give a delay of 60. The offset is
                // then the base minus the delay, read back from the uri and multiplied by 1000;
                // with 60 that is 540,000. The internal player is rebuilt, and the seek is
                // completed later in onInfo.
                long delay = (timeShiftBase - position) / 1000;
                Log.i("RapidAgentStandardPlayer", "timeShiftSeekTo " + delay);
                ((RapidAgentCatchupUri) uri).setTimeShiftDelay(delay);
                call.requestTimeShiftData(delay);
                timeShiftOffset = timeShiftBase - ((RapidAgentCatchupUri) uri).getTimeShiftDelay() * 1000L;
                rebuildInternalPlayer(getPlayerType(), -12001, 983);
                return;
            }
        }
        super.seekTo(position);
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        stopStream();
    }

    @Override
    public void release() {
        // apply writes asynchronously. Each micro-block level keeps its own ideal packet count
        // key.
        if (idealPacketCount > 0) {
            int level = uri.getMicroBlockLevel();
            int idealCount = idealPacketCount;
            SharedPreferences preferences = DeviceIds.prefs;
            if (preferences == null) {
                Log.w("SPUtil", "Invalid Context Warning : setMBLastMultiple");
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("mb_ideal_packet_" + level, idealCount);
                editor.apply();
            }
        }
        if (bandwidth > 0) {
            SharedPreferences preferences = DeviceIds.prefs;
            if (preferences == null) {
                Log.w("SPUtil", "Invalid Context Warning : setMBBandwidth");
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("mb_bandwidth", bandwidth);
                editor.apply();
            }
        }
        // The stream stops at once, while the internal release is queued after any pending surface
        // calls when dispatchAsync is set.
        stopStream();
        postOrRun(() -> {
            super.release();
        });
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra, String info) {
        if (what == IMediaPlayer.MEDIA_INFO_FIND_STREAM_INFO) {
            long duration = System.nanoTime() / 1000000 - prepareStartMs;
            Log.i("RapidAgentCall", "loaded       " + call + " " + duration + "ms");
        } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                || what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START && extra == 1) {
            long duration = System.nanoTime() / 1000000 - prepareStartMs;
            Log.i("RapidAgentCall", "playing      " + call + " " + duration + "ms");

            // compareAndSet makes sure a pending time-shift seek is completed exactly once.
            if (seekPending.compareAndSet(true, false)) {
                Log.i("RapidAgentStandardPlayer", "timeShiftSeekCompleted");
                onSeekComplete(mp);
            }
        } else if (what == 905) {
            Log.i("RapidAgentStandardPlayer", "jbuf play rate changed:" + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                // A malformed payload is rethrown as a RuntimeException instead of being ignored.
                idealPacketCount = jsonObject.getInt("ideal");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            bufferingStartMs = System.nanoTime() / 1000000;
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (call != null) {
                long now = System.nanoTime() / 1000000;
                // The buffering time reported to the call is measured from the most recent
                // buffering start, in milliseconds.
                call.notifyBuffering((int) (now - bufferingStartMs));
            }
        }

        // Every info event, including those handled above, is also forwarded to the superclass.
        return super.onInfo(mp, what, extra, info);
    }

    @Override
    public void onDrmInitInfo(IMediaPlayer mp, String info) {
        super.onDrmInitInfo(mp, info);
        if (drmEnabled) {
            // Cached per stream id so that a later prepareAsync of the same stream can apply it.
            drmInitInfoCache.put(uri.getStreamId(), info);
        }
    }

    @Override
    public boolean onNativeInvoke(int what, Bundle args) {
        // Only callback 5 during micro-block playback is counted; its http_code value is added to
        // the block total.
        if (uri.isMicroBlock() && what == 5) {
            IjkMediaPlayer player = (IjkMediaPlayer) getInternalPlayer();
            int httpCode = args.getInt("http_code");

            long videoReadFrames = player.getVideoReadPackets();
            blockCount += httpCode;

            // Frames per block choose the expected level: under 10 gives 1, under 40 gives 2,
            // otherwise 3. Example: 300 frames over 20 blocks gives 15, which is level 2. A
            // mismatch is only logged.
            float ratio = videoReadFrames * 1.0f / blockCount;
            int level = ratio < 10 ? 1 : ratio < 40 ? 2 : 3;
            if (level != uri.getMicroBlockLevel()) {
                Log.w("RapidAgentStandardPlayer", "micro block level may be mismatch, block:" + blockCount + ", frame:" + videoReadFrames);
            }

            if (AgentConfig.getMetricLevel() >= 1) {
                long curBlockCount = this.blockCount;
                long dropBlockCount = player.getMlsVideoDropCount();
                long fullBlockCount = player.getJitterMaxPackets();
                long zeroBlockCount = player.getJitterMinPackets();
                long maxBlockCost = player.getJitterMaxCostMs();
                long segmentTimeMs = System.nanoTime() / 1000000;
                // The callback's "error" value is reported as frame_cost. segment_cost is the time
                // since the previous callback, or since setSourceAndPrepare.
                int frame_cost = args.getInt("error");
                int segment_cost = (int) (lastSegmentTimeMs > 0 ? (segmentTimeMs - lastSegmentTimeMs) : 0);
                lastSegmentTimeMs = segmentTimeMs;

                Map<String, Object> event = new HashMap<>();
                event.put("frame_cost", frame_cost);
                event.put("segment_cost", segment_cost);
                event.put("read_block_count", curBlockCount);
                event.put("drop_block_count", dropBlockCount);
                event.put("max_block_count", fullBlockCount);
                event.put("min_block_count", zeroBlockCount);
                event.put("max_block_cost", maxBlockCost);

                playerStatistic.downloadPerformance(event);
            }
        }

        return super.onNativeInvoke(what, args);
    }

    @Override
    public void setOnStreamMetricListener(RapidAgentPlayer.OnStreamMetricListener listener) {
        metricListener = listener;
    }

    @Override
    public void setOnStreamStateListener(RapidAgentPlayer.OnStreamStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setOnCallStateChangedListener(RapidAgentCall.OnStateChangedListener listener) {
        callStateListener = listener;
    }

    @Override
    public void updateTokens(String playToken, String streamToken) throws IOException {
        if (call == null) {
            return;
        }
        call.updateTokens(playToken, streamToken);
    }

    @Override
    public void sendFrontLog(String desc) {
        if (call == null) {
            return;
        }
        call.sendFrontLog(desc);
    }

    @NonNull
    @Override
    public Map<String, Object> getPlayMetric() {
        // Updates the shared metrics map in place and returns that same map. Without an ijk
        // player, it returns only what onPrtMetric put there earlier.
        IMediaPlayer player = getInternalPlayer();
        if (player instanceof IjkMediaPlayer) {
            IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) player;
            float vfps = ijkPlayer.getVideoOutputFramesPerSecond();
            float speed = ijkPlayer.getSpeed(1.0f);
            long vcurBuf = ijkPlayer.getVideoTotalPackets();
            long acurBuf = ijkPlayer.getAudioTotalPackets();
            long vminBuf = ijkPlayer.getVideoMinPackets();
            long vmaxBuf = ijkPlayer.getVideoMaxPackets();
            long aminBuf = ijkPlayer.getAudioMinPackets();
            long amaxBuf = ijkPlayer.getAudioMaxPackets();

            long dropBlockCount = ijkPlayer.getMlsVideoDropCount(); // 丢块统计
            long dropBlockCountAudio = ijkPlayer.getMlsAudioDropCount();
            long idealPacketCount = ijkPlayer.getJitterIdealPackets(); // 理想buf
            long maxBlockCost = ijkPlayer.getJitterMaxCostMs(); // 最大延迟

            metrics.put("outputFPS", vfps);
            metrics.put("speed", speed);
            metrics.put("curVideoBuf", vcurBuf);
            metrics.put("curAudioBuf", acurBuf);
            metrics.put("minVideoBuf", vminBuf);
            metrics.put("maxVideoBuf", vmaxBuf);
            metrics.put("minAudioBuf", aminBuf);
            metrics.put("maxAudioBuf", amaxBuf);
            metrics.put("dropVideoBlock", dropBlockCount);
            metrics.put("dropAudioBlock", dropBlockCountAudio);
            metrics.put("idealBuf", idealPacketCount);
            metrics.put("maxCost", maxBlockCost);
            if (playerDelayMs > 0) {
                metrics.put("playerDelayMs", playerDelayMs);
            }
            // The total is added only when all three delays are known; an engine delay of 0 is
            // accepted.
            if (forwardDelayMs > 0 && engineDelayMs >= 0 && playerDelayMs > 0) {
                metrics.put("totalDelayMs", forwardDelayMs + engineDelayMs + playerDelayMs);
            }
        }
        return metrics;
    }

    @Override
    public int getPrtPlayerCacheTime(int progressTime) {
        // Returns 0 while rebuilding. Otherwise the cached duration is divided by 1000, so
        // 2,500,000 gives 2500.
        if (isRebuilding()) {
            return 0;
        }

        IMediaPlayer mp = getInternalPlayer();
        if (mp instanceof IjkMediaPlayer) {
            IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mp;
            long cachedDuration = ijkPlayer.getVideoCachedDuration();
            long ms = (cachedDuration / 1000); // ms
            return (int) ms;
        }
        return 0;
    }

    @Override
    public void onPrtStarted(RapidAgentCall call) {
        // Only the listener set before the call starts is passed on; setting one later does not
        // update an existing call.
        call.setStateChangedListener(callStateListener);
    }

    @Override
    public void onSegmentDownloaded(String downloadInfo) {
        // should not call this function
        Log.e("RapidAgentStandardPlayer", "should not call onSegmentDownloaded");
    }

    @Override
    public void onPrtEvent(int type, String param, String detail) {
        try {
            handleEvent(type, param, detail);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrtMetric(Map<String, String> metric) {
        // The delays replace the previous values, while the receive counters add up over the
        // session. Missing keys count as 0.
        forwardDelayMs = (int) ConfigParser.toLong(metric.get("ts_avg_fwd_delay"), 0);
        engineDelayMs = (int) ConfigParser.toLong(metric.get("ts_avg_eng_delay"), 0);
        recvOkCount += (int) ConfigParser.toLong(metric.get("recvOkP"), 0);
        fecRecvCount += (int) ConfigParser.toLong(metric.get("recvNoRetryFecOk"), 0);
        noFecRecvCount += (int) ConfigParser.toLong(metric.get("recvNoRetryNoFecOk"), 0);

        long sampleTimeMs = System.nanoTime() / 1000000;
        if (lastSampleTimeMs > 0) {
            long delta = 0;
            delta += ConfigParser.toLong(metric.get("recv_ts_ok_bytes_prt_p"), 0);
            delta += ConfigParser.toLong(metric.get("recv_ts_ok_bytes_peer_p"), 0);
            delta += ConfigParser.toLong(metric.get("recv_ts_ok_bytes_turbo_p"), 0);
            // Bytes per second divided by 131072 is megabits per second. Example: 1,310,720 bytes
            // over 1000 ms gives 10.0.
            float bitrate = delta / ((sampleTimeMs - lastSampleTimeMs) / 1000.0f) / 1024 / 128;
            metrics.put("bitrate", bitrate);
        }
        lastSampleTimeMs = sampleTimeMs;
        metrics.put("engineFwdDelayMs", forwardDelayMs);
        metrics.put("engineEngDelayMs", engineDelayMs);
        metrics.put("downCount", recvOkCount);
        metrics.put("downWithFEC", fecRecvCount);
        metrics.put("downWithoutFEC", noFecRecvCount);
        if (forwardDelayMs > 0 && engineDelayMs >= 0 && playerDelayMs > 0) {
            metrics.put("totalDelayMs", forwardDelayMs + engineDelayMs + playerDelayMs);
        }

        if (metricListener != null) {
            // The raw engine map is forwarded unchanged, not the derived values.
            metricListener.onStreamMetric(metric);
        }
    }

    @Override
    public void onPrtState(Map<String, String> state) {
        if (stateListener != null) {
            stateListener.onStreamState(state);
        }
    }

    @Override
    public void onPrtProgress() {
        IMediaPlayer mp = getInternalPlayer();
        // Sampled only while an ijk internal player is playing.
        if (!(mp instanceof IjkMediaPlayer) || !mp.isPlaying()) {
            return;
        }

        IjkMediaPlayer player = (IjkMediaPlayer) mp;
        float outputFps = player.getVideoOutputFramesPerSecond();
        float decodeFps = player.getVideoDecodeFramesPerSecond();
        Map<String, String> statisticInfo = new HashMap<>();
        // Samples outside the range 0 to 50 are skipped. A valid sample is averaged with the
        // previous smoothed value, so 24 and then 30 give 27.
        if (outputFps > 0.0 && outputFps < 50.0f) {
            if (smoothedOutputFps > 0) {
                outputFps = (smoothedOutputFps + outputFps) / 2.0f;
            }
            smoothedOutputFps = outputFps;
            statisticInfo.put("outputFPS", String.format(Locale.US, "%.2f", outputFps));
        }
        if (decodeFps > 0.0 && decodeFps < 50.0f) {
            if (smoothedDecodeFps > 0) {
                decodeFps = (smoothedDecodeFps + decodeFps) / 2.0f;
            }
            smoothedDecodeFps = decodeFps;
            statisticInfo.put("decFPS", String.format(Locale.US, "%.2f", decodeFps));
        }

        if (uri.isMicroBlock()) {
            // The buffer delay is converted from seconds to milliseconds. Above 60 s the new
            // sample replaces the previous value without averaging; otherwise the two are
            // averaged, so 200 and 300 give 250.
            int delayMs = (int) (player.getBufDelay() * 1000);
            if (playerDelayMs > 60 * 1000) {
                playerDelayMs = delayMs;
            } else {
                if (playerDelayMs > 0) {
                    delayMs = (playerDelayMs + delayMs) / 2;
                }
                playerDelayMs = delayMs;
            }
            statisticInfo.put("playDelayMs", String.valueOf(playerDelayMs));
        }
        if (uri.isMicroBlock() && AgentConfig.getMetricLevel() >= 1) { //微块计数率相关：单位毫秒、帧、块
            int maxCost = (int) player.getJitterMaxCostMs(); // 毫秒
            long blockCount = this.blockCount;
            long dropCount = player.getMlsVideoDropCount();
            int zeroCount = (int) player.getJitterMinPackets();
            int fullCount = (int) player.getJitterMaxPackets();
            int idealCount = (int) player.getJitterIdealPackets();
            if (maxCost > 0) {
                statisticInfo.put("maxCostMs", String.valueOf(maxCost));
            }
            if ((blockCount + dropCount) > 0) {
                // Dropped blocks over read plus dropped blocks: 5 dropped with 95 read gives
                // 0.050.
                statisticInfo.put("dropRate", String.format(Locale.US, "%.3f", dropCount * 1.0f / (blockCount + dropCount)));
            }
            statisticInfo.put("minVideoBuf", String.valueOf(zeroCount));
            statisticInfo.put("maxVideoBuf", String.valueOf(fullCount));
            statisticInfo.put("idealVideoBuf", String.valueOf(idealCount));
        }

        // Sent even when empty, for example when no fps sample was in range and micro blocks are
        // off.
        statusListener.onStatusChanged(statisticInfo);
    }
}
