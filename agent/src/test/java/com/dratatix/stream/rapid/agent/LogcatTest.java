/*
 * Checks on-demand logcat capture configured through sdkCfg.log. Only trigger pairs listed in
 * events start a capture. The capture is uploaded under a name built from the pair. A per-day
 * counter in preferences stops further captures once the daily limit is reached. Capture progress
 * is read from log lines tagged LogcatHelper.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratatix.stream.rapid.agent.util.DeviceIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class LogcatTest {

    private static List<String> helperLogs() {
        return ShadowLog.getLogsForTag("LogcatHelper").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void triggerLogcatCapturesForTheNamedPairsUpToTheDailyMaximum() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The window runs from a minute ago to an hour ahead, so a capture is allowed now. daily 1
        // allows one capture per day, and events "7,8" names the one pair that may trigger it.
        java.nio.file.Path config = AgentFixture.configWith(c -> c.getJSONObject("sdkCfg").put("log", new JSONObject()
                .put("enable", true).put("start", now - 60).put("end", now + 3600).put("daily", 1).put("size", 1)
                .put("events", "7,8").put("server", "http://127.0.0.1:1/log").put("seconds", 1)));
        try (GatewayServer gateway = AgentFixture.startGateway(config)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);

            // The pair 7,9 is not listed, so only the next call with 7,8 is expected to capture;
            // the single start line counted below proves the first call did nothing.
            RapidAgentSDK.triggerLogcat(7, 9);
            RapidAgentSDK.triggerLogcat(7, 8);
            AgentFixture.await("a capture", () -> helperLogs().stream().anyMatch(m -> m.startsWith("finish logcat")), 6000);
            List<String> logs = helperLogs();
            assertEquals(1, logs.stream().filter(m -> m.startsWith("start logcat")).count());
            String sent = logs.stream().filter(m -> m.startsWith("send to server ")).findFirst().orElse("");
            // The uploaded name holds twelve digits, then msg_7-8 from the trigger pair and
            // time_0.
            assertTrue(logs.toString(), sent.matches("send to server .*/rapidtv/sdklog/rapid_sdk_\\d{12}_msg_7-8_time_0\\.log"));
            String finish = logs.stream().filter(m -> m.startsWith("finish logcat")).findFirst().get();
            // A size of 0 would mean an empty capture.
            assertTrue(finish, !finish.startsWith("finish logcat and size:0 "));
            Calendar today = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1: month index 2 yields 3 in the key.
            String key = String.format(Locale.US, "log_date_%d_%d_%d", today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
            assertEquals(1, DeviceIds.prefs.getInt(key, 0));

            // The daily maximum of one is reached: nothing more is captured today.
            RapidAgentSDK.triggerLogcat(7, 8);
            // No event marks a capture that should not happen, so a fixed pause gives one time to
            // start before the count is checked.
            Thread.sleep(500);
            assertEquals(1, helperLogs().stream().filter(m -> m.startsWith("start logcat")).count());
        }
    }
}
