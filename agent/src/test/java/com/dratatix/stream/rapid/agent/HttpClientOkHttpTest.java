/*
 * Checks that choosing the OkHttp client type makes init reach the gateway through an
 * OkHttpClientWrapper.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratatix.stream.rapid.agent.api.ApiClientHolder;
import com.dratatix.stream.rapid.agent.httpclient.OkHttpClientWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientOkHttpTest {

    @Test
    public void typeOneCarriesTheGatewayRequestsOverOkHttp() throws Exception {
        // Only the last setHttpClientType call is expected to count: DEFAULT is set first and then
        // replaced, and the assertion below sees the OkHttp wrapper.
        RapidAgentSDK.setHttpClientType(RapidAgentSDK.HTTP_CLIENT_TYPE_DEFAULT);
        RapidAgentSDK.setHttpClientType(RapidAgentSDK.HTTP_CLIENT_TYPE_OKHTTP);
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
            assertTrue(ApiClientHolder.httpClient.primaryClient instanceof OkHttpClientWrapper);
            // Init's single gateway request is the one recorded, so it went over the client chosen
            // above.
            assertEquals(1, gateway.requests.size());
        }
    }
}
