/*
 * Checks that init refuses bad input before any network use, and that it reports gateway and
 * permission failures through its result. Each argument is blanked in turn against the same
 * gateway, which must record no request. Init is then run without permissions, and finally with a
 * vno the gateway refuses.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class InitFailureTest {

    @Test
    public void eachEmptyArgumentIsRefusedWithoutContactingTheGateway() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            // The seven init arguments in the order init takes them; the last is the test
            // gateway's base URL.
            String[] valid = {"app", "vno-demo", "secret", "vno-token", "user-token", "uid", gateway.baseUrl()};
            List<String> answers = new ArrayList<>();
            // Blanks one argument per pass, so each of the seven calls fails on exactly one field;
            // the expected answers follow the same order.
            for (int empty = 0; empty < valid.length; empty++) {
                String[] a = valid.clone();
                a[empty] = "";
                RapidAgentSDK.init(RuntimeEnvironment.getApplication(), 1, a[0], a[1], a[2], a[3], a[4], a[5], a[6],
                        (ok, msg) -> answers.add(ok + " " + msg));
            }
            // The answers are read right after the loop with no wait, so each refusal reaches the
            // callback before init returns.
            assertEquals(List.of("false app name is invalid", "false vno id is invalid", "false secret key is invalid",
                    "false vno token is invalid", "false user token is invalid", "false uid is invalid",
                    "false server url is invalid"), answers);
            assertTrue(gateway.requests.isEmpty());
        }
    }

    @Test
    public void aGatewayRefusalAndAMissingPermissionFailInit() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            // The plain Robolectric application lacks the requested INTERNET permission, so init
            // stops before the gateway; appWithPermissions is used for the refused vno, whose 403
            // code and gateway message are carried into the failure text.
            assertEquals("false IllegalAccessException,android.permission.INTERNET is requested",
                    AgentFixture.init(RuntimeEnvironment.getApplication(), "vno-demo", gateway.baseUrl()));
            assertTrue(gateway.requests.isEmpty());

            assertEquals("false AgentException,config parse error, code : 403, msg : vno other-vno is not served",
                    AgentFixture.init(AgentFixture.appWithPermissions(), "other-vno", gateway.baseUrl()));
        }
    }
}
