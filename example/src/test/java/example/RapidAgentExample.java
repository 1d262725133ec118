/*
 * Runs the flow an app follows, end to end under Robolectric. It starts a local gateway with a
 * secret key and config file, grants the network permissions and inits the SDK. It then builds a
 * player for a live channel, waits for the stream to be READY and the player prepared, starts it,
 * releases it and waits for RELEASED. The later waits go through loopUntil, which advances the
 * main looper so that callbacks posted there run.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dratatix.stream.rapid.agent.RapidAgentLiveUri;
import com.dratatix.stream.rapid.agent.RapidAgentPlayerSDK;
import com.dratatix.stream.rapid.agent.RapidAgentSDK;
import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.GatewayServer;

/**
 * What an app does: init the SDK against the gateway (the stand-in here), play a live channel,
 * release it. Each step prints its result; a missing step fails the run.
 */
@RunWith(RobolectricTestRunner.class)
public class RapidAgentExample {

    /**
     * The prefix lets these lines be picked out of the test output.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Runs the app's main looper until the latch opens, as the app's UI thread would. */
    private static void loopUntil(CountDownLatch latch, String step) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms of idle looper time plus a 20 ms wait, so up to 10 s of
        // looper time. The loop ends as soon as the latch opens.
        for (int i = 0; i < 500 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        // The step name in the error shows which wait ran out.
        if (latch.getCount() > 0) throw new AssertionError(step + " did not come");
    }

    @Test
    public void playALiveChannel() throws Exception {
        String secretKey = "example-secret";
        // The same secret key goes to the gateway and to init. The config path is resolved against
        // the process's working directory.
        try (GatewayServer gateway = new GatewayServer(0, secretKey, Paths.get("../stubs/gateway-config.json"))) {
            print("gateway stand-in at " + gateway.baseUrl());
            Application app = RuntimeEnvironment.getApplication();
            // The permissions that the app's manifest would grant.
            shadowOf(app).grantPermissions("android.permission.INTERNET",
                    "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE");

            CompletableFuture<String> init = new CompletableFuture<>();
            RapidAgentSDK.init(app, RapidAgentSDK.DEVICE_PLATFORM_BOX, "example-app", "vno-demo", secretKey,
                    "vno-token", "user-token", "user-1", gateway.baseUrl(), (ok, msg) -> init.complete(ok + " " + msg));
            // The main looper is not advanced during this get, so init's callback must arrive
            // without it for the run to pass.
            String result = init.get(20, TimeUnit.SECONDS);
            print("init: " + result);
            // The callback yields "ok msg", so anything other than "true success" ends the run.
            if (!result.equals("true success")) throw new AssertionError("init failed");

            RapidAgentPlayer player = RapidAgentPlayerSDK.createMediaPlayer(app, new RapidAgentLiveUri("channel-1", "Channel 1"));
            CountDownLatch ready = new CountDownLatch(1);
            CountDownLatch prepared = new CountDownLatch(1);
            CountDownLatch released = new CountDownLatch(1);
            player.setOnCallStateChangedListener((status, channelId, uri) -> {
                print("call state: " + status + " (channel " + channelId + ")");
                // States are compared by name, so no import of the state enum is needed.
                if (status.name().equals("READY")) ready.countDown();
                if (status.name().equals("RELEASED")) released.countDown();
            });
            player.setOnPreparedListener(mp -> {
                print("prepared");
                prepared.countDown();
            });
            player.prepareAsync();
            // READY is awaited before prepared, and both are awaited before start.
            loopUntil(ready, "the stream");
            loopUntil(prepared, "prepared");
            print("source: " + player.getDataSource());
            player.start();
            print("playing: " + player.isPlaying());
            player.release();
            // Release finishes asynchronously; reaching the RELEASED state confirms it.
            loopUntil(released, "release");
            print("released");
        }
    }
}
