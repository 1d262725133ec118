/*
 * Stand-in for the RDNS host lookup engine: dns and dht lookups both resolve through the JDK's
 * resolver on a worker thread, answer their callback, and are reported through the metric
 * callback of the engine's params. A filter "ipv4" or "ipv6" keeps that family only.
 */
package com.network.rdns;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RdnsApi {
    private static final String TAG = "RdnsApi";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static RdnsParams params;

    public interface RdnsCallBack {
        void onResult(String domain, String[] ips);
    }

    private RdnsApi() {
    }

    public static synchronized boolean initialize(RdnsParams rdnsParams) {
        params = rdnsParams;
        Log.i(TAG, "initialize vno " + rdnsParams.vnoId + ", work path " + rdnsParams.workPath);
        return true;
    }

    public static void updateConfig(String conf) {
        Log.i(TAG, "updateConfig " + conf);
    }

    public static void dnsGetHostByNameAsync(String domain, int ttl, RdnsCallBack callBack) {
        lookup("rdns_dns", domain, callBack, null);
    }

    public static void dnsGetHostByNameAsync(String domain, int ttl, RdnsCallBack callBack, String filters) {
        lookup("rdns_dns", domain, callBack, filters);
    }

    public static void dhtGetHostByNameAsync(String domain, int ttl, RdnsCallBack callBack) {
        lookup("rdns_dht", domain, callBack, null);
    }

    public static void dhtGetHostByNameAsync(String domain, int ttl, RdnsCallBack callBack, String filters) {
        lookup("rdns_dht", domain, callBack, filters);
    }

    private static void lookup(String event, String domain, RdnsCallBack callBack, String filters) {
        EXECUTOR.execute(() -> {
            List<String> ips = new ArrayList<>();
            try {
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    boolean v4 = address instanceof Inet4Address;
                    if (filters == null || filters.contains(v4 ? "ipv4" : "ipv6")) {
                        ips.add(address.getHostAddress());
                    }
                }
            } catch (UnknownHostException e) {
                Log.w(TAG, "lookup " + domain + " failed: " + e.getMessage());
            }
            if (params != null && params.metricCallBack != null) {
                Map<String, Object> metric = new LinkedHashMap<>();
                metric.put("domain", domain);
                metric.put("count", ips.size());
                params.metricCallBack.onMetric(event, metric);
            }
            callBack.onResult(domain, ips.toArray(new String[0]));
        });
    }
}
