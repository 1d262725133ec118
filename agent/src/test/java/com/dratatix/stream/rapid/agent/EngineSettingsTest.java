/*
 * A single Robolectric test walks through the SDK's static engine settings before and after init,
 * reading their effects back from log lines under the tag "PrtStandIn". It checks that loadLib
 * acts only once and that initWorkPath creates five working folders. It also checks that device
 * info reaches the init request, that network states 0 to 5 give five names, that running mode and
 * engine log settings reach the engine, and both version strings. Last, it checks that an external
 * decrypt hook gets one encrypted block and hands back clear bytes for a stream marked as needing
 * it.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {

    private static List<String> engineLogs() {
        return ShadowLog.getLogsForTag("PrtStandIn").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void engineSettingsReachTheEngine() throws Exception {
        // The second loadLib with other names must not log again, so exactly one "load " line is
        // expected.
        RapidAgentSDK.loadLib("bik.so", "prt.so");
        RapidAgentSDK.loadLib("other.so", "other.so");
        assertEquals(1, engineLogs().stream().filter(m -> m.startsWith("load ")).count());
        assertTrue(engineLogs().contains("load bik='bik.so', prt='prt.so' (nothing native to load)"));

        File workPath = Files.createTempDirectory("work").toFile();
        RapidAgentSDK.initWorkPath(workPath.getPath());
        for (String dir : new String[]{"sdklog", "prt", "prt_pm/cache", "pct", "rdns"}) {
            assertTrue(dir, new File(workPath, dir).isDirectory());
        }

        RapidAgentSDK.setDeviceInfo(Map.of("deviceType", "stb", "userType", "vip", "brand", "Acme", "model", "Box 1"));
        // Six values are set but five log lines are expected, so one of them leaves no
        // setNetworkState line.
        for (int state = 0; state <= 5; state++) {
            RapidAgentSDK.setNetworkState(state);
        }
        List<String> networks = engineLogs().stream().filter(m -> m.startsWith("setNetworkState"))
                .map(m -> m.split(" ")[1]).collect(Collectors.toList());
        assertEquals(List.of("ETHERNET", "WIFI", "MOBILE", "DISCONNECTED", "UNKNOWN"), networks);
        // Background state false is expected to show up in the engine as running mode 1.
        RapidAgentSDK.setForeBackgroundState(false);
        RapidAgentSDK.setPrtEngineLog(true, 3);
        assertTrue(engineLogs().contains("setRunningMode 1"));
        assertTrue(engineLogs().contains("setLog true 3"));
        assertEquals("2.0.0_20000", RapidAgentSDK.engineVersionName());
        assertEquals("30005_a947eaa5", RapidAgentSDK.sdkVersionName());

        List<String> decrypted = new CopyOnWriteArrayList<>();
        RapidAgentSDK.setExternalDecrypt(new RapidAgentExternalDecrypt() {
            // Copies the remaining bytes and records them with the size given, e.g. "block of
            // channel 3 size=18", since that text is 18 characters long.
            public int sendEncryptedData(int id, int peerId, int flags, long pts, @Nullable ByteBuffer buffer, long size, int evMs) {
                byte[] block = new byte[buffer.remaining()];
                buffer.get(block);
                decrypted.add(new String(block) + " size=" + size);
                return RapidAgentExternalDecrypt.INPUT_SUCCESS;
            }

            // Writes five bytes into the buffer and returns 5, which the engine logs as
            // received=5.
            public int receiveDecryptedData(int id, int peerId, int flagType, @NonNull ByteBuffer inout, long pts, int blockMs) {
                inout.put("clear".getBytes());
                return 5;
            }
        });

        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
            // The first request the gateway recorded is the init body, which carries the device
            // info set above.
            JSONObject body = new JSONObject(gateway.requests.get(0));
            assertEquals("Acme", body.getString("brand"));
            assertEquals("Box 1", body.getString("model"));

            RapidAgentLiveUri uri = new RapidAgentLiveUri("ch1", "Channel 1");
            uri.setNeedExternalDecrypt(true);
            StreamRecorder recorder = new StreamRecorder();
            RapidAgentSDK.startStream(uri, recorder);
            AgentFixture.await("a decrypted block", () -> engineLogs().stream().anyMatch(m -> m.startsWith("external decrypt")), 3000);
            String block = "block of channel " + recorder.channelId;
            // Exactly one block must have been decrypted, with its size equal to its text length.
            assertEquals(List.of(block + " size=" + block.length()), decrypted);
            assertTrue(engineLogs().contains("external decrypt channel " + recorder.channelId + " sent=1 received=5 clear=clear"));
        }
    }
}
