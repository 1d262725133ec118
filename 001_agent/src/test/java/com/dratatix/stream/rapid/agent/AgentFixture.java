package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.GatewayServer;

/** The gateway stand-in with the config shipped in stubs/, and an init against it. */
final class AgentFixture {
    static final String SECRET = "test-secret-key";
    static final Path SHIPPED_CONFIG = Paths.get("../stubs/gateway-config.json");

    static Path copyOfConfig() throws IOException {
        Path copy = Files.createTempFile("gateway", ".json");
        Files.copy(SHIPPED_CONFIG, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    static GatewayServer startGateway(Path config) throws IOException {
        return new GatewayServer(0, SECRET, config);
    }

    static Application appWithPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE");
        return app;
    }

    /** Calls init as an app does and waits for its one answer. */
    static String init(Application app, String vno, String serverUrl) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        RapidAgentSDK.init(app, RapidAgentSDK.DEVICE_PLATFORM_BOX, "demo-app", vno, SECRET,
                "vno-token", "user-token", "user-1", serverUrl,
                (ok, msg) -> result.complete(ok + " " + msg));
        return result.get(20, TimeUnit.SECONDS);
    }

    static void initOk(Application app, GatewayServer gateway) throws Exception {
        assertEquals("true success", init(app, "vno-demo", gateway.baseUrl()));
    }
}
