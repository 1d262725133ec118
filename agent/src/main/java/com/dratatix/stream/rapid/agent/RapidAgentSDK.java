/*
 * Static entry point for the agent: it loads the native engine once, checks init arguments and
 * hands them to a background RapidWorkThread, then opens streams by binding PrtEngine instances to
 * a RapidAgentCall. Live URIs go straight to callEngine. Every other URI goes through
 * requestEngine, whose listener intercepts EVENT_FRONT_INFO_TO_PLAY, parses its message into
 * headers and starts a second engine through callEngine on PrtEngine.executor. Shared state sits
 * in static fields of RapidAgentConstant, ConfigParser, RapidAgentHttpClient,
 * ExternalDecryptDelegate and the worker-thread reference. startStream requires
 * ConfigParser.liveEnabled, which init clears through uninit.
 */
package com.dratatix.stream.rapid.agent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.dratatix.stream.rapid.agent.prt.ChannelStatsRegistry;
import com.dratatix.stream.rapid.agent.prt.DefaultPrtListener;
import com.dratatix.stream.rapid.agent.prt.ExternalDecryptDelegate;
import com.dratatix.stream.rapid.agent.prt.PrtEngine;
import com.dratatix.stream.rapid.agent.util.DeviceHelper;
import com.stream.prt.NetworkState;
import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * rapid agent sdk入口类
 */
@SuppressWarnings("unused")
public final class RapidAgentSDK {

    private static final String TAG = "RapidAgentSDK";

    /**
     * 创建频道失败
     */
    public static final int EVENT_CREATE_CHANNEL_FAIL = 2304;
    /**
     * 创建频道超时
     */
    public static final int EVENT_CREATE_CHANNEL_TIMEOUT = 2305;
    /**
     * 没有metric数据返回
     */
    public static final int EVENT_HAS_NO_METRIC = 2306;
    /**
     * 代理无信号
     */
    public static final int EVENT_PROXY_NO_SIGNAL = 4097;
    /**
     * 代理判断结果
     */
    public static final int EVENT_PROXY_VERIFY = 4098;
    /**
     * 切流无信号
     */
    public static final int EVENT_CHANGE_STREAM_NO_SIGNAL = 4099;
    /**
     * 切流后重启播放器
     */
    public static final int EVENT_CHANGE_STREAM_RESTART_PLAYER = 4100;

    /**
     * 切换 PRT Server ID
     */
    public static final int EVENT_CHANGE_PRT_SERVER_ID = 4102;
    /**
     * 视频缓冲区大小达到最大值
     */
    public static final int EVENT_VIDEO_BUFFER_REACH_MAX_SIZE = 8194;
    /**
     * 代理初始化就绪
     */
    public static final int EVENT_PROXY_READY = 8196;
    /**
     * 返回frontInfo, 据此启动点播频道
     */
    public static final int EVENT_FRONT_INFO_TO_PLAY = 8197;
    /**
     * 拉取索引失败
     */
    public static final int EVENT_GET_INDEX_FAIL = 8199;

    /**
     * 分块数据下载完成
     */
    public static final int EVENT_SEGMENT_DOWNLOADED = 8200;
    /**
     * Token已过期
     */
    public static final int EVENT_CONNECT_TOKEN_EXPIRED = 8449;
    /**
     * Live微块频道冲突
     */
    public static final int EVENT_LIVE_INDEX_CHAN_MISMATCH = 8450;
    /**
     * Live微块分发错误
     */
    public static final int EVENT_LIVE_MICRO_CHAN_DISORDER = 8451;
    /**
     * 微块不可用
     */
    public static final int EVENT_MB_NOT_AVAILABLE = 8452;

    /**
     * 网关错误码
     */
    public static final int GATEWAY_ERROR_UNKNOWN = -1;

    public static final int GATEWAY_ERROR_TOKEN_EXPIRED = 400;

    /**
     * 设备类型，未知设备
     */
    public static final int DEVICE_PLATFORM_UNKNOWN = 0;

    /**
     * 设备类型，机顶盒设备
     */
    public static final int DEVICE_PLATFORM_BOX = 1;

    /**
     * 设备类型，手机设备
     */
    public static final int DEVICE_PLATFORM_PHONE = 2;

