/*
 * Batches metric messages and posts them over HTTP. configure copies the settings, adds a trailing
 * slash to each server URL, creates a bounded queue and starts a "postRunnable" thread. That
 * thread moves queued messages into pending and posts when the batch is full, when the interval
 * since the last post has passed, or when a poll times out with messages waiting. postBatch picks
 * servers at random and moves on to the next when one fails. postToServer sends the batch as JSON,
 * deflated and Base64-encoded, in a form with appId and appKey. The static senders map and
 * initialized flag are filled and read by AgentStatistics.
 */
package com.dratatix.stream.rapid.agent;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vms.metric.sender.model.MetricMessage;
import com.vms.metric.sender.service.MetricSenderConfig;
import com.vms.metric.sender.util.Base64Util;
import com.vms.metric.sender.util.DeflateUtil;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MetricSender {
    /**
     * Set by AgentStatistics.initMetrics after all senders are registered; sendToServer drops
     * messages while it is false.
     */
    public static boolean initialized = false;
    
    public static final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Keyed by sender name ("aws" or "pct").
     */
    public static final Map<String, MetricSender> senders = new HashMap<String, MetricSender>();
    
    public String appId;
    
    public String appKey;
    
    public int batchSize;
    
    public int batchInterval;
    
    public boolean debug;
    
    public final List<String> serverUrls = new ArrayList<String>();
    
    public final Random random = new Random();
    
    /**
     * Capacity comes from getBufferQueueSize. Producers use offer, so a full queue discards new
     * messages, and the posting thread polls.
     */
    public BlockingQueue<MetricMessage> queue;
    
    /**
     * Used only by the posting thread.
     */
    public List<MetricMessage> pending;
    
    public Long lastPostTime;
    
    public final MetricSender configure(final MetricSenderConfig metricSenderConfig) {
        this.appId = metricSenderConfig.getAppId();
        this.appKey = metricSenderConfig.getAppKey();
        for (final String url : metricSenderConfig.getServerUrl()) {
            String normalizedUrl;
            if (!url.endsWith("/")) {
                normalizedUrl = url + "/";
            }
            else {
                normalizedUrl = url;
            }
            this.serverUrls.add(normalizedUrl);
        }
        this.queue = new ArrayBlockingQueue<MetricMessage>(metricSenderConfig.getBufferQueueSize());
        this.batchSize = metricSenderConfig.getPostBatchSize();
        this.batchInterval = metricSenderConfig.getPostBatchInterval();
        this.debug = metricSenderConfig.isDebug();
        this.pending = new ArrayList<MetricMessage>();
        this.lastPostTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MetricSender sender = MetricSender.this;
                // The outer loop restarts the inner one after any exception, so the thread runs
                // for the life of the process.
                while (true) {
                    try {
                        while (true) {
                            // Waits up to batchInterval ms; null means nothing arrived in that
                            // window.
                            final MetricMessage message = sender.queue.poll(sender.batchInterval, TimeUnit.MILLISECONDS);
                            if (message != null) {
                                sender.pending.add(message);
                                if (sender.pending.size() >= sender.batchSize) {
                                    sender.postBatch(sender.pending);
                                    sender.lastPostTime = System.currentTimeMillis();
                                    // pending is cleared whether or not any server accepted the
                                    // batch, so a batch that fails everywhere is lost.
                                    sender.pending.clear();
                                    continue;
                                }
                                // Covers a steady trickle that never lets poll time out. With an
                                // interval of 55000 and a message every 10 s, the batch goes out
                                // with the first message arriving at least 55 s after the last
                                // post.
                                if (System.currentTimeMillis() - sender.lastPostTime >= sender.batchInterval) {
                                    sender.postBatch(sender.pending);
                                    sender.lastPostTime = System.currentTimeMillis();
                                    sender.pending.clear();
                                }
                                continue;
                            }
                            // Timeout flush: an idle interval sends whatever is pending.
                            if (!sender.pending.isEmpty()) {
                                sender.postBatch(sender.pending);
                                sender.lastPostTime = System.currentTimeMillis();
                                sender.pending.clear();
                            }
                        }
                    }
                    catch (Exception ex) {
                        if (sender.debug) {
                            System.out.println("store data error:" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }, "postRunnable").start();
        return this;
    }
    
    // tries random servers until one accepts the batch or none are left
    public final void postBatch(final List<MetricMessage> list) {
        // Works on a copy so that removing failed servers leaves serverUrls intact. With 3
        // servers, a failure removes that one and the next pick is from the remaining 2.
        final ArrayList<String> servers = new ArrayList<String>(this.serverUrls);
        boolean posted = false;
        while (!posted && !servers.isEmpty()) {
            final String serverUrl = servers.get(this.random.nextInt(servers.size()));
            posted = postToServer(list, serverUrl);
            if (!posted) {
                servers.remove(serverUrl);
            }
        }
    }
    
    public final boolean postToServer(final List<MetricMessage> list, final String serverUrl) {
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            if (this.debug) {
                System.out.println("serverUrl:" + serverUrl + " send data,size:" + list.size());
            }
            // The request goes to the server URL followed by "metric/batchpost/v1".
            connection = (HttpURLConnection) new URL(serverUrl + "metric/batchpost/v1").openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("User-Agent", "MetricAgent 1.0");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            final OutputStream outputStream = connection.getOutputStream();
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            // The list is serialized to JSON by Jackson, compressed by DeflateUtil, then
            // Base64-encoded, and encodeForm URL-encodes the result.
            final String value = Base64Util.getEncoder().encodeToString(DeflateUtil.compressStr(objectMapper.writeValueAsString(list)));
            final HashMap<String, String> form = new HashMap<String, String>();
            form.put("value", value);
            form.put("appId", this.appId);
            form.put("appKey", this.appKey);
            writer.write(encodeForm(form));
            writer.flush();
            writer.close();
            final int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other status makes postBatch try another server.
            if (responseCode == 200) {
                success = true;
                if (this.debug) {
                    System.out.println("send package success");
                }
            }
            else {
                success = false;
                if (this.debug) {
                    System.out.printf("send package failed[%s]%n", Integer.valueOf(responseCode));
                }
            }
            outputStream.close();
        }
        catch (Exception ex) {
            if (this.debug) {
                System.out.println("send package error:" + ex);
            }
        }
        finally {
            if (connection != null) {
                try {
                    // Closing the input stream releases the connection; if that throws, as it can
                    // after an error status, the catch still disconnects.
                    connection.getInputStream().close();
                    connection.disconnect();
                }
                catch (Exception ex) {
                    Log.i("RapidMetricSender", "close url connection error : " + ex);
                    connection.disconnect();
                }
            }
        }
        return success;
    }
    
    /**
     * Joins URL-encoded key=value pairs with '&'. HashMap iteration order means the field order is
     * not fixed. Example: {"a": "x y"} gives "a=x+y".
     */
    public final String encodeForm(final Map<String, String> map) throws UnsupportedEncodingException {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            if (first) {
                first = false;
            }
            else {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }
}
