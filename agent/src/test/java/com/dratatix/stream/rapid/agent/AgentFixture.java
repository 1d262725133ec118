/*
 * Shared helpers for the Robolectric tests. They copy the shipped gateway config with a JSON edit
 * applied, start a GatewayServer with the fixed secret, grant the app its network permissions, and
 * run RapidAgentSDK.init against the server's URL, blocking until its callback answers. The await
 * helper polls a condition while moving Robolectric's main looper clock forward, which the SDK's
 * delayed work depends on. A test typically calls configWith, startGateway, appWithPermissions and
 * initOk in that order.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.GatewayServer;

/** The gateway stand-in with the config shipped in stubs/, and an init against it. */
final class AgentFixture {
    /**
     * The same secret goes to both the server and init, so the two sides agree.
     */
    static final String SECRET = "test-secret-key";
    /**
     * Resolved against the test's working directory.
     */
    static final Path SHIPPED_CONFIG = Paths.get("../stubs/gateway-config.json");

    interface ConfigEdit {
        void apply(JSONObject config) throws Exception;
    }

    /** A copy of the shipped config with an edit applied. */
    static Path configWith(ConfigEdit edit) throws Exception {
        // Each call makes a new temp file, so edits never touch the shipped config.
        Path copy = Files.createTempFile("gateway", ".json");
        rewrite(SHIPPED_CONFIG, copy, edit);
        return copy;
    }

    static void rewrite(Path from, Path to, ConfigEdit edit) throws Exception {
        // Reads and writes with the platform default charset.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(from)));
        edit.apply(config);
        Files.write(to, config.toString().getBytes());
    }

    /**
     * Checks the condition every 20 ms of wall time and fails with an AssertionError naming what
     * once timeoutMs has passed.
     */
    static void await(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The work threads' delayed messages follow Robolectric's clock, which moves with the
            // main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static GatewayServer startGateway(Path config) throws IOException {
        // Port 0 is passed, so tests reach the server only through its baseUrl.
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
        // The callback completes the future with ok and msg joined by a space, e.g. true and
        // "success" give "true success".
        RapidAgentSDK.init(app, RapidAgentSDK.DEVICE_PLATFORM_BOX, "demo-app", vno, SECRET,
                "vno-token", "user-token", "user-1", serverUrl,
                (ok, msg) -> result.complete(ok + " " + msg));
        // Waits at most 20 s, then throws TimeoutException.
        return result.get(20, TimeUnit.SECONDS);
    }

    static void initOk(Application app, GatewayServer gateway) throws Exception {
        assertEquals("true success", init(app, "vno-demo", gateway.baseUrl()));
    }
}
