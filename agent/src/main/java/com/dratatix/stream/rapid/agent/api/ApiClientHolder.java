package com.dratatix.stream.rapid.agent.api;

import com.dratatix.stream.rapid.agent.RapidAgentHttpClient;

/**
 * Holder for the HTTP client shared by ApiClient.
 */
public class ApiClientHolder {
    /**
     * Created once when this class first loads. Primary and PCT requests from ApiClient all share
     * this instance.
     */
    public static final RapidAgentHttpClient httpClient =
            new RapidAgentHttpClient(RapidAgentHttpClient.defaultType);
}
