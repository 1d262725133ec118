/*
 * Keeps a process-wide, thread-safe queue of per-channel records holding a state code, a label and
 * nanosecond timestamps, which the listener and the player statistics look up by channel id to
 * stamp prepare, ready and play times and to decide what to report. Lookup is a linear scan. An
 * unknown id yields a new record with state -1 that is not added to the queue, so values set on it
 * are not seen by later lookups.
 */
package com.dratatix.stream.rapid.agent.prt;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ChannelStatsRegistry {

    public static final ConcurrentLinkedQueue<ChannelStats> channels = new ConcurrentLinkedQueue<>();

    @NonNull
    public static ChannelStats getChannelStats(int channelId) {
        for (ChannelStats channel : channels) {
            if (channel.channelId == channelId) {
                return channel;
            }
        }
        return new ChannelStats(channelId, -1, "", 0);
    }

    public static class ChannelStats {
        public int channelId;
        public int state;
        public String label;

        public long prepareTime;
        public long readyTime;
        public long playTime;
        public long startTime;

        public ChannelStats(int channelId, int state, String label, long startTime) {
            this.channelId = channelId;
            this.state = state;
            this.label = label;
            this.startTime = startTime;
        }

        /**
         * True for state 0 or any abnormal state; the fallback state -1 counts as neither finished
         * nor abnormal.
         */
        public boolean isFinished() {
            return state == 0 || isAbnormal();
        }

        public boolean isAbnormal() {
            return state == 3 || state == 4 || state == 5 || state == 6;
        }
    }
}
