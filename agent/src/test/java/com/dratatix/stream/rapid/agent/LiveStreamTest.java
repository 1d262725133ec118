/*
 * Runs live streams through the engine after init and checks their play URLs and call states. It
 * also checks the channel parameters the engine is given, including the encrypted token. Two live
 * streams run together while a VOD start is refused. Stopping both releases the channel, and a
 * micro-block live stream then gets an mls URL and its own parameters.
 */
package com.dratatix.stream.rapid.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.stream.prt.utils.JniApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    @Test
    public void liveStreamsRunThroughTheEngineAndBlockAVodStart() throws Exception {
        try (GatewayServer gateway = AgentFixture.startGateway(AgentFixture.SHIPPED_CONFIG)) {
            AgentFixture.initOk(AgentFixture.appWithPermissions(), gateway);
            StreamRecorder first = new StreamRecorder();
            RapidAgentCall call = RapidAgentSDK.startStream(new RapidAgentLiveUri("ch1", "Channel 1"), first);
            // Waits for the event whose text starts with "8196 ", which carries the play URL
            // checked below.
            first.awaitEvent("8196 ");
            // The expected URL uses the port setAndGetPort(0) returns and the channel id the
            // recorder noted for this stream.
            int port = JniApiImpl.getInstance().setAndGetPort(0);
            int channel = first.channelId;
            assertEquals("started", first.events.get(0));
            assertEquals("8196 http://127.0.0.1:" + port + "/" + channel + "/ch1-1_0.ts", first.eventStarting("8196 "));
            assertEquals(List.of("IDLE", "CALLING", "CONNECTED", "READY"), first.states);

            Map<String, String> params = JniApiImpl.getInstance().getChannelParams(channel);
            // th matches the live track keys InitTest reads from the shipped config; ph and tph
            // are further addresses from that config.
            assertEquals("127.0.0.1:7001", params.get("th"));
            assertEquals("127.0.0.1:7101", params.get("ph"));
            assertEquals("127.0.0.1:7201", params.get("tph"));
            // ptkn is decrypted with the engine key InitTest asserts; the plain token must name
            // the vno and the uid, and must end with the stream id.
            String token = new String(JniApiImpl.getInstance().aesDecrypt("A1B2C3D4E5F6".getBytes(), params.get("ptkn").getBytes(), 1));
            assertTrue(token, token.contains("VNO_ID=vno-demo") && token.contains("UID=user-1") && token.endsWith("STREAM_ID=ch1"));

            StreamRecorder second = new StreamRecorder();
            // A second live stream is allowed while the first is still running.
            RapidAgentCall secondCall = RapidAgentSDK.startStream(new RapidAgentLiveUri("ch2", "Channel 2"), second);
            second.awaitEvent("8196 ");

            StreamRecorder vod = new StreamRecorder();
            // With live streams running, this VOD start is expected to end in the "2304 " event
            // rather than a play URL.
            RapidAgentSDK.startStream(RapidAgentVodUri.createMptUri("movie", "route"), vod);
            vod.awaitEvent("2304 ");

            RapidAgentSDK.stopStream(call);
            RapidAgentSDK.stopStream(secondCall);
            assertEquals("RELEASED", first.states.get(first.states.size() - 1));
            // Once stopped, the engine holds no parameters for the first channel.
            assertNull(JniApiImpl.getInstance().getChannelParams(channel));

            StreamRecorder micro = new StreamRecorder();
            RapidAgentLiveUri microUri = new RapidAgentLiveUri("ch3", "Channel 3");
            // Level 2 is accepted here; PlayerMicroBlockTest shows that level 0 is refused.
            microUri.setMicroBlock(true, 2);
            RapidAgentSDK.startStream(microUri, micro);
            micro.awaitEvent("8196 ");
            // Micro-block streams get an mls URL naming the stream and channel instead of the
            // engine's http address.
            assertEquals("8196 mls://micro.segment.live.streaming/ch3.mmd?channel=" + micro.channelId, micro.eventStarting("8196 "));
            Map<String, String> microParams = JniApiImpl.getInstance().getChannelParams(micro.channelId);
            assertEquals("1", microParams.get("lld"));
            assertEquals("1000", microParams.get("mbgi"));
            assertEquals("2", microParams.get("fdbo"));
        }
    }
}
