/*
 * Plays VOD, catch-up and time-shift URIs through the SDK against a local gateway and checks the
 * engine channel each one ends on. The play helper starts a stream with a StreamRecorder, waits
 * for its 8196 event, and checks the URL, the state sequence and the channel params. It exercises
 * time shift when the URI is a time-shift one, then stops the stream. The test compares the
 * returned params across the stream kinds.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stream.prt.utils.JniApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class VodAndCatchupStreamTest {
    /**
     * These are the call states expected, in this order, by the time the first 8196 event arrives.
     */
    private static final List<String> REQUESTED_FLOW = List.of("IDLE", "REQUESTING", "REQUESTED", "CALLING", "CONNECTED", "READY");

    /** Starts a stream that asks for front info first, and returns its play channel's params. */
    private static Map<String, String> play(RapidAgentUri uri, String source, String solution) throws Exception {
        StreamRecorder recorder = new StreamRecorder();
        RapidAgentCall call = RapidAgentSDK.startStream(uri, recorder);
        // Waits up to 5 s for the 8196 event, whose message is the local URL for the play channel.
        recorder.awaitEvent("8196 ");
        // The port is used only to build the expected URL; the channel id comes from the state
        // listener.
        int port = JniApiImpl.getInstance().setAndGetPort(0);
        assertEquals("8196 http://127.0.0.1:" + port + "/" + recorder.channelId + "/" + source, recorder.eventStarting("8196 "));
        assertEquals(REQUESTED_FLOW, recorder.states);
        // No 8197 event may have arrived by this point.
        assertEquals(null, recorder.eventStarting("8197 "));
        // The map is read once, yet the tsdelay checks below see values set after this call, so it
        // reflects later updates.
        Map<String, String> params = JniApiImpl.getInstance().getChannelParams(recorder.channelId);
        // The front info that the request channel got is in the play channel's params.
        assertEquals(solution, params.get("soluty"));
        assertEquals(uri.getStreamId(), params.get("chid"));
        if (uri instanceof RapidAgentCatchupUri && ((RapidAgentCatchupUri) uri).isTimeShift()) {
            // Of the URIs played below, this applies to the four-argument catch-up URI, whose pt
            // is TIMESHIFT.
            call.requestTimeShiftData(30);
            assertEquals("90", params.get("tsdelay"));
            call.requestTimeShiftData(120);
            assertEquals("120", params.get("tsdelay"));
        }
        RapidAgentSDK.stopStream(call);
        return params;
    }

    @Test
    public void vodCatchupAndTimeShiftStartFromTheirFrontInfo() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);

            // The two arguments after the URI are the file the 8196 URL must end with and the
            // expected soluty value.
            Map<String, String> mpt = play(RapidAgentVodUri.createMptUri("movie", "route1"), "master.mp4", "1");
            assertEquals("MPT", mpt.get("pt"));
            assertEquals("movie", mpt.get("lsid"));
            // The VOD cuth differs from the catch-up cuth checked below.
            assertEquals("127.0.0.1:7002", mpt.get("cuth"));
            assertEquals("RPD", play(RapidAgentVodUri.createRpdUri("movie2", "route1"), "master.m3u8", "6").get("pt"));

            Map<String, String> catchup = play(new RapidAgentCatchupUri("show", "1700000000", "3600"), "master.m3u8", "6");
            assertEquals("127.0.0.1:7003", catchup.get("cuth"));
            assertEquals("TIMESHIFT", play(new RapidAgentCatchupUri("show", "1700000000", "3600", 10), "master.m3u8", "100").get("pt"));
            // These are engine-wide params, not per-channel ones; the VOD init string must contain
            // the pmak value.
            assertTrue(JniApiImpl.getInstance().getEngineParams().get("vodInit").contains("pmak=A1B2C3D4E5F6"));
        }
    }
}
