/*
 * Sends text over HTTP through a FallbackEndpoint chosen by client type, retrying failed posts. A
 * static initialiser sets defaultType and fallbackType to OkHttp when its class can be loaded,
 * otherwise to Default. The constructor builds primaryClient through createClient. Only for PCT
 * with fallback enabled does it also build pctClient, a non-PCT client meant for use when the PCT
 * path fails. postWithRetry uses the retry count and interval read at construction.
 */
package com.dratatix.stream.rapid.agent;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.exception.HttpResponseException;
import com.dratatix.stream.rapid.agent.exception.HttpRetryableException;
import com.dratatix.stream.rapid.agent.httpclient.DefaultHttpClient;
import com.dratatix.stream.rapid.agent.httpclient.FallbackEndpoint;
import com.dratatix.stream.rapid.agent.httpclient.OkHttpClientWrapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class RapidAgentHttpClient {

    public static ClientType defaultType;
    public static ClientType fallbackType;

    static {
        // check okhttp3
        try {
            // Only checks that the class can be loaded; any failure to load it selects the
            // built-in client.
            Class.forName("okhttp3.OkHttpClient");
            defaultType = ClientType.OkHttp;
        } catch (Exception e) {
            Log.i("RapidAgentHttpClient", "OkHttpClient is not implementation");
            defaultType = ClientType.Default;
        }
        // The fallback copies the default, so a PCT fallback uses OkHttp when it is present.
        fallbackType = defaultType;
        Log.i("RapidAgentHttpClient", "fallback http client is " + fallbackType);
    }

    public final FallbackEndpoint primaryClient;
    public final FallbackEndpoint pctClient;
    public final int retryCount;
    public final int retryIntervalMs;

    public enum ClientType {
        Default,
        OkHttp,
        PCT
    }

    public RapidAgentHttpClient(final ClientType clientType) {
        // Uses a 10000 ms connect timeout and a 5000 ms read timeout, with caching off and both
        // kinds of redirect followed.
        this(clientType, 10000, 5000, false, true, true);
    }

    public RapidAgentHttpClient(
            ClientType clientType,
            int connectTimeoutMs,
            int readTimeoutMs,
            boolean useCaches,
            boolean followRedirects,
            boolean allowCrossProtocolRedirects) {
        primaryClient = createClient(clientType, connectTimeoutMs, readTimeoutMs, useCaches, followRedirects, allowCrossProtocolRedirects);
        // pctClient is null unless both conditions hold, so callers must check it before use.
        if (AgentConfig.isFallbackEnabled() && clientType == ClientType.PCT) {
            // Any fallbackType other than OkHttp maps to Default, so the fallback is never a PCT
            // client.
            pctClient = createClient(fallbackType == ClientType.OkHttp ?
                            ClientType.OkHttp : ClientType.Default,
                    connectTimeoutMs, readTimeoutMs, useCaches, followRedirects, allowCrossProtocolRedirects);
        } else {
            pctClient = null;
        }
        // Read once here, so later config changes do not affect this instance.
        retryCount = AgentConfig.getHttpRetryTimes();
        retryIntervalMs = AgentConfig.getHttpRetryInterval();
    }

    public final FallbackEndpoint createClient(
            ClientType clientType,
            int connectTimeoutMs,
            int readTimeoutMs,
            boolean useCaches,
            boolean followRedirects,
            boolean allowCrossProtocolRedirects) {
        FallbackEndpoint client = null;
        if (clientType == ClientType.OkHttp) {
            // Only the two timeouts reach this wrapper; the cache and redirect flags apply to
            // DefaultHttpClient alone.
            client = new OkHttpClientWrapper(
                    connectTimeoutMs, readTimeoutMs);
        } else if (clientType == ClientType.PCT) {
            try {
                // Probes for the PCT library first, so a missing library fails here rather than
                // inside PCTHttpApi.
                Class.forName("com.pct.core.api.PctApi");
                Class<?> clazz = Class.forName("com.dratatix.stream.rapid.agent.http.PCTHttpApi");
                Constructor<?> constructor = clazz.getDeclaredConstructor(Integer.TYPE);
                // The reflected constructor takes one int, so only the connect timeout is passed.
                client = (FallbackEndpoint) constructor.newInstance(connectTimeoutMs);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException | InstantiationException e) {
                Log.w("RapidAgentHttpClient", "pct is not implementation");
            }
        }
        // Reached for Default, and for PCT when the library or constructor is missing, so the
        // method always returns a client.
        if (client == null) {
            client = new DefaultHttpClient(
                    connectTimeoutMs,
                    readTimeoutMs,
                    useCaches,
                    followRedirects,
                    allowCrossProtocolRedirects
            );
        }

        return client;
    }

    public final String postWithRetry(@NonNull FallbackEndpoint fallbackEndpoint,
                                 @NonNull String url,
                                 @Nullable Map<String, String> headers,
                                 @NonNull String requestMessage) throws IOException {
        String rsp = null;
        IOException exp = null;
        // At least one attempt runs even if retryCount is 0 or negative, and the wait is capped at
        // 3000 ms; e.g. retryCount 3 and interval 5000 give three attempts with 3000 ms waits.
        for (int i = Math.max(retryCount, 1), retryInterval = Math.min(retryIntervalMs, 3 * 1000);
             i > 0; i--) {
            try {
                rsp = fallbackEndpoint.post(url, headers, requestMessage);
            } catch (HttpResponseException | HttpRetryableException e) {
                exp = e;
                Log.e("RapidAgentHttpClient", "postWithRetry error:" + exp.getMessage());
                break;
            } catch (IOException ioe) {
                exp = ioe;
                Log.e("RapidAgentHttpClient", "postWithRetry error:" + exp.getMessage());
            }
            // A null response without an exception is also retried.
            if (rsp != null) {
                break;
            }
            if (retryInterval > 0) {
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {
                    // Interruption ends the retries, turned into an IOException carrying only the
                    // message.
                    throw new IOException(e.getMessage());
                }
            }
        }
        if (rsp != null) {
            return rsp;
        }
        if (exp != null) {
            // Reports the last recorded failure, wrapped, when no attempt returned a response.
            throw new IOException(exp);
        }
        // Reached only when every attempt returned null without throwing.
        return null;
    }
}
