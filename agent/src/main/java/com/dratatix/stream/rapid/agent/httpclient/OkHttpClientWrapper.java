/*
 * Sends POSTs through one OkHttpClient, built with the given connect and read timeouts and shared
 * by every call. Headers with null values are dropped, the Content-Type header, if present, sets
 * the body's media type, and the string body is sent as the request entity. A status outside
 * 200-299 throws HttpResponseException; otherwise the whole body is returned as a string, or null
 * when there is none.
 */
package com.dratatix.stream.rapid.agent.httpclient;

import com.dratatix.stream.rapid.agent.exception.HttpResponseException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts through OkHttp.
 */
public class OkHttpClientWrapper implements FallbackEndpoint {
    private final OkHttpClient client;

    public OkHttpClientWrapper(int connectTimeoutMs, int readTimeoutMs) {
        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public String post(String url, Map<String, String> headers, String body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        String contentType = null;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            // The lookup uses the exact key "Content-Type", so a differently cased key is sent as
            // a header but gives no media type.
            contentType = headers.get("Content-Type");
        }
        builder.post(RequestBody.create(body, contentType == null ? null : MediaType.parse(contentType)));
        // try-with-resources closes the response, and with it the body, after string() has read
        // it.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpResponseException(response.code(), response.message());
            }
            return response.body() == null ? null : response.body().string();
        }
    }
}
