package com.dratatix.stream.rapid.agent.httpclient;

import java.io.IOException;
import java.util.Map;

/**
 * One way to post a request to the gateway.
 */
public interface FallbackEndpoint {
    /**
     * Returns the response body; an HTTP error status throws HttpResponseException.
     */
    String post(String url, Map<String, String> headers, String body) throws IOException;
}
