/*
 * Checks that a successful init puts the gateway's config in force across the agent's static
 * holders. It also checks that the one request init sends carries the expected app and device
 * fields. Starting a stream is tried first, to show it fails until init has run.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.prt.PrtEngine;
import com.dratatix.stream.rapid.agent.prt.ProtocolUtils;
import com.dratatix.stream.rapid.agent.standard.PlayerConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initAgainstTheGatewayPutsItsConfigInForce() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            // startStream before init must throw; reaching the next line means it returned, so the
            // test fails on purpose.
            try {
                RapidAgentSDK.startStream(new RapidAgentLiveUri("ch1", "Channel 1"), null);
                throw new AssertionError("startStream before init must fail");
            } catch (IOException e) {
                assertEquals("must init sdk first", e.getMessage());
            }

            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);

            // These values come from the shipped config served by the gateway: live and VOD track
            // keys, a track name lookup, the engine key, the SRI, an ijk option and the log level.
            assertEquals("127.0.0.1:7001", ProtocolUtils.liveTracks.trackKeys);
            assertEquals("127.0.0.1:7102", ProtocolUtils.vodTracks.defaultPrtKeys);
            assertEquals("catchup-tr-1", ProtocolUtils.resolveName("127.0.0.1:7003"));
            assertEquals("A1B2C3D4E5F6", ProtocolUtils.engineSecretKey);
            // The token generator holds the engine key in its decodeString form, not as the raw
            // config string.
            assertEquals(PrtEngine.decodeString("A1B2C3D4E5F6"), PrtEngine.tokenGenerator.tokenSecretKey);
            assertEquals(600, AgentConfig.getSri());
            assertEquals(1L, PlayerConfig.ijkConfig.get("framedrop"));
            assertEquals(4, PlayerConfig.getLogLevel());

            assertEquals(1, gateway.requests.size());
            // The request body is JSON; its fields are checked against init's arguments and the
            // Build values Robolectric provides.
            JSONObject body = new JSONObject(gateway.requests.get(0));
            assertEquals("vno-demo", body.getString("vnoId"));
            assertEquals("user-1", body.getString("uid"));
            // tag is sent even when none is given, as an empty string.
            assertEquals("", body.getString("tag"));
            assertEquals("demo-app", body.getString("appName"));
            assertEquals(RapidAgentConstant.deviceId, body.getString("deviceId"));
            assertEquals(android.os.Build.BRAND, body.getString("brand"));
            assertEquals(android.os.Build.MODEL, body.getString("model"));
            assertEquals("30005", body.getString("sdkVersion"));
            assertEquals("20000", body.getString("engineVersion"));
            assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), body.getString("systemVersion"));
            assertFalse(body.has("checksum"));
        }
    }
}
