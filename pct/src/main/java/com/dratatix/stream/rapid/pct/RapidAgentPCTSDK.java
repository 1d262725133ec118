/*
 * Wraps the native PCT HTTP engine and the RDNS resolver behind static entry points that share one
 * work directory root, one vno id and one metric sink. A caller loads the native libraries, then
 * calls initPCT and/or initRDns. Each init sets a flag, and the request, lookup and config methods
 * check that flag before forwarding to PctApi or RdnsApi. Metric events from both engines pass
 * through one internal callback. That callback tags each event with the vno id and either delivers
 * it or buffers it until setMetricCallback registers a receiver. PCT initialization itself is
 * queued on a dedicated HandlerThread.
 */
package com.dratatix.stream.rapid.pct;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.network.rdns.RdnsApi;
import com.network.rdns.RdnsParams;
import com.pct.core.api.PctApi;
import com.pct.core.api.PctParams;
import com.pct.core.api.PctRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.zip.GZIPOutputStream;

public class RapidAgentPCTSDK {
    private static final String TAG = "RapidAgentPCTSDK";
    private static final String DEFAULT_LOG_SERVER = "RpNrlbVUgI5m27bdMUiSorzjvdXxKw2LsToa+ArhAqvk";
    private static boolean sHasLoadLib = false;
    private static String sVnoId;
    private static String sLogServer;
    private static String sPCTWorkPath;
    private static String sRDNSWorkPath;
    private static MetricCallback sMetricCallback = null;
    /**
     * FIFO backlog of event name and metrics pairs, held while no MetricCallback is set; it also
     * serves as the lock for sMetricCallback.
     */
    private static final Queue<Pair<String, Map<String, Object>>> METRIC_EVENT_CACHE = new ArrayDeque<>();
    private static final Map<String, String> DEFAULT_WEB_ID_MAP = new HashMap<>();
    private static boolean sInitPCT = false;
    private static boolean sInitRDNS = false;
    /**
     * Overrides run only to log when the looper starts and after it exits.
     */
    private static final HandlerThread PCT_WORK_THREAD = new HandlerThread("RapidPCTWork") {
        @Override
        public void run() {
            Log.i(TAG, "PCT work thread is started");
            super.run();
            Log.i(TAG, "PCT work thread is finished");
        }
    };

    static {
        // The thread must be started before PCT_WORK_HANDLER is built below, because getLooper
        // returns null for a thread that is not alive.
        PCT_WORK_THREAD.start();
    }

    private static final Handler PCT_WORK_HANDLER = new Handler(PCT_WORK_THREAD.getLooper());

    /**
     * Shared by the PCT and RDNS builders. It copies params into an insertion-ordered map and then
     * puts vno_id, so the SDK's vno id replaces any vno_id the engine sent.
     */
    private static final PctApi.IMetricCallBack sInsideMetricCallBack = (event, params) -> {
        Log.i(TAG, "PCT metric callback: " + event);
        Map<String, Object> metrics = new LinkedHashMap<>();
        if (params != null) {
            metrics.putAll(params);
        }
        metrics.put("vno_id", sVnoId);
        synchronized (METRIC_EVENT_CACHE) {
            // The receiver is called while the lock is held, so a live event cannot be delivered
            // in the middle of a backlog replay in setMetricCallback.
            if (sMetricCallback != null) {
                sMetricCallback.notifyPCTEvent(event, metrics);
            } else {
                // Keep a small backlog until a callback is registered
                if (METRIC_EVENT_CACHE.size() > 10) {
                    METRIC_EVENT_CACHE.remove();
                }
                METRIC_EVENT_CACHE.add(Pair.create(event, metrics));
            }
        }
    };

    /**
     * A non-null callback first receives every buffered event in arrival order, and then the
     * backlog is cleared. Passing null only unregisters the receiver, so later events are buffered
     * again.
     */
    public static void setMetricCallback(MetricCallback callback) {
        Log.i(TAG, "set metric callback: " + callback);
        synchronized (METRIC_EVENT_CACHE) {
            sMetricCallback = callback;
            if (sMetricCallback != null) {
                for (Pair<String, Map<String, Object>> entry : METRIC_EVENT_CACHE) {
                    sMetricCallback.notifyPCTEvent(entry.first, entry.second);
                }
                METRIC_EVENT_CACHE.clear();
            }
        }
    }

