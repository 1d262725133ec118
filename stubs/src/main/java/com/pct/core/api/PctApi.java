/*
 * Stand-in for the PCT transport engine: its HTTP requests are made for real through OkHttp, and
 * each request is reported through the metric callback of the engine's params. The log server,
 * config and network type it is given are kept and logged.
 */
package com.pct.core.api;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class PctApi {
    private static final String TAG = "PctApi";
    private static final String VERSION = "1.0.0-standin";
    private static final AtomicLong TASK_IDS = new AtomicLong();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static PctParams params;
    private static String logServer;
    private static String config;
    private static NetworkType networkType;

    public enum RspType {
        STRING,
        BYTES
    }

    public enum NetworkType {
        NONE,
        WIFI,
        ETHERNET,
        MOBILE
    }

    public interface IMetricCallBack {
        void onMetric(String event, Map<String, Object> params);
    }

    /** The answer to one request: the body is a String or a byte[] as the RspType asked. */
    public interface ITaskCallBack {
        void onResponse(long taskId, int statusCode, Map<String, String> headers, Object body);

        void onFailure(long taskId, int errorCode, String message);
    }

    private PctApi() {
    }

    public static void loadSo(String pctSoPath, String bikSoPath) {
        Log.i(TAG, "loadSo pct='" + pctSoPath + "', bik='" + bikSoPath + "' (nothing native to load)");
    }

    public static String getVersion() {
        return VERSION;
    }

    public static synchronized void initialize(PctParams pctParams) {
        params = pctParams;
        logServer = pctParams.logServer;
        Log.i(TAG, "initialize vno " + pctParams.vnoId + ", log server " + logServer + ", work path " + pctParams.workPath);
    }

    public static synchronized void updateLogServer(String server) {
        logServer = server;
        Log.i(TAG, "updateLogServer " + server);
    }

    public static synchronized void updateConfig(String conf) {
        config = conf;
        Log.i(TAG, "updateConfig " + conf);
    }

    public static synchronized void updateNetworkType(NetworkType type) {
        networkType = type;
        Log.i(TAG, "updateNetworkType " + type);
    }

    public static long httpRequest(PctRequest request, ITaskCallBack callBack) {
        return httpRequest(request, RspType.STRING, 10_000, callBack);
    }

    public static long httpRequest(PctRequest request, RspType responseType, int timeout, ITaskCallBack callBack) {
        long taskId = TASK_IDS.incrementAndGet();
        Request.Builder builder = new Request.Builder().url(request.url);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String contentType = request.headers.get("Content-Type");
        builder.method(request.method, request.body == null ? null
                : RequestBody.create(request.body, contentType == null ? null : MediaType.parse(contentType)));
        long start = System.currentTimeMillis();
        OkHttpClient client = CLIENT.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build();
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(request, -1, start);
                callBack.onFailure(taskId, -1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Map<String, String> headers = new HashMap<>();
                for (String name : response.headers().names()) {
                    headers.put(name, response.header(name));
                }
                Object body;
                try {
                    body = responseType == RspType.BYTES ? response.body().bytes() : response.body().string();
                } finally {
                    response.close();
                }
                report(request, response.code(), start);
                callBack.onResponse(taskId, response.code(), headers, body);
            }
        });
        return taskId;
    }

    private static void report(PctRequest request, int code, long start) {
        IMetricCallBack callBack = params == null ? null : params.metricCallBack;
        if (callBack != null) {
            Map<String, Object> metric = new LinkedHashMap<>();
            metric.put("url", request.url);
            metric.put("code", code);
            metric.put("cost", System.currentTimeMillis() - start);
            metric.put("network", String.valueOf(networkType));
            callBack.onMetric("pct_http_request", metric);
        }
    }
}
