/*
 * Sends one POST per call over HttpURLConnection, set up from the five constructor settings. The
 * body is written as UTF-8, and the response body is returned decoded as UTF-8. A non-2xx status
 * throws HttpResponseException with the status message. When both redirect flags are set, a 3xx
 * with a Location header is posted again to the resolved URL with the same headers and body, by a
 * recursive call. The connection is disconnected on every path.
 */
package com.dratatix.stream.rapid.agent.httpclient;

import com.dratatix.stream.rapid.agent.exception.HttpResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts through HttpURLConnection.
 */
public class DefaultHttpClient implements FallbackEndpoint {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean useCaches;
    private final boolean followRedirects;
    private final boolean allowCrossProtocolRedirects;

    public DefaultHttpClient(int connectTimeoutMs, int readTimeoutMs, boolean useCaches,
                             boolean followRedirects, boolean allowCrossProtocolRedirects) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.useCaches = useCaches;
        this.followRedirects = followRedirects;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public String post(String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(useCaches);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setDoOutput(true);
            // Null headers are allowed, and entries with a null value are left out.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // The output stream is closed before getResponseCode, which waits for the server's
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // HttpURLConnection never follows a redirect to another protocol by itself.
            if (followRedirects && allowCrossProtocolRedirects && code >= 300 && code < 400 && location != null) {
                return post(new URL(new URL(url), location).toString(), headers, body);
            }
            if (code < 200 || code >= 300) {
                throw new HttpResponseException(code, connection.getResponseMessage());
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in chunks of up to 4096 bytes until read returns -1, then decodes the
     * whole as UTF-8. A 10000-byte body takes three reads of data. The try-with-resources closes
     * the stream it was given.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
