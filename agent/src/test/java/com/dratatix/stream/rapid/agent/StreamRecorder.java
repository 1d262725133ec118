/*
 * Records what a stream's listeners report, so tests can wait on it and assert on it. Play events
 * are stored as "code message" strings and metrics as maps. Once the stream has started, the
 * call's state names and channel id are recorded too. SDK threads write while the test thread
 * polls, hence the copy-on-write lists and the volatile channelId.
 */
package com.dratatix.stream.rapid.agent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** What an app's play listener and call state listener see of one stream. */
final class StreamRecorder implements RapidAgentSDK.OnPlayListener {
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<String> states = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> metrics = new CopyOnWriteArrayList<>();
    volatile int channelId;

    @Override
    public void onPrtStarted(RapidAgentCall call) {
        events.add("started");
        // The state listener is attached only once the call has started, so no states from before
        // onPrtStarted are recorded.
        call.setStateChangedListener((status, channel, uri) -> {
            states.add(status.name());
            channelId = channel;
        });
    }

    @Override
    public void onPrtEvent(int code, String msg, String info) {
        events.add(code + " " + msg);
    }

    @Override
    public void onPrtMetric(Map<String, String> metric) {
        metrics.add(metric);
    }

    @Override
    public void onPrtState(Map<String, String> params) {
    }

    /**
     * Returns the first event with the prefix, in arrival order, or null. Callers pass prefixes
     * ending in a space, so "8196 " cannot match a longer code.
     */
    String eventStarting(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse(null);
    }

    void awaitEvent(String prefix) throws InterruptedException {
        // The description string is built once, so a timeout message shows the events as they were
        // at this call, not at the timeout.
        AgentFixture.await("event " + prefix + " in " + events, () -> eventStarting(prefix) != null, 5000);
    }
}
