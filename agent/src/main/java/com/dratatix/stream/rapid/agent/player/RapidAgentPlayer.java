/*
 * Declares the contract of an agent-stream player on top of IRapidMediaPlayer. The contract has
 * two message codes and a static helper that turns a (what, extra) pair into a readable name for
 * logs. It also has listener setters for stream metrics, stream state and call state changes, plus
 * calls for updating tokens, sending front logs, reading play metrics and reporting downloaded
 * segments.
 */
package com.dratatix.stream.rapid.agent.player;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.RapidAgentCall;
import com.dratatix.stream.rapid.agent.RapidAgentSDK;
import com.dratatix.stream.rapid.player.IRapidMediaPlayer;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.common.ErrorNo;

public interface RapidAgentPlayer extends IRapidMediaPlayer {
    /**
     * Under this what code, error2String reads extra as one of the RapidAgentSDK event constants.
     */
    int STREAM_ERROR_MSG = -20002;
    int STREAM_INFO_MSG = -20005;

    /**
     * Maps a (what, extra) pair to a readable name. For example, (-2, 404) gives "ExoPlayer:404",
     * and (STREAM_ERROR_MSG, 4097) gives "EVENT_PROXY_NO_SIGNAL". Any other what gives "Unknown".
     */
    static String error2String(int what, int extra) {
        // The what checks run in order and each returns, so a pair matches only one branch.
        if (what == STREAM_ERROR_MSG) {
            switch (extra) {
                case RapidAgentSDK.EVENT_MB_NOT_AVAILABLE:
                    return "EVENT_MB_NOT_AVAILABLE";
                case RapidAgentSDK.EVENT_PROXY_VERIFY:
                    return "EVENT_PROXY_VERIFY";
                case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
                    return "EVENT_PROXY_NO_SIGNAL";
                case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
                    return "EVENT_CHANGE_STREAM_NO_SIGNAL";
                case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
                    return "EVENT_CREATE_CHANNEL_FAIL";
                case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
                    return "EVENT_CREATE_CHANNEL_TIMEOUT";
                case RapidAgentSDK.EVENT_CONNECT_TOKEN_EXPIRED:
                    return "EVENT_CONNECT_TOKEN_EXPIRED";
                case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                    return "EVENT_GET_INDEX_FAIL";
                // An unlisted code under STREAM_ERROR_MSG lands here, not in the outer "Unknown"
                // branch.
                default:
                    return "Unknown prt engine error";
            }
        } else if (what == -10000) {
            // For a what of -10000, the extra code goes to the ErrorNo table of the IJK library
            // for its name.
            return ErrorNo.error2string(extra);
        } else if (what == -2) {
            return "ExoPlayer:" + extra;
        }else {
            return "Unknown";
        }
    }

    void setOnStreamMetricListener(OnStreamMetricListener l);

    void setOnStreamStateListener(OnStreamStateListener l);

    void setOnCallStateChangedListener(RapidAgentCall.OnStateChangedListener l);

    /**
     * Both tokens are passed together, and a failed update is reported to the caller as an
     * IOException.
     */
    void updateTokens(String playToken, String streamToken) throws IOException;

    void sendFrontLog(String log);

    /**
     * Never null, so callers can read the metrics without a check.
     */
    @NonNull
    Map<String, Object> getPlayMetric();

    void onSegmentDownloaded(String url);

    /**
     * Metrics arrive as a map of string names to string values.
     */
    interface OnStreamMetricListener {
        void onStreamMetric(Map<String, String> metrics);
    }

    /**
     * State arrives in the same string-to-string map form as metrics.
     */
    interface OnStreamStateListener {
        void onStreamState(Map<String, String> state);
    }
}