    /**
     * Runs only once; later calls return at once whatever paths they pass. Null paths become empty
     * strings. Note that loadSo takes the pct path first and the bik path second.
     */
    public static void loadLib(String bikSoPath, String pctSoPath) {
        if (sHasLoadLib) {
            return;
        }
        if (bikSoPath == null) {
            bikSoPath = "";
        }
        if (pctSoPath == null) {
            pctSoPath = "";
        }
        Log.i(TAG, "init module bik='" + bikSoPath + "', pct='" + pctSoPath + "'.");
        PctApi.loadSo(pctSoPath, bikSoPath);
        sHasLoadLib = true;
    }

    /**
     * Returns an empty string until initPCT has run, and the engine version after that.
     */
    public static String getVersion() throws RuntimeException {
        String sdkVersion = "";
        if (sInitPCT) {
            sdkVersion = PctApi.getVersion();
        }
        return sdkVersion;
    }

    /**
     * Picks the root from the app data dir if a context is given, otherwise from mounted external
     * storage, and otherwise from a rapidtv folder at the filesystem root. It then creates the pct
     * and rdns subfolders under that root. If mkdirs fails, the error is only logged and the path
     * is still stored.
     */
    private static void initWorkPath(@Nullable Context context) {
        String root;
        if (context != null) {
            root = Objects.requireNonNull(ContextCompat.getDataDir(context)).getAbsolutePath() + File.separator + "rapidtv" + File.separator;
        } else if (externalStorageAvailable()) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "rapidtv" + File.separator;
        } else {
            root = File.separator + "rapidtv" + File.separator;
        }
        if (context == null) {
            Log.w("RapidAgentConstant", "Invalid Context Warning : initWorkPath " + root);
        }
        if (!root.endsWith(File.separator)) {
            root = root + File.separator;
        }
        sPCTWorkPath = root + "pct";
        File workPath = new File(sPCTWorkPath);
        if (!workPath.exists()) {
            if (!workPath.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create pct work path");
            }
        }
        sRDNSWorkPath = root + "rdns";
        File rdnsWorkPath = new File(sRDNSWorkPath);
        if (!rdnsWorkPath.exists()) {
            if (!rdnsWorkPath.mkdirs()) {
                Log.e("RapidAgentConstant", "can not create rdns work path");
            }
        }
    }

    /**
     * Loads the libraries with empty paths when loadLib has not already run, and reads the log
     * server saved by refreshLogServer, falling back to the built-in default.
     */
    public static void initPCT(Context context, @NonNull String vnoId, @NonNull PctParams params) {
        Log.i(TAG, "start init sdk version " + BuildConfig.VERSION_CODE + "_" + BuildConfig.GIT_HASH);
        loadLib(null, null);
        initWorkPath(context);
        SPUtil.init(context);
        sLogServer = SPUtil.getPCTLogServer(DEFAULT_LOG_SERVER);
        PctParams.SdkBuilder sdkBuilder = new PctParams.SdkBuilder(params);
        sdkBuilder.vnoId(vnoId)
                .logServer(sLogServer)
                .workPath(sPCTWorkPath)
                .metricCallBack(sInsideMetricCallBack)
                .asyncInitEngine(false);

        // initialize runs later on the work thread. The vno id is set before posting, so its
        // metrics carry it, and the flag right after posting, without waiting for it.
        sVnoId = vnoId;
        // Because initialize runs later on the work thread, httpRequest calls made just after
        // initPCT returns may reach PctApi before the engine has finished initializing.
        PCT_WORK_HANDLER.post(() -> PctApi.initialize(params));
        sInitPCT = true;
        Log.i(TAG, "finish init PCT SDK");
    }

    /**
     * Does nothing before initPCT. TextUtils.equals treats two nulls as equal, so only a real
     * change reaches the engine and is saved for the next initPCT.
     */
    public static void refreshLogServer(String newLogServer) {
        if (!sInitPCT) {
            return;
        }
        if (!TextUtils.equals(newLogServer, sLogServer)) {
            sLogServer = newLogServer;
            PctApi.updateLogServer(sLogServer);
            SPUtil.setPCTLogServer(sLogServer);
        }
    }

    /**
     * Returns -1 without calling the engine when initPCT has not run; otherwise returns the task
     * id from PctApi.
     */
    public static long httpRequest(PctRequest request, PctApi.ITaskCallBack callBack) {
        long taskId;
        if (!sInitPCT) {
            Log.e(TAG, "please init pct first");
            taskId = -1;
        } else {
            taskId = PctApi.httpRequest(request, callBack);
        }
        return taskId;
    }

    /**
     * Same guard as the two-argument overload, and it also passes the response type and timeout
     * through.
     */
    public static long httpRequest(PctRequest request, PctApi.RspType responseType, int timeout, PctApi.ITaskCallBack callBack) {

        long taskId;
        if (!sInitPCT) {
            Log.e(TAG, "please init pct first");
            taskId = -1;
        } else {
            taskId = PctApi.httpRequest(request, responseType, timeout, callBack);
        }
        return taskId;
    }

    /**
     * Unlike initPCT, this runs on the caller's thread. The resolver's boolean result becomes the
     * flag that gates the lookup methods below, so a failed initialize leaves all of them as
     * log-only no-ops.
     */
    public static boolean initRDns(Context context, String vnoId, RdnsParams params) {
        loadLib(null, null);
        initWorkPath(context);
        RdnsParams.SdkBuilder sdkBuilder = new RdnsParams.SdkBuilder(params);
        sdkBuilder.vnoId(vnoId).workPath(sRDNSWorkPath).metricCallBack(sInsideMetricCallBack);
        sVnoId = vnoId;
        sInitRDNS = RdnsApi.initialize(params);
        return sInitRDNS;
    }

    /**
     * The four lookup methods forward to RdnsApi only after a successful initRDns; otherwise they
     * log an error and the callback is never invoked.
     */
    public static void dnsGetHostByNameAsync(String domain, int ttl, RdnsApi.RdnsCallBack callBack) {
        if (!sInitRDNS) {
            Log.e(TAG, "please init pct first");
        } else {
            RdnsApi.dnsGetHostByNameAsync(domain, ttl, callBack);
        }
    }

    public static void dnsGetHostByNameAsync(String domain, int ttl, RdnsApi.RdnsCallBack callBack, String filters) {
        if (!sInitRDNS) {
            Log.e(TAG, "please init pct first");
        } else {
            RdnsApi.dnsGetHostByNameAsync(domain, ttl, callBack, filters);
        }
    }

    public static void dhtGetHostByNameAsync(String domain, int ttl, RdnsApi.RdnsCallBack callBack) {
        if (!sInitRDNS) {
            Log.e(TAG, "please init pct first");
        } else {
            RdnsApi.dhtGetHostByNameAsync(domain, ttl, callBack);
        }
    }

    public static void dhtGetHostByNameAsync(String domain, int ttl, RdnsApi.RdnsCallBack callBack, String filters) {
        if (!sInitRDNS) {
            Log.e(TAG, "please init pct first");
        } else {
            RdnsApi.dhtGetHostByNameAsync(domain, ttl, callBack, filters);
        }
    }

    /**
     * Merges into the existing map, so for a duplicate key the new value replaces the old one.
     */
    public static void setDefaultWebId(@NonNull Map<String, String> webIdMap) {
        DEFAULT_WEB_ID_MAP.putAll(webIdMap);
    }

    /**
     * Returns the backing map itself, so callers see later setDefaultWebId changes and can modify
     * it.
     */
    public static Map<String, String> getDflWebIdMap() {
        return DEFAULT_WEB_ID_MAP;
    }

    /**
     * Forwards without checking any init flag.
     */
    public static void updateNetworkType(PctApi.NetworkType type) {
        PctApi.updateNetworkType(type);
    }

    /**
     * Sends the same config string to each engine that has been initialized; neither, one or both
     * may receive it.
     */
    public static void updateConfig(String conf) {
        if (sInitPCT) {
            PctApi.updateConfig(conf);
        }
        if (sInitRDNS) {
            RdnsApi.updateConfig(conf);
        }
    }

    private byte[] gzipTest(String origin) throws IOException {
        String header = "http/1.1 200\r\n" +
                "Content-Type: text/html\r\n" +
                "Content-Encoding  :  gzip\r\n" +
                "Date: Mon, 27 May 2024 02:41:37 GMT\r\n\r\n";
        byte[] httpHeaders = header.getBytes(StandardCharsets.UTF_8);

        byte[] body = compressString(origin);

        byte[] result = new byte[httpHeaders.length + body.length];
        System.arraycopy(httpHeaders, 0, result, 0, httpHeaders.length);
        System.arraycopy(body, 0, result, httpHeaders.length, body.length);

        return result;
    }

    /**
     * Encodes with the platform default charset and closes the gzip stream before reading the
     * buffer, because closing writes the gzip trailer.
     */
    private static byte[] compressString(String data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = new GZIPOutputStream(bos);
        gzipStream.write(data.getBytes());
        gzipStream.close();
        return bos.toByteArray();
    }

    /**
     * Reports storage as unavailable if reading the state throws, so initWorkPath falls through to
     * the root path.
     */
    private static boolean externalStorageAvailable() {
        try {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            return false;
        }
    }


    public interface MetricCallback {
        void notifyPCTEvent(String event, Map<String, Object> metrics);
    }
}