    /**
     * 网络类型
     */
    public static final int NETWORK_STATE_ETHERNET = 0;
    /**
     * The values 0 to 4 are the only ones setNetworkState maps to a NetworkState; any other int is
     * logged and ignored.
     */
    public static final int NETWORK_STATE_WIFI = 1;
    public static final int NETWORK_STATE_MOBILE = 2;
    public static final int NETWORK_STATE_DISCONNECTED = 3;
    public static final int NETWORK_STATE_UNKNOWN = 4;

    /**
     * 请求方式
     */
    public static final int HTTP_CLIENT_TYPE_DEFAULT = 0;
    /**
     * setHttpClientType reads these; a value outside 0..2 leaves RapidAgentHttpClient.defaultType
     * as it was.
     */
    public static final int HTTP_CLIENT_TYPE_OKHTTP = 1;
    public static final int HTTP_CLIENT_TYPE_PCT = 2;

    /**
     * Replaced on each successful init and read without a lock by setOnUpdateListener,
     * updateUserToken and triggerLogcat, which all do nothing while it is null, for example before
     * the first init.
     */
    private static volatile RapidWorkThread sRapidAgentWorkThread;

    /**
     * Set only after JniApiImpl.init returns, so if that call throws, the next loadLib tries
     * again.
     */
    private static boolean sHasLoadLib = false;

    /**
     * Null arguments become empty strings. Once a load succeeds, later calls return at once
     * whatever they pass. Because init calls loadLib(null, null), non-empty values must be passed
     * by calling loadLib before init.
     */
    public static void loadLib(@Nullable String bik, @Nullable String prt) {
        if (sHasLoadLib) {
            return;
        }
        if (bik == null) {
            bik = "";
        }
        if (prt == null) {
            prt = "";
        }
        Log.i(TAG, "init module bik='" + bik + "', prt='" + prt + "'.");
        JniApiImpl.init(bik, prt);
        sHasLoadLib = true;
    }

    /**
     * 设置prt工作路径
     *
     * @param workPath 工作路径
     */
    public static void initWorkPath(@NonNull String workPath) {
        // Only stored in RapidAgentConstant; nothing here checks that the path exists.
        RapidAgentConstant.setBasePath(workPath);
    }

    /**
     * 设置设备信息
     *
     * @param deviceInfo 设备信息
     *                   deviceType: 设备类型
     *                   userType: 用户类型
     *                   brand: 品牌
     *                   model: 型号
     */
    public static void setDeviceInfo(@NonNull Map<String, Object> deviceInfo) {
        // Objects.toString(value, null) stores null for a missing key or a null value and stores
        // the text form of other types, so an Integer 2 under "deviceType" becomes "2". On an
        // exception the fields assigned before it keep their new values.
        try {
            RapidAgentConstant.deviceType = Objects.toString(deviceInfo.get("deviceType"), null);
            RapidAgentConstant.userType = Objects.toString(deviceInfo.get("userType"), null);
            RapidAgentConstant.brand = Objects.toString(deviceInfo.get("brand"), null);
            RapidAgentConstant.deviceModel = Objects.toString(deviceInfo.get("model"), null);
        } catch (Exception e) {
            Log.e(TAG, "setDeviceInfo error:" + e.getMessage());
        }
    }

    /**
     * 初始化sdk
     *
     * @param deviceType    设备类型
     * @param appName       模块名称
     * @param vno           运营商编号
     * @param secretKey     加密秘钥
     * @param vnoToken      运营商token
     * @param userToken     用户token
     * @param uid           用户id
     * @param serverUrl     服务地址
     * @param initListener  监听器
     */
    public static void init(Context context,
                            int deviceType,
                            @NonNull String appName,
                            @NonNull String vno,
                            @NonNull String secretKey,
                            @NonNull String vnoToken,
                            @NonNull String userToken,
                            @NonNull String uid,
                            @NonNull String serverUrl,
                            OnInitListener initListener) {
        // Same as the full overload with a null fingerPrint.
        init(context, deviceType, appName, vno, null, secretKey, vnoToken, userToken, uid,
            serverUrl, initListener);
    }

