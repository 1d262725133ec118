/*
 * Tracks one playback request from creation to release: it records a sequence index, a stream-type
 * label and a monotonic start time, holds the request and call PRT engines, and moves through
 * Status values whose changes go to an optional listener. PRT callbacks feed it: onPrtEvent maps
 * error and ready events to a status and reports them, onPrtMetric accumulates per-period counters
 * into the CallStatistic under its lock, and onPrtProgress sends those counters at a configured
 * interval and then resets them. setCallEngine must run before the metric and progress handlers do
 * anything, because both skip work while channelId is not positive. updateStatus(REQUESTED)
 * expects setRequestEngine to have stored an engine first.
 */
package com.dratatix.stream.rapid.agent;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.prt.CallStatistic;
import com.dratatix.stream.rapid.agent.prt.ChannelStatsRegistry;
import com.dratatix.stream.rapid.agent.prt.PrtEngine;
import com.dratatix.stream.rapid.agent.prt.ProtocolUtils;
import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RapidAgentCall implements RapidAgentSDK.OnPlayListener {
    private static final String TAG = "RapidAgentCall";
    // 计数器
    private static final AtomicInteger GLOBAL_CALL_INDEX = new AtomicInteger(0);
    // 无效的绑定值
    static final int IGNORE_CHANNEL_ID = -2147483647;

    private final RapidAgentUri rapidAgentUri;
    private final int index; // 请求序号
    private final String streamType; // 流类型
    private final long startTime; // 请求起始时间

    private int channelId = IGNORE_CHANNEL_ID; // 流通道ID
    private PrtEngine requestEngine, callEngine; // 请求和播放的PRT引擎
    private final CallStatistic statistic; // 观测中心

    /**
     * Set only when READY is reached and never cleared. onPrtEvent uses it to pick exception type
     * 0 (after ready) or 2 (before ready).
     */
    private boolean callSuccess = false; // 资源建立成功
    private Status status; // 请求状态
    private OnStateChangedListener stateChangedListener; // 状态回调

    // 请求状态
    public interface OnStateChangedListener {
        void onStateChanged(Status status, int channelId, RapidAgentUri rapidAgentUri);
    }
    // 状态类型
    public enum Status {
        IDLE, REQUESTING, REQUESTED, CALLING, CONNECTED, READY, ERROR, RELEASED
    }

    public RapidAgentCall(@NonNull RapidAgentUri rapidAgentUri) {
        this.rapidAgentUri = rapidAgentUri;
        this.statistic = new CallStatistic();
        this.index = GLOBAL_CALL_INDEX.addAndGet(1);
        // nanoTime is monotonic, so printState measures elapsed time, not wall-clock time.
        this.startTime = System.nanoTime();
        this.streamType = getStreamType();
    }

    /**
     * Only live URIs get a low-latency label. For example, a live URI with isMicroBlock and level
     * 2 gives "gop1_low", and any level other than 1 to 3 gives "gop3_low". A catchup URI gives
     * "catchup" whether or not it is time-shifted.
     */
    private String getStreamType() {
        if (rapidAgentUri instanceof RapidAgentLiveUri) {
            if (rapidAgentUri.isMicroBlock){
                // 超低延时流（只有直播包含超低延时）
                switch (rapidAgentUri.getMicroBlockLevel()) {
                    case 1:
                        return "ultra_low";
                    case 2:
                        return "gop1_low";
                    case 3:
                        return "normal_low";
                }
                return "gop3_low";
            }
            return "live";
        } else if (rapidAgentUri instanceof RapidAgentCatchupUri) {
            return "catchup";
        } else if (rapidAgentUri instanceof RapidAgentVodUri) {
            return "vod";
        }
        return "unknown";
    }

    // 打印当前状态
    private void printState(String tag) {
        long now = System.nanoTime();
        String message = tag + ":" + this;
        // 计算单个时长
        long nanos = now - startTime;
        // Integer division truncates, so 2,499,999 ns elapsed logs as 2ms.
        long millis = nanos / (1000 * 1000);
        // 打印
        Log.i(TAG, message + " " + millis + "ms");
    }

    // 获取请求时间起点
    public long getStartTime() {
        return startTime;
    }

    // 更新状态
    public void updateStatus(Status status) {
        // The new status is stored before the listener runs, so toString inside the callback
        // already shows it. The REQUESTED branch dereferences requestEngine, so setRequestEngine
        // must have been called first; afterwards requestEngine is null and the call engine is the
        // only one left.
        this.status = status;
        // REQUESTED 时释放请求引擎
        if(status == Status.REQUESTED){
            requestEngine.release();
            requestEngine = null;
        }else if(status == Status.READY){
            callSuccess = true;
        }
        // 打印状态
        printState("updateStatus");
        // 更新状态
        if (stateChangedListener != null) {
            // The listener gets the current channelId, which is still IGNORE_CHANNEL_ID if
            // setCallEngine has not run yet.
            stateChangedListener.onStateChanged(status, channelId, rapidAgentUri);
        }
    }

    // 保存请求的引擎
    public void setRequestEngine(int requestId, PrtEngine engine) {
        this.requestEngine = engine;
    }

    // 保存播放的引擎
    public void setCallEngine(int channelId, PrtEngine engine) {
        // Storing a positive id here is what enables onPrtMetric and onPrtProgress. The same id is
        // also what the listener and toString report.
        this.channelId = channelId;
        this.callEngine = engine;
    }

    public void setStateChangedListener(OnStateChangedListener listener) {
        this.stateChangedListener = listener;
    }

    // 更新tokens
    public void updateTokens(String playToken, String streamToken) throws IOException {
        printState("updateTokens");
        // Prefers callEngine and falls back to requestEngine. If both are set, callEngine wins; if
        // both are null, the method logs and returns before touching the global token.
        PrtEngine engine = requestEngine != null ? requestEngine : callEngine;
        engine = callEngine != null ? callEngine : engine;
        if (engine == null) {
            Log.e(TAG, "updateTokens:prt engine is invalid");
            return;
        }
        {
            // 设置全局token
            RapidAgentConstant.userToken = playToken;
            // prt播放引擎在播放时才更新
            if(engine.lastMode != -1){
                // 设置stream token
                if(!TextUtils.equals(streamToken, engine.currentUri.getStreamToken())){
                    // Changed only when it differs; TextUtils.equals treats two nulls as equal.
                    engine.currentUri.setStreamToken(streamToken);
                }

                // 设置引擎的token
                String enginePlayToken = engine.generatePlayToken(engine.streamId, engine.solutionType, engine.solutionBrand, playToken);
                String engineStreamToken = engine.generatePlayToken(engine.streamId, engine.solutionType, engine.solutionBrand, streamToken);
                engine.setParams(engine.lastMode, enginePlayToken, true);
                // 设置stream token
                JniApiImpl.getInstance().updateChannel(engine.channelId, "ptkn=" + engineStreamToken);
            }
        }
    }

    // 更新时移信息
    public void requestTimeShiftData(long delay){
        // Returns silently for live or VOD URIs and for catchup URIs whose isTimeShift flag is
        // false.
        RapidAgentCatchupUri catchupUri = rapidAgentUri instanceof RapidAgentCatchupUri ? (RapidAgentCatchupUri) rapidAgentUri : null;
        if(catchupUri == null || !catchupUri.isTimeShift()){
            return;
        }
        PrtEngine engine = callEngine;
        if (engine == null) {
            Log.e(TAG, "requestTimeShiftData:prt engine is invalid");
            return;
        }
        // 设置时移信息（不小于配置的最小时移延时）
        Map<String, Object> configValues = AgentConfig.configValues;
        // The floor comes from the "ts_min_delay" config key and defaults to 90 when the key is
        // absent. For example, a requested delay of 30 becomes 90, and 120 stays 120.
        int minDelay = configValues.containsKey("ts_min_delay")
                ? (int) ConfigParser.toLong(configValues.get("ts_min_delay"), 90) : 90;
        delay = Math.max(delay, minDelay);
        JniApiImpl.getInstance().requestTimeShiftData(engine.channelId, delay);
    }

    // 通知是否在渲染
    public void notifyBuffering(int state){
        // Uses only the call engine, so buffering notices before setCallEngine are logged and
        // dropped.
        PrtEngine engine = callEngine;
        if (engine == null) {
            Log.w(TAG, "notifyBuffering:prt engine is invalid");
            return;
        }
        // 通知渲染状态，每次通知递增序号
        // The index is incremented before the native call, so each notification carries a new,
        // increasing sequence number.
        engine.bufferingIndex = engine.bufferingIndex + 1;
        JniApiImpl.getInstance().notifyBuffering(engine.channelId, engine.bufferingIndex, state);
    }

    // 发送前台日志
    public void sendFrontLog(String log){
        // Same engine choice as updateTokens: callEngine first, then requestEngine. The log is
        // silently dropped when neither is set.
        PrtEngine engine = requestEngine != null ? requestEngine : callEngine;
        engine = callEngine != null ? callEngine : engine;
        if (engine != null) {
            JniApiImpl.getInstance().sendFrontLog(engine.channelId, log);
        }
    }

    // 关闭引擎
    public void shutdown() {
        // Both engines are released and nulled before RELEASED is announced, so the REQUESTED
        // release path in updateStatus is not taken here. channelId keeps its last value.
        printState("shutdown    ");
        if (requestEngine != null) {
            requestEngine.release();
            requestEngine = null;
        }
        if (callEngine != null) {
            callEngine.release();
            callEngine = null;
        }
        updateStatus(Status.RELEASED);
    }

    @Override
    public void onPrtEvent(int id, String ip, String data) {
        // 更新状态
        switch (id) {
            // Any one of these six events moves the call to ERROR. PROXY_READY moves it to READY,
            // which also sets callSuccess before the statistics switch below reads it.
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
            case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
            case RapidAgentSDK.EVENT_PROXY_VERIFY:
            case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
            case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                updateStatus(RapidAgentCall.Status.ERROR);
                break;
            case RapidAgentSDK.EVENT_PROXY_READY:
                updateStatus(RapidAgentCall.Status.READY);
                break;
            default:
                break;
        }
        // 错误状态
        int eventType = callSuccess ? 0 : 2;
        // 更新统计
        switch (id) {
            // 错误事件
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL:
            case RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT:
            case RapidAgentSDK.EVENT_PROXY_NO_SIGNAL:
            case RapidAgentSDK.EVENT_PROXY_VERIFY:
            case RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL:
            case RapidAgentSDK.EVENT_GET_INDEX_FAIL:
                // These are the same six error events. Each one is reported with eventType 0 if
                // READY was reached earlier and 2 otherwise; data is passed as the description.
                CallStatistic.statistics.reportException(channelId, id, 0, data, eventType);
                break;
            case RapidAgentSDK.EVENT_CHANGE_PRT_SERVER_ID:
                // The server id comes from the ip argument, not from data, and overwrites the
                // shared baseInfo entry for all calls.
                CallStatistic.statistics.baseInfo.put("prt_sv_id", ip);
                break;
            // 就绪
            case RapidAgentSDK.EVENT_PROXY_READY:
                // ready gates all metric handling in onPrtMetric and the missing-metric check in
                // onPrtProgress.
                statistic.ready = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrtMetric(Map<String, String> metrics) {
        // 已经调用结束
        int channelID = channelId;
        // channelId is read once into a local so that the whole callback uses one consistent
        // value.
        if (channelID > 0) {
            // 更新prt统计
            synchronized (statistic) {
                AgentStatistics stats = CallStatistic.statistics;
                // 更新tr服务器id
                String name = ProtocolUtils.resolveName(metrics.get("trAddr"));
                // Overwritten on every metric callback with whatever the resolver returns for the
                // current trAddr.
                stats.baseInfo.put("tr_sv_id", name);

                boolean isReallyCrash = metrics.containsKey("preCrashThreadName");

                String crashThreadName = isReallyCrash ? metrics.get("preCrashThreadName") : null;

                // 上报崩溃信息
                if (!TextUtils.isEmpty(crashThreadName)) {
                    String curTime = metrics.get("curMetricSec");
                    String crashTime = metrics.get("preCrashSec");
                    String crashStr = metrics.get("preCrashAddr");
                    String runTime = metrics.get("preCrashRunSec");
                    // Gives four comma-separated fields. A missing key appears as the text "null"
                    // through string concatenation.
                    String desc = curTime + "," + crashTime + "," + crashStr + "," + runTime;
                    Map<String, Object> exceptionInfo = new LinkedHashMap<>();
                    exceptionInfo.put("exp_type", AgentStatistics.makeExpType(1, 0));
                    exceptionInfo.put("exp_subtype", 8);
                    Map<String, Object> descInfo = new LinkedHashMap<>();
                    descInfo.put("desc", desc);
                    // The description is the map's toString form, such as {desc=...}, not a nested
                    // map.
                    exceptionInfo.put("exp_desc", descInfo.toString());
                    stats.notifyEvent(IGNORE_CHANNEL_ID, "rapid_agent_exception", exceptionInfo);
                }

                if (statistic.ready) {
                    // 上报启动信息
                    if (!statistic.startUpReported) {
                        // 更新首包信息
                        statistic.startUpReported = true;
                        // startupInfo is shared by all calls, so it is guarded by the
                        // AgentStatistics lock, nested inside the statistic lock.
                        synchronized (stats) {
                            String trRtt = metrics.get("tRRtt");
                            String firstTrMs = metrics.get("firstAddrTrMs");
                            String prtRtt = metrics.get("prtRtt");
                            String firstIndexMs = metrics.get("firstM3u8Ms");
                            String gopUseMs = metrics.get("flowGopMs");
                            String tsRecvMs = metrics.get("flowTsMs");
                            String tsUseMs = metrics.get("tsUseMs");
                            // 查找匹配的上报
                            ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelID);
                            int channelStatsHash = channelStats.hashCode();
                            boolean contains = stats.startupInfo.containsKey(channelStatsHash);
                            // Startup info is paired with another entry stored under the same
                            // ChannelStats hash. The first half is parked in startupInfo, and the
                            // second half emits the merged map and removes the entry.
                            Map<String, Integer> startupInfo = contains ? stats.startupInfo.get(channelStatsHash) : null;
                            // 建立startupInfo
                            contains = startupInfo != null;
                            startupInfo = startupInfo == null ? new LinkedHashMap<String, Integer>() : startupInfo;
                            // 未使用快速起播时只上报引擎的启动信息
                            if (channelStats.prepareTime == 0) {
                                contains = true;
                                Log.w("RapidAgentStatistic", "only notify engine startup info when rapid play is not used");
                                int firstTsMs = (int) ((channelStats.readyTime - channelStats.startTime) / (1000 * 1000));
                                if (firstTsMs <= 0) {
                                    throw new IllegalStateException("invalid startup info: " + firstTsMs);
                                }
                                // 首个ts时延
                                startupInfo.put("first_ts", firstTsMs);
                                // 播放器类型
                                startupInfo.put("player_type", 9999);
                            }
                            // 更新底层的信息
                            startupInfo.put("tr_rtt", (int) ConfigParser.toLong(trRtt, 0));
                            startupInfo.put("first_tr", (int) ConfigParser.toLong(firstTrMs, 0));
                            startupInfo.put("prt_rtt", (int) ConfigParser.toLong(prtRtt, 0));
                            startupInfo.put("first_index", (int) ConfigParser.toLong(firstIndexMs, 0));
                            // 没有gop时延时使用ts时延
                            int gopValue = (int) ConfigParser.toLong(gopUseMs, 0);
                            // flowGopMs absent or 0 falls back to flowTsMs. For example, gop "0"
                            // and ts "80" give first_gop 80.
                            gopValue = gopValue != 0 ? gopValue : (int) ConfigParser.toLong(tsRecvMs, 0);
                            startupInfo.put("first_gop", gopValue);
                            // 渲染上报
                            startupInfo.put("ts_use", (int) ConfigParser.toLong(tsUseMs, 0));
                            // 已经包含所有信息上报
                            if (contains) {
                                stats.notifyEvent(channelID, "rapid_agent_startup",
                                        new LinkedHashMap<String, Object>(startupInfo));
                                stats.startupInfo.remove(channelStatsHash);
                            } else {
                                // Parked under the ChannelStats hash until the matching half
                                // arrives.
                                stats.startupInfo.put(channelStatsHash, startupInfo);
                            }
                        }
                    } // end if (!statistic.startUpReported)

                    // 区分索引、peer、server上报：
                    // 索引上报--m_Period_Ok/Failed、peer上报--recvBkFromPeerT\recvBkFromStorageT、server上报--recvBkFromPmT
                    ChannelStatsRegistry.ChannelStats channelStats = ChannelStatsRegistry.getChannelStats(channelID);
                    // State 1 or 2 reads block counters (recvBk*). Any other state reads the
                    // period counters.
                    boolean isPeriod = channelStats.state != 1 && channelStats.state != 2;
                    if (isPeriod) {
                        // 索引请求
                        statistic.indexOkPeriod = (int) ConfigParser.toLong(metrics.get("m_Period_Ok"), 0);
                        statistic.indexFailPeriod = (int) ConfigParser.toLong(metrics.get("m_Period_Failed"), 0);
                        // ts的接收状态
                        statistic.tsSvrReported = (int) ConfigParser.toLong(metrics.get("recv_ts_ok_t_fs"), 0);
                        statistic.tsPeerReported = (int) ConfigParser.toLong(metrics.get("recv_ts_ok_t_fp"), 0);
                        statistic.tsFailReported = (int) ConfigParser.toLong(metrics.get("recv_ts_failed_t"), 0);
                        statistic.psAllReported = (int) ConfigParser.toLong(metrics.get("recv_ps_all_p"), 0);
                        statistic.psTryReported = (int) ConfigParser.toLong(metrics.get("recv_ps_try_p"), 0);
                        // 累计流量
                        statistic.bytesSvr += ConfigParser.toLong(metrics.get("recv_ts_ok_bytes_prt_p"), 0);
                        statistic.bytesPeer += ConfigParser.toLong(metrics.get("recv_ts_ok_bytes_peer_p"), 0);
                        statistic.bytesTurbo += ConfigParser.toLong(metrics.get("recv_ts_ok_bytes_turbo_p"), 0);
                    } else {
                        // 索引计为一次成功
                        statistic.indexOkPeriod = 1;
                        statistic.indexFailPeriod = 0;
                        // 自己区分服务器，peer、server上报
                        statistic.tsSvrReported = (int) ConfigParser.toLong(metrics.get("recvBkFromPmT"), 0);
                        statistic.tsPeerReported = (int) ConfigParser.toLong(metrics.get("recvBkFromPeerT"), 0);
                        // The peer count adds the storage-delivered blocks to the peer-delivered
                        // ones.
                        statistic.tsPeerReported += (int) ConfigParser.toLong(metrics.get("recvBkFromStorageT"), 0);
                        statistic.tsFailReported = 0;
                        statistic.psAllReported = (int) ConfigParser.toLong(metrics.get("recv_ps_all_p"), 0);
                        statistic.psTryReported = (int) ConfigParser.toLong(metrics.get("recv_ps_try_p"), 0);
                        // 累计流量
                        statistic.bytesSvr += ConfigParser.toLong(metrics.get("recvBkBytesFromPmP"), 0);
                        statistic.bytesPeer += ConfigParser.toLong(metrics.get("recvBkBytesFromPeerP"), 0);
                    }
                    // 重传rtt
                    statistic.retransRtt = (int) ConfigParser.toLong(metrics.get("longLostRtT"), 0);
                    // 状态数据转成实际的数值
                    Map<String, Integer> tMetrics = statistic.metrics;
                    int trState = (int) ConfigParser.toLong(metrics.get("trState"), 0);
                    tMetrics.put("tr_st", trState);
                    int sourceState = (int) ConfigParser.toLong(metrics.get("tsSvrState"), 0);
                    // The raw value is inverted: tsSvrState 0 is stored as 1, and any other value
                    // as 0.
                    tMetrics.put("ts_svr_st", sourceState == 0 ? 1 : 0);
                    // 连接节点数、peer节点数
                    tMetrics.put("conn_peers", (int) ConfigParser.toLong(metrics.get("connectedPeers"), 0));
                    tMetrics.put("peer_num", (int) ConfigParser.toLong(metrics.get("PeerNums"), 0));
                    // cdn模式
                    tMetrics.put("cdn", (int) ConfigParser.toLong(metrics.get("cdnMode"), 0));

                    tMetrics.put("index_total_times", statistic.indexOkPeriod);
                    tMetrics.put("index_fail_times", statistic.indexFailPeriod);
                    tMetrics.put("recv_ps_all_p", statistic.psAllReported);
                    tMetrics.put("recv_ps_try_p", statistic.psTryReported);
                    // 此处计算周期增量
                    tMetrics.put("recv_ts_ok_svr_p", statistic.tsSvrReported - statistic.tsSvrLastReported);
                    tMetrics.put("recv_ts_ok_peer_p", statistic.tsPeerReported - statistic.tsPeerLastReported);
                    tMetrics.put("recv_ts_fail", statistic.tsFailReported - statistic.tsFailLastReported);
                    // 周期内流量
                    tMetrics.put("recv_ts_ok_bytes_svr_p", statistic.bytesSvr);
                    tMetrics.put("recv_ts_ok_bytes_peer_p", statistic.bytesPeer);
                    tMetrics.put("recv_ts_ok_bytes_turbo_p", statistic.bytesTurbo);

                    // 总重传rtt时延
                    tMetrics.put("total_lost_rtt", statistic.retransRtt);
                    // Play-rate figures are added only once the channel stats report finished.
                    if (channelStats.isFinished()) {
                        tMetrics.put("m_play_ok_1min", (int) ConfigParser.toLong(metrics.get("m_playOk_1min"), 0));
                        tMetrics.put("m_play_rate", (int) ConfigParser.toLong(metrics.get("m_play_Rate"), 0));
                    }
                    if (channelStats.isAbnormal()) {
                        // 转发和引擎平均时延
                        int fwdDelayMs = (int) ConfigParser.toLong(metrics.get("ts_avg_fwd_delay"), 0);
                        int engDelayMs = (int) ConfigParser.toLong(metrics.get("ts_avg_eng_delay"), 0);
                        // Sent only when the forward delay is positive and the engine delay is not
                        // negative. For example, 40 and 12 give engine_delay 52.
                        if (fwdDelayMs > 0 && engDelayMs >= 0) {
                            tMetrics.put("engine_delay", fwdDelayMs + engDelayMs);
                        }
                        int metricLevel = AgentConfig.getMetricLevel();
                        // At metric level 1 or above, maxima and counts build up across callbacks
                        // until onPrtProgress zeroes them.
                        if (metricLevel >= 1) {
                            statistic.tsFwdDelayMax = Math.max(statistic.tsFwdDelayMax, (int) ConfigParser.toLong(metrics.get("ts_max_fwd_delay"), 0));
                            statistic.tsEngDelayMax = Math.max(statistic.tsEngDelayMax, (int) ConfigParser.toLong(metrics.get("ts_max_eng_delay"), 0));
                            statistic.tsPlayDelayMax = Math.max(statistic.tsPlayDelayMax, (int) ConfigParser.toLong(metrics.get("ts_max_player_delay"), 0));
                            statistic.downMsMax = Math.max(statistic.downMsMax, (int) ConfigParser.toLong(metrics.get("down_ts_ok_max_use"), 0));
                            statistic.decFecMax = Math.max(statistic.decFecMax, (int) ConfigParser.toLong(metrics.get("fecDecodeMaxMs"), 0));
                            // 统计重传、不重传丢包率
                            statistic.statsCount += (int) ConfigParser.toLong(metrics.get("recvOkP"), 0);
                            statistic.statsRetransOkFecOk += (int) ConfigParser.toLong(metrics.get("recvNoRetryFecOk"), 0);
                            statistic.statsNoRetransOkFecOk += (int) ConfigParser.toLong(metrics.get("recvNoRetryNoFecOk"), 0);
                            // The maxima and loss counts are sent only after a positive
                            // forward-delay maximum has been seen in this period.
                            if (statistic.tsFwdDelayMax > 0) {
                                tMetrics.put("max_fwd_delay", statistic.tsFwdDelayMax);
                                tMetrics.put("max_eng_delay", statistic.tsEngDelayMax);
                                tMetrics.put("max_pop_delay", statistic.tsPlayDelayMax);
                                tMetrics.put("max_down_ms", statistic.downMsMax);
                                tMetrics.put("max_dec_fec", statistic.decFecMax);
                                // 统计重传、不重传丢包率
                                tMetrics.put("down_count", statistic.statsCount);
                                tMetrics.put("down_with_fec", statistic.statsRetransOkFecOk);
                                tMetrics.put("down_without_fec", statistic.statsNoRetransOkFecOk);
                            }
                        }
                    }
                } // end if (statistic.ready)
            } // end synchronized (statistic)
        } // end if (channelID > 0)
    }

    @Override
    public void onPrtState(Map<String, String> tracks) {
    }

    @Override
    public void onPrtProgress() {
        // 上报调用进度
        int channelID = channelId;
        if (channelID > 0) {
            // 更新prt统计
            synchronized (statistic) {
                // 上报间隔（秒）
                Map<String, Object> configValues = AgentConfig.configValues;
                // The send interval comes from the "SERI" config key in seconds and defaults to
                // 108 when the key is absent.
                int secs = configValues.containsKey("SERI")
                        ? (int) ConfigParser.toLong(configValues.get("SERI"), 108) : 108;
                long now = System.nanoTime();
                // The (long) cast comes first because 108 * 10^9 overflows int.
                long intervalNanos = (long) secs * 1000 * 1000 * 1000;
                // The timestamp is reset on both branches below, so a missing-metric report also
                // starts a new interval.
                if ((now - statistic.intervalTimeNanos) >= intervalNanos) {
                    statistic.intervalTimeNanos = now;
                    // A ready call with nothing gathered reports a missing-metric exception
                    // instead of a status. A call that is not ready still sends a status map that
                    // holds play_dur.
                    if (statistic.ready && statistic.metrics.isEmpty()) {
                        // 上报没有回调
                        CallStatistic.statistics.reportException(channelID, RapidAgentSDK.EVENT_HAS_NO_METRIC, 0, "has no onMetric callback", 0);
                    } else {
                        // 上报调用状态
                        ChannelStatsRegistry.ChannelStats stats = ChannelStatsRegistry.getChannelStats(channelID);
                        // Truncated to whole seconds, so 125.9 s since playTime gives 125.
                        int playDur = (int) ((now - stats.playTime) / (1000 * 1000 * 1000));
                        statistic.metrics.put("play_dur", playDur);
                        // 更新prt状态
                        AgentStatistics statistics = CallStatistic.statistics;
                        Map<String, Integer> metrics = statistic.metrics;
                        Map<String, Object> statuses = statistics.getStatusMap(channelID);
                        statuses.putAll(metrics);
                        // 上报状态
                        statistics.notifyEvent(channelID, "rapid_agent_status", statuses);
                        // 清空信息
                        statistic.metrics.clear();
                        statistic.indexOkPeriod = 0;
                        statistic.indexFailPeriod = 0;
                        // 记录本周期的ts计数
                        statistic.tsSvrLastReported = statistic.tsSvrReported;
                        statistic.tsPeerLastReported = statistic.tsPeerReported;
                        statistic.tsFailLastReported = statistic.tsFailReported;
                        // 清空流量
                        statistic.bytesSvr = 0;
                        statistic.bytesPeer = 0;
                        statistic.bytesTurbo = 0;
                        statistic.psAllReported = 0;
                        statistic.psTryReported = 0;
                        statistic.retransRtt = 0;
                        statistic.tsEngDelayMax = 0;
                        statistic.tsFwdDelayMax = 0;
                        statistic.tsPlayDelayMax = 0;
                        statistic.downMsMax = 0;
                        statistic.decFecMax = 0;
                        // 统计重传、不重传丢包率
                        statistic.statsCount = 0;
                        statistic.statsRetransOkFecOk = 0;
                        statistic.statsNoRetransOkFecOk = 0;
                    } // end if (statistic.ready && statistic.metrics.isEmpty())
                } // end if ((now - statistic.intervalTimeNanos) >= intervalNanos)
            } // end synchronized (statistic)
        } // end if (channelID > 0)
    }

    @NonNull
    @Override
    public String toString() {
        // For example, a live stream with index 3 before setCallEngine and before any status
        // prints "RapidAgentCall[<id>,live,3,-2147483647] null".
        return String.format("RapidAgentCall[%s,%s,%s,%s] " + "%s",
                rapidAgentUri.getStreamId(), streamType, index, channelId, status);
    }
}
