/*
 * Checks RDNS lookups of localhost through the PCT SDK. A lookup is refused before initRDns, and
 * after it each of the four lookup forms answers with loopback. Every lookup completes its own
 * future, and the test waits on all of them together before checking the answers.
 */
package com.dratatix.stream.rapid.pct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.network.rdns.RdnsApi;
import com.network.rdns.RdnsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RdnsTest {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void lookupsOfLocalhostAnswerLoopbackOnlyAfterInit() throws Exception {
        CompletableFuture<String> early = new CompletableFuture<>();
        // Before initRDns the lookup is refused with a log line, and its callback never fires, as
        // checked at the end.
        RapidAgentPCTSDK.dnsGetHostByNameAsync("localhost", 60, (d, ips) -> early.complete(d));
        assertTrue(logs("RapidAgentPCTSDK").contains("please init pct first"));

        assertTrue(RapidAgentPCTSDK.initRDns(RuntimeEnvironment.getApplication(), "vno1", new RdnsParams()));
        // answers and done share an index: each callback writes its answer, then completes its
        // future.
        String[] answers = new String[4];
        CompletableFuture<?>[] done = new CompletableFuture<?>[4];
        for (int i = 0; i < 4; i++) {
            final int n = i;
            CompletableFuture<String> f = new CompletableFuture<>();
            done[i] = f;
            RdnsApi.RdnsCallBack callBack = (domain, ips) -> f.complete(answers[n] = Arrays.toString(ips));
            // The four cases cover DNS and DHT lookups, each with and without the ipv4 argument.
            switch (i) {
                case 0: RapidAgentPCTSDK.dnsGetHostByNameAsync("localhost", 60, callBack); break;
                case 1: RapidAgentPCTSDK.dnsGetHostByNameAsync("localhost", 60, callBack, "ipv4"); break;
                case 2: RapidAgentPCTSDK.dhtGetHostByNameAsync("localhost", 60, callBack); break;
                default: RapidAgentPCTSDK.dhtGetHostByNameAsync("localhost", 60, callBack, "ipv4"); break;
            }
        }
        // Waits for all four lookups, up to 5 s in total.
        CompletableFuture.allOf(done).get(5, TimeUnit.SECONDS);
        for (String answer : answers) assertTrue(answer, answer.contains("127.0.0.1"));
        // Only the ipv4 DNS lookup is held to the single address; the others need only include it.
        assertEquals("[127.0.0.1]", answers[1]);
        assertTrue(!early.isDone());
    }
}
