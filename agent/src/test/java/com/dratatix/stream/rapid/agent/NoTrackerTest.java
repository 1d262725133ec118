/*
 * Checks that a live stream gets no channel when the config lists neither trackers nor default PRT
 * servers; the call goes from CALLING straight to ERROR.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class NoTrackerTest {

    @Test
    public void withoutTrackerOrDefaultPrtNoChannelIsMade() throws Exception {
        // Replaces the whole liveServerAddr with empty tracker and defaultPrt arrays.
        java.nio.file.Path config = AgentFixture.configWith(c -> c.put("liveServerAddr",
                new JSONObject().put("tracker", new JSONArray()).put("defaultPrt", new JSONArray())));
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
            StreamRecorder recorder = new StreamRecorder();
            RapidAgentSDK.startStream(new RapidAgentLiveUri("ch1", "Channel 1"), recorder);
            // The "2304 " event marks the failure; no CONNECTED state comes before it.
            recorder.awaitEvent("2304 ");
            assertEquals(List.of("IDLE", "CALLING", "ERROR"), recorder.states);
        }
    }
}
