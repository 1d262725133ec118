/*
 * One Robolectric test drives a live call end to end. With sdkCfg SERI set to 1, it inits against
 * a local gateway, starts a stream and waits for event 8196. It then checks that engine metrics
 * reach the recorder, that a startup batch reaches the gateway, and that updateTokens changes the
 * user token and the encrypted engine and channel tokens. It also checks that buffering notices
 * and front logs reach the engine, and that a later status batch carries the stream and tracker
 * ids. Engine effects are read back from log lines under the tag "PrtStandIn" and from
 * JniApiImpl's stored parameters.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.stream.prt.utils.JniApiImpl;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

    /**
     * Decrypts a stored token with the key bytes shown and mode argument 1, so the test can look
     * for the JWT_TOKEN text inside it.
     */
    private static String decrypt(String token) {
        return new String(JniApiImpl.getInstance().aesDecrypt("A1B2C3D4E5F6".getBytes(), token.getBytes(), 1));
    }

    /**
     * Needs an exact match of the whole log message.
     */
    private static boolean engineLogged(String message) {
        return ShadowLog.getLogsForTag("PrtStandIn").stream().anyMatch(l -> l.msg.equals(message));
    }

    /**
     * Matches the serialized JSON text, so it relies on "event":"name" being written without
     * spaces.
     */
    private static boolean batchHas(GatewayServer gateway, String event) {
        return gateway.metricBatches.stream().anyMatch(b -> b.contains("\"event\":\"" + event + "\""));
    }

    @Test
    public void callControlsReachTheEngineAndMetricsReachListenerAndStatistics() throws Exception {
        // Only sdkCfg.SERI differs from the shipped config; the progress check below depends on
        // its value 1.
        java.nio.file.Path config = AgentFixture.configWith(c -> c.getJSONObject("sdkCfg").put("SERI", 1));
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
            StreamRecorder recorder = new StreamRecorder();
            RapidAgentCall call = RapidAgentSDK.startStream(new RapidAgentLiveUri("ch1", "Channel 1"), recorder);
            // The channel id is read only after event 8196 has been seen.
            recorder.awaitEvent("8196 ");
            int channel = recorder.channelId;

            // Engine metrics reach the listener, announced by 4102 with the tracker's server id.
            AgentFixture.await("a metric", () -> !recorder.metrics.isEmpty(), 3000);
            // The first metric must carry the tracker address the gateway config gives.
            assertEquals("127.0.0.1:7001", recorder.metrics.get(0).get("trAddr"));
            assertTrue(recorder.events.toString(), recorder.events.contains("4102 null"));
            AgentFixture.await("rapid_agent_startup", () -> batchHas(gateway, "rapid_agent_startup"), 4000);

            call.updateTokens("play-2", "stream-2");
            assertEquals("play-2", RapidAgentConstant.userToken);
            // Both the engine's tkn and the channel's ptkn must carry the new tokens after the
            // update.
            assertTrue(decrypt(JniApiImpl.getInstance().getEngineParams().get("tkn")).contains("JWT_TOKEN=play-2"));
            assertTrue(decrypt(JniApiImpl.getInstance().getChannelParams(channel).get("ptkn")).contains("JWT_TOKEN=stream-2"));

            call.notifyBuffering(1);
            call.notifyBuffering(0);
            // The engine log shows the index rising by one per call, 1 then 2, and the state
            // passed in.
            assertTrue(engineLogged("notifyBuffering " + channel + " index=1 state=1"));
            assertTrue(engineLogged("notifyBuffering " + channel + " index=2 state=0"));
            call.sendFrontLog("front log line");
            assertTrue(engineLogged("sendFrontLog " + channel + " front log line"));

            // Progress ticks come 13 s after ready; with SERI 1 the first one reports the status.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
            AgentFixture.await("rapid_agent_status", () -> batchHas(gateway, "rapid_agent_status"), 4000);
            // A batch is a JSON array of messages; only messages whose event is rapid_agent_status
            // are checked for the stream and tracker ids.
            String status = gateway.metricBatches.stream().filter(b -> b.contains("rapid_agent_status")).findFirst().get();
            JSONArray messages = new JSONArray(status);
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).getString("event").equals("rapid_agent_status")) {
                    assertEquals("ch1", messages.getJSONObject(i).getJSONObject("data").getString("stream_id"));
                    assertEquals("live-tr-1", messages.getJSONObject(i).getJSONObject("data").getString("tr_sv_id"));
                }
            }
            // Stops the call before the gateway closes at the end of the try block.
            RapidAgentSDK.stopStream(call);
        }
    }
}
