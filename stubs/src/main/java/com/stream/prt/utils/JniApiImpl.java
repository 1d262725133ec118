/*
 * Stand-in for the native PRT streaming engine. It moves no media: it gives channels increasing
 * ids and keeps their params, and once a channel's listener is registered it calls it from its
 * own thread when its tracker round trips would be done (500 ms), as the engine would: a
 * front-info request channel (rqxinfo=1) gets EVENT_FRONT_INFO_TO_PLAY with key=value pairs taken
 * from that channel's params, any other channel gets EVENT_PROXY_READY, and while a channel runs
 * it reports a metric map every second. A channel with external decrypt passes one block through
 * ExternalDecryptHelper and logs the clear bytes that come back, and postEvent
 * raises any other engine event on a running channel. AES is real
 * (javax.crypto, AES-128 over the MD5 of the key); the setters keep and log what they get.
 */
package com.stream.prt.utils;

import android.util.Log;

import com.stream.prt.ExternalDecryptHelper;
import com.stream.prt.JniPrtListener;
import com.stream.prt.NetworkState;
import com.stream.prt.PrtListenerManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class JniApiImpl {
    public static final String seperator_and = "&";
    private static final String TAG = "PrtStandIn";
    private static final JniApiImpl INSTANCE = new JniApiImpl();
    private static final int DIGITAL_VERSION = 20000;
    // A channel's first event comes after its tracker round trips, well after startup has
    // registered the listener and set up the channel.
    private static final long TRACKER_ROUND_TRIP_MS = 500;

    private final ScheduledExecutorService engineThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "PrtStandIn"));
    private final AtomicInteger channelIds = new AtomicInteger();
    private final Map<Integer, Map<String, String>> channels = new ConcurrentHashMap<>();
    private final Map<Integer, ScheduledFuture<?>> metricTasks = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> decryptTypes = new ConcurrentHashMap<>();
    private final Map<String, String> engineParams = new ConcurrentHashMap<>();
    private String workPath;
    private int port;

    public static void init(String bikSoPath, String prtSoPath) {
        Log.i(TAG, "load bik='" + bikSoPath + "', prt='" + prtSoPath + "' (nothing native to load)");
    }

    public static JniApiImpl getInstance() {
        return INSTANCE;
    }

    public int init(String path, String configFile, Object reserved) {
        workPath = path;
        Log.i(TAG, "init " + path + " " + configFile);
        return 0;
    }

    public String getJniPathName() {
        return workPath;
    }

    public int getDigitalVersion() {
        return DIGITAL_VERSION;
    }

    public String getVersion() {
        return "2.0.0_" + DIGITAL_VERSION;
    }

    private static Map<String, String> parse(String params, String separator) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : params.split(separator)) {
            int eq = item.indexOf('=');
            if (eq > 0) map.put(item.substring(0, eq), item.substring(eq + 1));
        }
        return map;
    }

    public int setParam(String params, Object reserved) {
        engineParams.putAll(parse(params, seperator_and));
        Log.i(TAG, "setParam " + params);
        return 0;
    }

    /** The engine params last set, such as wkm, tkn and th. */
    public Map<String, String> getEngineParams() {
        return engineParams;
    }

    public int startChannel(String sysParams, String channelParams, Object reserved) {
        Map<String, String> params = parse(sysParams, seperator_and);
        params.putAll(parse(channelParams, seperator_and));
        return newChannel(params);
    }

    public int startVodChannel(String channelParams, Object reserved) {
        return newChannel(parse(channelParams, seperator_and));
    }

    private int newChannel(Map<String, String> params) {
        int channelId = channelIds.incrementAndGet();
        channels.put(channelId, params);
        Log.i(TAG, "start channel " + channelId + " " + params);
        return channelId;
    }

    /** The params a running channel was started or updated with, or null. */
    public Map<String, String> getChannelParams(int channelId) {
        return channels.get(channelId);
    }

    public int initEngineProxyBuffer(int channelId, int flashSize, long trfSize, int solutionType, int solutionBrand,
                                     String licenseUrl, String vnoKey, int vodEnable, int hlsEnable, int flvEnable,
                                     int blockEnable, int decryptType) {
        decryptTypes.put(channelId, decryptType);
        Log.i(TAG, "initEngineProxyBuffer " + channelId + " soluty=" + solutionType + " decrypt=" + decryptType);
        return 0;
    }

    /** Called by PrtListenerManager: the channel's events start a moment later. */
    public void onListenerRegistered(int channelId) {
        Map<String, String> params = channels.get(channelId);
        if (params == null) return;
        engineThread.schedule(() -> {
            JniPrtListener listener = PrtListenerManager.getInstance().getListener(channelId);
            if (listener == null) return;
            if ("1".equals(params.get("rqxinfo"))) {
                StringBuilder frontInfo = new StringBuilder();
                for (String key : new String[]{"pt", "stream", "chid", "soluty", "soluba"}) {
                    if (params.containsKey(key)) {
                        frontInfo.append(frontInfo.length() == 0 ? "" : "&").append(key).append('=').append(params.get(key));
                    }
                }
                listener.onEvent(channelId, 8197, frontInfo.toString(), "");
            } else {
                listener.onEvent(channelId, 8196, "", "");
            }
            Integer decryptType = decryptTypes.get(channelId);
            if (decryptType != null && (decryptType & 1) != 0) {
                passBlockThroughExternalDecrypt(channelId);
            }
        }, TRACKER_ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
        long start = System.currentTimeMillis();
        AtomicInteger periods = new AtomicInteger();
        metricTasks.put(channelId, engineThread.scheduleAtFixedRate(() -> {
            JniPrtListener listener = PrtListenerManager.getInstance().getListener(channelId);
            if (listener == null) return;
            Map<String, String> metric = new LinkedHashMap<>();
            String trackers = params.get("th") != null ? params.get("th") : params.get("cuth");
            metric.put("trAddr", trackers == null ? "" : trackers.split("-")[0]);
            metric.put("curMetricSec", String.valueOf((System.currentTimeMillis() - start) / 1000));
            metric.put("m_Period_Ok", String.valueOf(periods.incrementAndGet()));
            metric.put("m_Period_Failed", "0");
            metric.put("trState", "1");
            metric.put("tsSvrState", "1");
            listener.onMetric(channelId, metric);
        }, 1, 1, TimeUnit.SECONDS));
    }

    /**
     * One whole block in (input flags start and end, 1 | 2), then what is available read back
     * (output flag 1), each waiting up to 100 ms; the clear bytes that came back are logged.
     */
    private void passBlockThroughExternalDecrypt(int channelId) {
        byte[] block = ("block of channel " + channelId).getBytes(StandardCharsets.UTF_8);
        int sent = ExternalDecryptHelper.sendEncryptedData(channelId, 0, 1 | 1 << 1, 0, ByteBuffer.wrap(block), block.length, 100);
        ByteBuffer output = ByteBuffer.allocate(block.length);
        int received = ExternalDecryptHelper.receiveDecryptedData(channelId, 0, 1, output, 0, 100);
        String clear = received > 0 ? new String(output.array(), 0, Math.min(received, block.length), StandardCharsets.UTF_8) : "";
        Log.i(TAG, "external decrypt channel " + channelId + " sent=" + sent + " received=" + received + " clear=" + clear);
    }

    /** An event that the engine raises on a running channel, delivered from the engine's thread. */
    public void postEvent(int channelId, int eventId, String param, String desc) {
        engineThread.execute(() -> {
            JniPrtListener listener = PrtListenerManager.getInstance().getListener(channelId);
            if (listener != null) listener.onEvent(channelId, eventId, param, desc);
        });
    }

    public int updateChannel(int channelId, String params) {
        Map<String, String> channel = channels.get(channelId);
        if (channel != null) channel.putAll(parse(params, seperator_and));
        Log.i(TAG, "updateChannel " + channelId + " " + params);
        return channel == null ? -1 : 0;
    }

    public int requestTimeShiftData(int channelId, long delay) {
        Map<String, String> channel = channels.get(channelId);
        if (channel != null) channel.put("tsdelay", String.valueOf(delay));
        Log.i(TAG, "requestTimeShiftData " + channelId + " " + delay);
        return 0;
    }

    public int notifyBuffering(int channelId, int index, int state) {
        Log.i(TAG, "notifyBuffering " + channelId + " index=" + index + " state=" + state);
        return 0;
    }

    public int sendFrontLog(int channelId, String log) {
        Log.i(TAG, "sendFrontLog " + channelId + " " + log);
        return 0;
    }

    public int closeEngineProxyBuffer(int channelId) {
        decryptTypes.remove(channelId);
        Log.i(TAG, "closeEngineProxyBuffer " + channelId);
        return 0;
    }

    public int stopChannel(int channelId) {
        ScheduledFuture<?> metricTask = metricTasks.remove(channelId);
        if (metricTask != null) metricTask.cancel(false);
        channels.remove(channelId);
        Log.i(TAG, "stopChannel " + channelId);
        return 0;
    }

    /** The local proxy port: a free loopback port picked on the first call when 0 is asked. */
    public synchronized int setAndGetPort(int requested) {
        if (requested > 0) {
            port = requested;
        } else if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                Log.e(TAG, "no free port: " + e);
            }
        }
        return port;
    }

    public void setNetworkState(NetworkState state, String info) {
        Log.i(TAG, "setNetworkState " + state + " " + info);
    }

    public void setRunningMode(int mode) {
        Log.i(TAG, "setRunningMode " + mode);
    }

    public void setLog(boolean print, int level) {
        Log.i(TAG, "setLog " + print + " " + level);
    }

    public byte[] aesEncrypt(byte[] key, byte[] data, int mode, int base64) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
            return base64 == 1 ? Base64.getEncoder().encode(encrypted) : encrypted;
        } catch (Exception e) {
            Log.e(TAG, "aesEncrypt " + e);
            return null;
        }
    }

    public byte[] aesDecrypt(byte[] key, byte[] data, int base64) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key).doFinal(base64 == 1 ? Base64.getDecoder().decode(data) : data);
        } catch (Exception e) {
            Log.e(TAG, "aesDecrypt " + e);
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"));
        return cipher;
    }
}
