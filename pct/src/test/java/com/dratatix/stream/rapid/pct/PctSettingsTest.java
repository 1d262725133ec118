/*
 * Checks how PCT settings calls reach the PCT and RDNS engines, read back from ShadowLog under
 * each engine's tag. It covers config before and after init, log server updates and their saved
 * copy, the web id map and the network type. The steps must run in this order, since each check
 * relies on the init state that earlier steps left.
 */
package com.dratatix.stream.rapid.pct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.network.rdns.RdnsParams;
import com.pct.core.api.PctApi;
import com.pct.core.api.PctParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PctSettingsTest {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void logServerConfigWebIdAndNetworkSettingsReachTheEngines() throws Exception {
        RapidAgentPCTSDK.updateConfig("{\"early\":1}");
        // Before init, the config does not reach PctApi.
        assertTrue(logs("PctApi").stream().noneMatch(m -> m.contains("early")));

        RapidAgentPCTSDK.initPCT(RuntimeEnvironment.getApplication(), "vno1", new PctParams());
        RapidAgentPCTSDK.refreshLogServer("http://127.0.0.1:1/log");
        RapidAgentPCTSDK.refreshLogServer("http://127.0.0.1:1/log");
        // A repeated identical address is pushed once; the count of 1 shows the second call was
        // skipped.
        assertEquals(1, logs("PctApi").stream().filter(m -> m.equals("updateLogServer http://127.0.0.1:1/log")).count());
        // The address is also saved through SPUtil and read back here with a null default.
        assertEquals("http://127.0.0.1:1/log", SPUtil.getPCTLogServer(null));
        // The next init starts with the kept log server.
        RapidAgentPCTSDK.initPCT(RuntimeEnvironment.getApplication(), "vno1", new PctParams());
        // The test waits 200 ms before reading the log for the initialize line.
        Thread.sleep(200);
        assertTrue(logs("PctApi").toString(), logs("PctApi").stream().anyMatch(m -> m.startsWith("initialize vno vno1, log server http://127.0.0.1:1/log")));

        RapidAgentPCTSDK.updateConfig("{\"a\":1}");
        assertTrue(logs("PctApi").contains("updateConfig {\"a\":1}"));
        // RDNS takes the config once it is initialised itself.
        assertTrue(logs("RdnsApi").isEmpty());
        RapidAgentPCTSDK.initRDns(RuntimeEnvironment.getApplication(), "vno1", new RdnsParams());
        RapidAgentPCTSDK.updateConfig("{\"b\":1}");
        assertTrue(logs("RdnsApi").contains("updateConfig {\"b\":1}"));

        RapidAgentPCTSDK.setDefaultWebId(Map.of("live", "w1"));
        RapidAgentPCTSDK.setDefaultWebId(Map.of("live", "w2", "vod", "w3"));
        // After both calls the later value, w2, wins for live, and vod holds w3.
        assertEquals(Map.of("live", "w2", "vod", "w3"), RapidAgentPCTSDK.getDflWebIdMap());

        RapidAgentPCTSDK.updateNetworkType(PctApi.NetworkType.WIFI);
        assertTrue(logs("PctApi").contains("updateNetworkType WIFI"));
    }
}
