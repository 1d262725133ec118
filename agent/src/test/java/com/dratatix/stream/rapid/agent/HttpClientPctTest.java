/*
 * Checks the PCT client type in two phases. Before PCT is initialised, init still succeeds because
 * the OkHttp client takes over. Once initPCT has run, a later init sends its gateway request over
 * PCT. PCT requests are counted from the log lines the statistics tag records.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertTrue;

import com.dratatix.stream.rapid.agent.api.ApiClientHolder;
import com.dratatix.stream.rapid.agent.http.PCTHttpApi;
import com.dratatix.stream.rapid.agent.httpclient.OkHttpClientWrapper;
import com.dratatix.stream.rapid.pct.RapidAgentPCTSDK;
import com.pct.core.api.PctParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.app.Application;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientPctTest {

    /**
     * Counts the Robolectric-captured log lines tagged RapidAgentStatistic that have exactly this
     * message; the count covers the whole test, so it grows across both inits.
     */
    private static long pctRequests() {
        return ShadowLog.getLogsForTag("RapidAgentStatistic").stream()
                .filter(l -> l.msg.equals("notifyPCTEvent pct_http_request")).count();
    }

    @Test
    public void typeTwoCarriesTheGatewayRequestsOverPctWithThePlainClientAsFallback() throws Exception {
        RapidAgentSDK.setHttpClientType(RapidAgentSDK.HTTP_CLIENT_TYPE_PCT);
        Application app = AgentFixture.appWithPermissions();
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            // PCT is not initialised yet: its requests fail and the fallback client carries init.
            AgentFixture.initOk(app, gateway);
            assertTrue(ApiClientHolder.httpClient.primaryClient instanceof PCTHttpApi);
            assertTrue(ApiClientHolder.httpClient.pctClient instanceof OkHttpClientWrapper);
            // Zero here shows the first init's request did not go over PCT.
            assertTrue(pctRequests() == 0);

            RapidAgentPCTSDK.initPCT(app, "vno-demo", new PctParams());
            AgentFixture.initOk(app, gateway);
            // The PCT log line may appear after initOk returns, so it is polled for up to 3000 ms
            // rather than asserted at once.
            AgentFixture.await("a gateway request over PCT", () -> pctRequests() == 1, 3000);
        }
    }
}
