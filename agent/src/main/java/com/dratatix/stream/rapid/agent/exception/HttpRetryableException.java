package com.dratatix.stream.rapid.agent.exception;

import java.io.IOException;

/**
 * A request failure that postWithRetry ends its attempts on.
 */
public class HttpRetryableException extends IOException {
    public HttpRetryableException(String message) {
        super(message);
    }
}
