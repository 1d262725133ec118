/*
 * Stand-in for the PCT engine's HTTP request: method, URL, headers and an optional body.
 */
package com.pct.core.api;

import java.util.HashMap;
import java.util.Map;

public class PctRequest {
    public final String method;
    public final String url;
    public final Map<String, String> headers;
    public final byte[] body;

    public PctRequest(String method, String url, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.url = url;
        this.headers = headers == null ? new HashMap<>() : headers;
        this.body = body;
    }
}
