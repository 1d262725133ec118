/*
 * Checks that the SDK's metric events reach the gateway's metric endpoint in batches and that PCT
 * is wired into the same path. The test initialises PCT, starts a gateway whose config adds PCT
 * settings, and runs init. It then reads ShadowLog for the settings pushed to PctApi, and polls
 * the gateway's recorded batches for the common event and for the metric of one PCT HTTP request.
 * findEvent and has do that searching.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dratatix.stream.rapid.pct.RapidAgentPCTSDK;
import com.pct.core.api.PctApi;
import com.pct.core.api.PctParams;
import com.pct.core.api.PctRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Scans the batches in arrival order and returns the first message whose event field matches,
     * or null when none does. A batch that is not a JSON array makes it throw.
     */
    private static JSONObject findEvent(GatewayServer gateway, String event) throws Exception {
        for (String batch : gateway.metricBatches) {
            JSONArray messages = new JSONArray(batch);
            for (int i = 0; i < messages.length(); i++) {
                if (event.equals(messages.getJSONObject(i).getString("event"))) return messages.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Wraps findEvent for polling: a parse error counts as not found, so await keeps trying
     * instead of failing at once.
     */
    private static boolean has(GatewayServer gateway, String event) {
        try {
            return findEvent(gateway, event) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void eventsArriveBatchedAtTheMetricHostsAndPctIsWiredToTheStatistics() throws Exception {
        Application app = AgentFixture.appWithPermissions();
        // PCT is initialised before the SDK init below, which is when the config's PCT settings
        // get pushed to it.
        RapidAgentPCTSDK.initPCT(app, "vno-demo", new PctParams());
        // Only the logged values of these two settings are checked; nothing is expected to be sent
        // to the pct_ls address.
        java.nio.file.Path config = AgentFixture.configWith(c -> c.getJSONObject("sdkCfg")
                .put("pct_ls", "http://127.0.0.1:1/pct-log").put("pct_opaque", "{\"k\":1}"));
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            AgentFixture.initOk(app, gateway);

            // PctHandler pushed the config's PCT settings.
            assertTrue(ShadowLog.getLogsForTag("PctApi").stream().anyMatch(l -> l.msg.equals("updateLogServer http://127.0.0.1:1/pct-log")));
            assertTrue(ShadowLog.getLogsForTag("PctApi").stream().anyMatch(l -> l.msg.equals("updateConfig {\"k\":1}")));

            // init reports that vod and catch-up are off (no decoder here) to the metric host.
            AgentFixture.await("rapid_agent_common", () -> has(gateway, "rapid_agent_common"), 5000);
            // The data object carries the SDK's vno and app name, and stream_type reads -1.
            JSONObject common = findEvent(gateway, "rapid_agent_common").getJSONObject("data");
            assertEquals("vno-demo", common.getString("vno_id"));
            assertEquals("demo-app", common.getString("app_name"));
            assertEquals(-1, common.getInt("stream_type"));

            // A PCT request's metric goes through AgentStatistics to the PCT metric host.
            RapidAgentPCTSDK.httpRequest(new PctRequest("GET", gateway.baseUrl() + "/metric/batchpost/v1", null, null),
                    new PctApi.ITaskCallBack() {
                        // Both callbacks are empty because the test waits on the metric the
                        // request produces, not on its response.
                        public void onResponse(long taskId, int statusCode, Map<String, String> headers, Object body) {
                        }

                        public void onFailure(long taskId, int errorCode, String message) {
                        }
                    });
            AgentFixture.await("pct_http_request", () -> has(gateway, "pct_http_request"), 5000);
            JSONObject pct = findEvent(gateway, "pct_http_request").getJSONObject("data");
            assertEquals("vno-demo", pct.getString("vno_id"));
            assertEquals("user-1", pct.getString("vno_uid"));
        }
    }
}
