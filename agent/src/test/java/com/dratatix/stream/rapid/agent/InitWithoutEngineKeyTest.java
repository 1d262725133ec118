/*
 * Checks that init fails when the served config lacks engineCfg.secret_key, using a copy of the
 * shipped config with only that key removed.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class InitWithoutEngineKeyTest {

    @Test
    public void aConfigWithoutAnEngineSecretKeyFailsInit() throws Exception {
        Path config = AgentFixture.configWith(json -> json.getJSONObject("engineCfg").remove("secret_key"));
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            // The failure comes back as init's result text naming IllegalStateException, not as a
            // thrown exception.
            assertEquals("false IllegalStateException,cant get valid EngineSecretKey",
                    AgentFixture.init(AgentFixture.appWithPermissions(), "vno-demo", gateway.baseUrl()));
        }
    }
}
