/*
 * Connects the PCT SDK to agent settings. It first registers the statistics object's
 * notifyPCTEvent as the SDK metric callback. It then passes the "pct_ls" and "pct_opaque" entries
 * of AgentConfig.configValues to the SDK, sending null for each key that is absent.
 */
package com.dratatix.stream.rapid.agent.pct;

import com.dratatix.stream.rapid.agent.AgentStatistics;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.pct.RapidAgentPCTSDK;

import java.util.Map;

public class PctHandler {
    public static void init(AgentStatistics statistics) {
        RapidAgentPCTSDK.setMetricCallback(statistics::notifyPCTEvent);
        Map configValues = AgentConfig.configValues;
        String pctLogServer;
        if (configValues.containsKey("pct_ls")) {
            // If the key is present but its value is not a String, this cast throws
            // ClassCastException and init stops before the SDK is configured.
            pctLogServer = (String) configValues.get("pct_ls");
        } else {
            pctLogServer = null;
        }
        RapidAgentPCTSDK.refreshLogServer(pctLogServer);

        String opaqueConfig;
        if (configValues.containsKey("pct_opaque")) {
            opaqueConfig = (String) configValues.get("pct_opaque");
        } else {
            opaqueConfig = null;
        }
        RapidAgentPCTSDK.updateConfig(opaqueConfig);
    }
}
