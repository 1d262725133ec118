/*
 * Checks the periodic config refresh against a local gateway. An unchanged checksum leaves
 * settings as they are, and a new checksum applies the new player config. A gateway refusal and a
 * closed gateway both reach the update listener as a code and a message. The config file is
 * rewritten in place between steps, and each step polls with a timeout because refreshes run on
 * the SDK's own schedule.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratatix.stream.rapid.agent.standard.PlayerConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @Test
    public void refreshAppliesChangedConfigsAndReportsErrors() throws Exception {
        // The sdkCfg values are changed from the shipped config before the gateway starts serving
        // it.
        Path config = AgentFixture.configWith(c -> c.getJSONObject("sdkCfg").put("SRI", 2).put("http_rt", 1).put("http_ri", 100));
        GatewayServer gateway = AgentFixture.startGateway(config);
        AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
        List<String> errors = new CopyOnWriteArrayList<>();
        // Each error is stored as "code message", the form the later assertions match on.
        RapidAgentSDK.setOnUpdateListener((code, msg) -> errors.add(code + " " + msg));

        // An unchanged checksum applies nothing.
        AgentFixture.await("an update request", () -> gateway.requests.size() >= 2, 4000);
        // The second request recorded is the first refresh; it sends the checksum the SDK already
        // holds, so nothing is applied.
        assertEquals("c1", new JSONObject(gateway.requests.get(1)).getString("checksum"));
        assertEquals(1L, PlayerConfig.ijkConfig.get("framedrop"));

        AgentFixture.rewrite(config, config, c -> {
            c.put("checksum", "c2");
            c.getJSONObject("playerCfg").getJSONObject("ijk_player").put("framedrop", 5);
        });
        AgentFixture.await("the changed config", () -> Long.valueOf(5).equals(PlayerConfig.ijkConfig.get("framedrop")), 4000);

        // Changing vnoId makes the gateway refuse the refresh. The message names the SDK's own
        // vno, vno-demo.
        AgentFixture.rewrite(config, config, c -> c.put("vnoId", "other-vno"));
        AgentFixture.await("a refused update", () -> !errors.isEmpty(), 4000);
        assertEquals("403 vno vno-demo is not served", errors.get(0));

        // After a failed refresh a new user token is stored and refreshes at once.
        int before = gateway.requests.size();
        RapidAgentSDK.updateUserToken("fresh-token");
        AgentFixture.await("an immediate refresh", () -> gateway.requests.size() > before, 1000);
        // The first request after the token update must carry the new token in its authorization.
        assertEquals("fresh-token", gateway.authorizations.get(before));
        assertEquals("fresh-token", RapidAgentConstant.userToken);

        gateway.close();
        // With the gateway closed, the next refresh fails with code -1, and its message starts
        // with the exception's class name.
        AgentFixture.await("an unreachable gateway", () -> errors.stream().anyMatch(e -> e.startsWith("-1 ")), 6000);
        assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.startsWith("-1 java.io.IOException")));
    }
}