    public static void init(Context context,
                            int deviceType,
                            @NonNull String appName,
                            @NonNull String vno,
                            String fingerPrint,
                            @NonNull String secretKey,
                            @NonNull String vnoToken,
                            @NonNull String userToken,
                            @NonNull String uid,
                            @NonNull String serverUrl,
                            OnInitListener initListener) {
        // The debug part of this log line is always false.
        Log.i(TAG, "start init sdk version " + sdkVersionName() + ", vno:" + vno + ", debug:"
            + false);
        // The checks run in a fixed order and stop at the first empty argument. For example, with
        // an empty vno and an empty secretKey only "vno id is invalid" is reported. Failures
        // return before uninit, so the running worker thread and ConfigParser state stay
        // untouched. context and deviceType are not checked.
        if (TextUtils.isEmpty(appName)) {
            if (initListener != null) {
                initListener.onInit(false, "app name is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(vno)) {
            if (initListener != null) {
                initListener.onInit(false, "vno id is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(secretKey)) {
            if (initListener != null) {
                initListener.onInit(false, "secret key is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(vnoToken)) {
            if (initListener != null) {
                initListener.onInit(false, "vno token is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(userToken)) {
            if (initListener != null) {
                initListener.onInit(false, "user token is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            if (initListener != null) {
                initListener.onInit(false, "uid is invalid");
            }
            return;
        }
        if (TextUtils.isEmpty(serverUrl)) {
            if (initListener != null) {
                initListener.onInit(false, "server url is invalid");
            }
            return;
        }
        // Clears liveEnabled before the new worker starts, so startStream rejects calls until that
        // flag is set true again.
        uninit();
        // Does nothing if the library was already loaded; otherwise it loads it with empty
        // strings.
        loadLib(null, null);
        // 停止旧的工作线程
        if (sRapidAgentWorkThread != null) {
            // The old thread is asked to quit and the static reference is cleared before the
            // replacement is built. Static callers therefore never reach the old thread through
            // this field again.
            sRapidAgentWorkThread.quitSafely();
            sRapidAgentWorkThread = null;
        }
        // 拉起后台线程
        sRapidAgentWorkThread = new RapidWorkThread(context, deviceType, appName, vno, fingerPrint,
            secretKey, vnoToken, userToken, uid, serverUrl);
        // 初始化回调
        sRapidAgentWorkThread.initListener = initListener;
        // 启动后台线程
        sRapidAgentWorkThread.start();
        // init returns here without waiting; the outcome of the background work arrives later
        // through initListener.
        Log.i(TAG, "waiting init work finished");
    }

    /**
     * 反初始化, 重置初始化状态
     */
    public static void uninit() {
        // Resets only these two ConfigParser fields; the worker thread and the native engine keep
        // running.
        ConfigParser.liveEnabled = false;
        ConfigParser.checksum = null;
    }

    /**
     * 设置配置更新监听器
     */
    public static void setOnUpdateListener(OnUpdateListener listener) {
        // The listener is stored on the current worker thread only. A call made before init is
        // dropped, and each init creates a new thread, so the listener has to be set again after
        // every init.
        if (sRapidAgentWorkThread != null) {
            sRapidAgentWorkThread.updateListener = listener;
        }
    }

    /**
     * 更新userToken
     *
     * @param userToken 用户token
     */
    @SuppressWarnings("unused")
    public static void updateUserToken(String userToken) {
        Log.i(TAG, "updateUserToken");
        // The token is always stored. A config refresh is retried only when the last one failed.
        // compareAndSet clears refreshFailed in all three branches below, so even when no message
        // is sent, a later call triggers nothing until the flag is set true again.
        RapidAgentConstant.userToken = userToken;
        RapidWorkThread workThread = sRapidAgentWorkThread;
        if (workThread != null && workThread.refreshFailed.compareAndSet(true, false)) {
            Log.i("RapidAgentWorkThread", "triggerUpdate");
            if (workThread.workHandler == null) {
                Log.e("RapidAgentWorkThread", "please waiting for the work thread prepared");
            } else if (workThread.refreshing.get()) {
                Log.w("RapidAgentWorkThread", "updating config now");
            } else {
                // 触发配置更新
                workThread.workHandler.removeMessages(120);
                workThread.workHandler.sendEmptyMessage(120);
            }
        }
    }

    /**
     * 调用native方法，设置当前网络状态
     *
     * @param state 0以太网 1wifi 2移动 3断网 4未知
     */
    public static void setNetworkState(int state) {
        Log.i(TAG, "setNetworkState " + state);
        // Each constant is passed as the matching NetworkState together with
        // DeviceHelper.getNetworkInfo().
        switch (state) {
            case NETWORK_STATE_ETHERNET:
                JniApiImpl.getInstance().setNetworkState(NetworkState.ETHERNET, DeviceHelper.getNetworkInfo());
                break;
            case NETWORK_STATE_WIFI:
                JniApiImpl.getInstance().setNetworkState(NetworkState.WIFI, DeviceHelper.getNetworkInfo());
                break;
            case NETWORK_STATE_MOBILE:
                JniApiImpl.getInstance().setNetworkState(NetworkState.MOBILE, DeviceHelper.getNetworkInfo());
                break;
            case NETWORK_STATE_DISCONNECTED:
                JniApiImpl.getInstance().setNetworkState(NetworkState.DISCONNECTED, DeviceHelper.getNetworkInfo());
                break;
            case NETWORK_STATE_UNKNOWN:
                JniApiImpl.getInstance().setNetworkState(NetworkState.UNKNOWN, DeviceHelper.getNetworkInfo());
                break;
            default:
                break;
        }
    }

    /**
     * 设置前后台状态
     *
     * @param isForeground true前台生效, false后台生效
     */
    @SuppressWarnings("unused")
    public static void setForeBackgroundState(boolean isForeground) {
        Log.i(TAG, "setForeBackgroundState " + isForeground);
        // true maps to running mode 0 and false to 1.
        JniApiImpl.getInstance().setRunningMode(isForeground ? 0 : 1);
    }

    @SuppressWarnings("unused")
    public static void setPrtEngineLog(boolean isPrint, int logLevel) {
        JniApiImpl.getInstance().setLog(isPrint, logLevel);
    }

    /**
     * 申请播放链接，需要在initSdk成功之后调用该方法
     *
     * @param agentUri     链接对象, see {@link RapidAgentUri}
     * @param agentPlayer  播放状态回调对象，可以为null
     * @return 返回内部会话对象
     */
    public static synchronized RapidAgentCall startStream(RapidAgentUri agentUri, OnPlayListener agentPlayer) throws IOException {
        // init only resets this flag and starts the work thread. startStream throws until
        // ConfigParser.liveEnabled is true, so calling it right after init can fail. The player
        // first hears of it as of a channel that could not be made.
        if (!ConfigParser.liveEnabled) {
            if (agentPlayer != null) {
                agentPlayer.onPrtEvent(EVENT_CREATE_CHANNEL_FAIL, "", "must init sdk first");
            }
            throw new IOException("must init sdk first");
        }
        // startStream, stopStream, startupEngine, requestEngine and callEngine are static
        // synchronized methods, so stream starts and stops run one at a time on the class lock.
        return startupEngine(agentUri, agentPlayer);
    }

    /**
     * 取消播放连接
     *
     * @param agentCall    代理会话
     */
    public static synchronized void stopStream(@NonNull RapidAgentCall agentCall) {
        // Only the call's own shutdown runs here; no SDK-level state changes.
        agentCall.shutdown();
    }

    /**
     * 设置请求方式
     *
     * @param httpClientType 0jdk 1okhttp 2pct
     */
    @SuppressWarnings("unused")
    public static void setHttpClientType(int httpClientType) {
        switch (httpClientType) {
            case HTTP_CLIENT_TYPE_DEFAULT:
                RapidAgentHttpClient.defaultType = RapidAgentHttpClient.ClientType.Default;
                break;
            case HTTP_CLIENT_TYPE_OKHTTP:
                RapidAgentHttpClient.defaultType = RapidAgentHttpClient.ClientType.OkHttp;
                break;
            case HTTP_CLIENT_TYPE_PCT:
                RapidAgentHttpClient.defaultType = RapidAgentHttpClient.ClientType.PCT;
                break;
            default:
                break;
        }
    }

    /**
     * DRM流委托回调
     */
    public static void setExternalDecrypt(RapidAgentExternalDecrypt externalDecrypt) {
        // One static delegate is shared by every later stream, and the last call wins.
        ExternalDecryptDelegate.delegate = externalDecrypt;
    }

    /**
     * 获取sdk集成版本，格式：30005_xxxxxx
     */
    public static String sdkVersionName() {
        // Constant string, also written to the log by init.
        return "30005_a947eaa5";
    }

    /**
     * 获取prt-engine版本
     */
    public static String engineVersionName() {
        return JniApiImpl.getInstance().getVersion();
    }

    /**
     * trigger logcat
     */
    @SuppressWarnings("unused")
    public static void triggerLogcat(int eventType, int eventValue) {
        if (sRapidAgentWorkThread != null) {
            // Does nothing until init has created a worker thread.
            sRapidAgentWorkThread.startLogcatAsync(eventType, eventValue);
        }
    }

    /**
     * 启动agent sdk
     *
     * @param agentUri 链接对象
     * @param player   播放器对象
     * @return 返回代理业务对象
     */
    private static synchronized RapidAgentCall startupEngine(
        @NonNull RapidAgentUri agentUri, OnPlayListener player) throws IOException {
        // Microblock with AES DRM is switched off on the caller's own URI object with
        // setMicroBlock(false, 0) before the call is built. Widevine and no-DRM sources keep
        // microblock.
        if (agentUri.isMicroBlock() && agentUri.getDrmType() == RapidAgentSource.DRM_TYPE_AES) {
            agentUri.setMicroBlock(false, 0);
            Log.w(TAG, "startupEngine: mb is not support aes drm now");
        }
        RapidAgentCall call = new RapidAgentCall(agentUri);
        if (player != null) {
            // The player receives the call object before any engine starts and before its status
            // is set to IDLE.
            player.onPrtStarted(call);
        }
        call.updateStatus(RapidAgentCall.Status.IDLE);
        // Only RapidAgentLiveUri skips the request stage; all other URI types go through
        // requestEngine first.
        if (agentUri instanceof RapidAgentLiveUri) {
            callEngine(agentUri, player, call);
        } else {
            requestEngine(agentUri, player, call);
        }
        return call;
    }

    /**
     * 申请代理链接
     */
    private static synchronized void requestEngine(RapidAgentUri agentUri,
                                                   OnPlayListener player,
                                                   @NonNull RapidAgentCall call) throws IOException {
        Log.i(TAG, "requestEngine agentUri=" + agentUri);
        // REQUESTED is set later in startVodWithFrontInfo, once front info has arrived.
        call.updateStatus(RapidAgentCall.Status.REQUESTING);
        // 这里需要一个后处理的PrtListener, 接收front info
        final PrtEngine engine = new PrtEngine();
        final DefaultPrtListener callback = new DefaultPrtListener();
        // The forwarding wrapper is added before the call. It swallows EVENT_FRONT_INFO_TO_PLAY so
        // the player never sees it, and it forwards every other code.
        callback.addPlayListener(new ForwardingPlayListener(player) {
            @Override
            public void onPrtEvent(int code, String msg, String data) {
                if (code == EVENT_FRONT_INFO_TO_PLAY) {
                    // 开启新的流程
                    Map<String, Object> headers = new LinkedHashMap<>();
                    if (!TextUtils.isEmpty(msg)) {
                        // msg is read as key=value pairs joined by "&". For "a=1&&b=2=3&c&=x", "a"
                        // maps to "1", the empty item is skipped, "b=2=3" (three parts) and "c"
                        // (one part) are dropped, and "=x" stores the key "". A duplicate key
                        // overwrites the value but keeps its first position in the LinkedHashMap.
                        for (String item : msg.split("&")) {
                            if (TextUtils.isEmpty(item)) {
                                continue;
                            }
                            String[] kv = item.split("=");
                            if (kv.length == 2) {
                                headers.put(kv[0], kv[1]);
                            }
                        }
                    }
                    // 起线程执行vod
                    Runnable runnable = () -> startVodWithFrontInfo(call, agentUri, headers, player);
                    // The second stage runs on PrtEngine.executor rather than the callback's
                    // thread. The return stops the front-info event from reaching the player.
                    PrtEngine.executor.execute(runnable);
                    return;
                }
                if (player != null) {
                    player.onPrtEvent(code, msg, data);
                }
            }
        });
        callback.addPlayListener(call);
        // The id and engine of this first stage are stored on the call separately from the ones
        // callEngine stores later.
        int reqId = engine.start(agentUri, callback);
        call.setRequestEngine(reqId, engine);
    }

    /**
     * Runs on an executor thread. It marks the call REQUESTED, puts the parsed headers on the
     * shared agentUri only for the length of callEngine, then clears them. An IOException is only
     * printed; the listener is not told.
     */
    @WorkerThread
    private static void startVodWithFrontInfo(@NonNull RapidAgentCall call, @NonNull RapidAgentUri agentUri,
                                              @NonNull Map<String, Object> headers, OnPlayListener listener) {
        Log.i(TAG, "start vod channel with front info");
        call.updateStatus(RapidAgentCall.Status.REQUESTED);
        agentUri.setFrontInfo(headers);
        try {
            callEngine(agentUri, listener, call);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after a failed callEngine too, so front info never stays on the URI.
        agentUri.setFrontInfo(null);
    }

    /**
     * 调用代理链接
     */
    private static synchronized void callEngine(RapidAgentUri agentUri,
                                                OnPlayListener player,
                                                @NonNull RapidAgentCall call) throws IOException {
        Log.i(TAG, "callEngine agentUri=" + agentUri);
        // The status stays CALLING when the engine returns an id of 0 or less, and no channel
        // stats are written then.
        call.updateStatus(RapidAgentCall.Status.CALLING);
        final PrtEngine engine = new PrtEngine();
        final DefaultPrtListener callback = new DefaultPrtListener();
        callback.addPlayListener(new ForwardingPlayListener(player));
        callback.addPlayListener(call);
        int clientId = engine.start(agentUri, callback);
        call.setCallEngine(clientId, engine);
        if (clientId > 0) {
            call.updateStatus(RapidAgentCall.Status.CONNECTED);
            // Catchup and VOD get a synthetic EVENT_PROXY_READY through the same callback, with
            // null message and data. Live streams wait for the engine to send it.
            if (agentUri instanceof RapidAgentCatchupUri || agentUri instanceof RapidAgentVodUri) {
                Log.i(TAG, "notify a dummy proxy ready event");
                callback.onEvent(clientId, EVENT_PROXY_READY, null, null);
            }
            // 设置startTime
            ChannelStatsRegistry.getChannelStats(clientId).startTime = call.getStartTime();
        }
    }

    /**
     * 一层包装
     */
    public static class ForwardingPlayListener implements OnPlayListener {
        /**
         * May be null, in which case each forwarded callback is skipped. onPrtStarted is not
         * overridden, so the interface's empty default runs and it is never forwarded.
         */
        public final OnPlayListener downstream;
        public ForwardingPlayListener(@Nullable OnPlayListener downstream) {
            this.downstream = downstream;
        }
        @Override
        public void onPrtEvent(int code, String msg, String info) {
            if (downstream != null) {
                downstream.onPrtEvent(code, msg, info);
            }
        }
        @Override
        public void onPrtMetric(Map<String, String> metrics) {
            if (downstream != null) {
                downstream.onPrtMetric(metrics);
            }
        }
        @Override
        public void onPrtState(Map<String, String> state) {
            if (downstream != null) {
                downstream.onPrtState(state);
            }
        }
        @Override
        public void onPrtProgress() {
            if (downstream != null) {
                downstream.onPrtProgress();
            }
        }
        @Override
        public int getPrtPlayerCacheTime(int progressTime) {
            if (downstream != null) {
                return downstream.getPrtPlayerCacheTime(progressTime);
            }
            // With no downstream this returns 0, the same as the interface default.
            return 0;
        }
    }

    /**
     * 初始化监听器
     */
    public interface OnInitListener {
        /**
         * Failures from init's argument checks are reported synchronously on the caller's thread.
         * Other results come from the worker thread.
         */
        void onInit(boolean isSuc, String msg);
    }

    /**
     * 配置更新错误监听器
     */
    public interface OnUpdateListener {
        void onUpdateError(int errorCode, String msg);
    }

    /**
     * 播放监听器
     */
    public interface OnPlayListener {
        /**
         * 代理启动成功, 回调客户端
         */
        default void onPrtStarted(RapidAgentCall agentCall) { }
        /**
         * 事件监听
         * @param code 事件码
         * @param msg 事件消息
         * @param info 事件附带信息
         */
        void onPrtEvent(int code, String msg, String info);
        /**
         * metric监听数据json
         * @param metrics 解析后的metric数据json
         */
        void onPrtMetric(Map<String, String> metrics);
        /**
         * 码流状态监听
         * @param params 状态参数
         */
        void onPrtState(Map<String, String> params);
        /**
         * 进度跳变
         */
        default void onPrtProgress() { }
        /**
         * 获取prt内部player的缓存情况
         */
        default int getPrtPlayerCacheTime(int progressTime) { return 0; }
    }

}
