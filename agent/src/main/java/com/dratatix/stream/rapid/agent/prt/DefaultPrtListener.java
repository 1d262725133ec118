/*
 * Receives native streaming callbacks and passes them on to registered play listeners on one
 * shared background looper thread, so listeners see events in the order they were posted. The
 * constructor arms a startup timeout on that thread. A ready event, any failure event or a restart
 * event cancels it; otherwise it fires as a timeout event through onEvent. Once ready, a repeating
 * progress tick is scheduled. Events are filtered by currentChannelId. The server-change handling
 * in onEvent and onMetric shares the static lastAddress and lastDescription so that a server
 * switch is reported with a matching name and description.
 */
package com.dratatix.stream.rapid.agent.prt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.RapidAgentSDK;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.stream.prt.JniPrtListener;
import com.stream.prt.PrtMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DefaultPrtListener implements JniPrtListener {

    private static final String logTag = "DefaultJniPrtListener";

    /**
     * Largest time in ms any message has held the work thread, updated by the looper printer
     * below; shared by every instance.
     */
    public static long maxBlockMs = 0;
    /**
     * Both are read and written from onEvent and from tasks on the work thread: lastAddress is the
     * last resolved server name and lastDescription the last desc value taken from a server-change
     * event.
     */
    public static String lastAddress, lastDescription;

    /**
     * One looper thread for all instances, started in the static block, so every handler below
     * shares it and its message order.
     */
    public static final HandlerThread workThread = new HandlerThread("DefaultJniPrtListener") {
        @Override
        public void run() {
            Log.i(logTag, "enter work thread");
            super.run();
            Log.i(logTag, "quit work thread");
        }
    };

    static {
        workThread.start();

        // measure how long each message blocks the work thread
        workThread.getLooper().setMessageLogging(new Printer() {
            public long start = 0;

            @Override
            public void println(String x) {
                // The looper logs a line starting with ">>>>>" before dispatching each message and
                // another line after it, so the else branch measures one dispatch in ms;
                // dispatches over 500 ms are logged as warnings.
                if (x.contains(">>>>>")) {
                    start = System.nanoTime();
                } else {
                    long interval = (System.nanoTime() - start) / 1000000;
                    if (interval > 500) {
                        Log.w(logTag, x + ", block " + interval + "ms");
                    }
                    maxBlockMs = Math.max(maxBlockMs, interval);
                }
            }
        });
    }

    /**
     * Guards so the front-info and ready events reach listeners at most once per instance;
     * compareAndSet makes the check-and-set a single step when callbacks race.
     */
    public final AtomicBoolean frontNotified = new AtomicBoolean();
    public final AtomicBoolean readyNotified = new AtomicBoolean();

    public final List<RapidAgentSDK.OnPlayListener> playListeners = new CopyOnWriteArrayList<>();
    /**
     * Message 1 is the startup timeout, reported with the channel id current when it fires.
     * Message 2 is the progress tick: it removes any pending copy and re-arms itself every 10 s,
     * so only one tick is ever queued.
     */
    public final Handler handler = new Handler(workThread.getLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            int what = msg.what;
            if (what == 1) {
                onEvent(currentChannelId, RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT, "", "startup timeout");
            } else if (what == 2) {
                removeMessages(2);
                sendEmptyMessageDelayed(2, 10000);

                // Listeners are copied first so additions during the loop do not affect this pass.
                List<RapidAgentSDK.OnPlayListener> listeners = new ArrayList<>(playListeners);
                for (RapidAgentSDK.OnPlayListener listener : listeners) {
                    listener.onPrtProgress();
                }
            }
        }
    };

    public String readyDescription;
    public int currentChannelId;

    public DefaultPrtListener() {
        // Timeout is AgentConfig.getEst() seconds; for example 8 gives 8000 ms.
        handler.sendEmptyMessageDelayed(1, AgentConfig.getEst() * 1000L);
    }

    public void addPlayListener(RapidAgentSDK.OnPlayListener listener) {
        // Duplicate registrations are ignored, so a listener is never called twice per event.
        if (playListeners.contains(listener)) return;

        playListeners.add(listener);
        Log.i(logTag, "addPlayListener " + listener + ", current size=" + playListeners.size());
    }


    @Override
    public int onDataAvail(int channelId, int code, byte[] data) {
        Log.v(logTag, "onDataAvail 1");
        return 0;
    }

    @Override
    public int onDataAvail(int channelId, int code, byte[] data, int offset, int size) {
        Log.v(logTag, "onDataAvail 2");
        return 0;
    }

    @Override
    public int onDataAvail(int channelId, int code, byte[] data, int offset, int size, long extra) {
        Log.v(logTag, "onDataAvail 3");
        return 0;
    }

    @Override
    public int onDataAvail(int channelId, int code, int trackIndex, byte[] data, long pts, int flags) {
        Log.v(logTag, "onDataAvail 4");
        return 0;
    }

    @Override
    public int onCheckRecvDataBuffer(int chl_id, int pro_id, int stream_id, long size) {
        Log.d(logTag, "onCheckRecvDataBuffer");
        return 0;
    }

    @Override
    public int onMetric(int channelId, PrtMetric metrics) {
        Log.d(logTag, "prtMetric");
        return 0;
    }

    @Override
    public void onVersion(String version) {
        Log.d(logTag, "onVersion");
    }

    @Override
    public void onNatReq(int channelId, String natReq, int natSize) {
        Log.d(logTag, "onNatReq");
    }

    @Override
    public int getPlayerCacheTime(int channelId) {
        Log.d(logTag, "getPlayerCacheTime");

        int result = 0;
        List<RapidAgentSDK.OnPlayListener> listeners = new ArrayList<>(playListeners);

        // Newest-added listener is asked first and the first positive value wins; if none is
        // positive, the value from the first-added listener is returned, or 0 when there are no
        // listeners.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            result = listeners.get(i).getPrtPlayerCacheTime(channelId);
            if (result > 0) break;
        }

        return result;
    }

    
    public int onState(int channelId, final Map<String, String> state) {
       

        List<RapidAgentSDK.OnPlayListener> listeners = new ArrayList<>(playListeners);
        // Dispatch goes through the work thread so state updates stay in order with events and
        // metrics.
        handler.post(() -> {
            for (RapidAgentSDK.OnPlayListener listener : listeners) {
                listener.onPrtState(state);
            }
        });

        return 0;
    }


    @Override
    public void onEvent(int channelId, int eventId, String param, String descOrUrl) {

        Log.d(logTag, String.format(Locale.US, "onEvent channelId=%d,event=0x%x,params=%s,desc=%s", channelId, eventId, param, descOrUrl));

        // These two event ids are dropped before the channel check, for every channel.
        if (eventId == 4101 || eventId == 8198) {
            return;
        }

        if (channelId != currentChannelId) {
            return;
        }


        // Restart is ignored until ready has been sent; otherwise it cancels the startup timeout.
        if (eventId == RapidAgentSDK.EVENT_CHANGE_STREAM_RESTART_PLAYER) {
            if (!readyNotified.get()) {
                Log.w(logTag, "should not notify restart player msg before ready");
                return;
            }
            handler.removeMessages(1);
        } else if (eventId == RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL
                || eventId == RapidAgentSDK.EVENT_CREATE_CHANNEL_TIMEOUT
                || eventId == RapidAgentSDK.EVENT_PROXY_NO_SIGNAL || eventId == RapidAgentSDK.EVENT_PROXY_VERIFY
                || eventId == RapidAgentSDK.EVENT_CHANGE_STREAM_NO_SIGNAL || eventId == RapidAgentSDK.EVENT_GET_INDEX_FAIL) {
            handler.removeMessages(1);
        } else if (eventId == RapidAgentSDK.EVENT_PROXY_READY) {
            // Only the first ready event passes and stamps readyTime in the registry. Its param is
            // replaced by readyDescription, and the first progress tick follows 13 s later.
            if (!readyNotified.compareAndSet(false, true)) {
                Log.w(logTag, "has notify ready message");
                return;
            } else {
                ChannelStatsRegistry.getChannelStats(channelId).readyTime = System.nanoTime();
            }

            param = readyDescription;
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(2, 13000);
        } else if (eventId == RapidAgentSDK.EVENT_CHANGE_PRT_SERVER_ID) {
            // Takes the value after "desc=" from an &-separated list, for example "id=3&desc=east"
            // gives "east", or empty when absent; the URL slot is replaced by the last resolved
            // server name.
            String params = param;
            param = "";

            // 从 & 分隔的参数中取 desc= 的值
            if (!TextUtils.isEmpty(params)) {
                String[] parts = params.split("&");
                for (String part : parts) {
                    if (part.startsWith("desc=")) {
                        param = part.substring("desc=".length());
                        break;
                    }
                }
            }

            descOrUrl = lastAddress;
            lastDescription = param;
        } else if (eventId == RapidAgentSDK.EVENT_FRONT_INFO_TO_PLAY) {
            if (!frontNotified.compareAndSet(false, true)) {
                Log.w(logTag, "has notify front message");
                return;
            }
        }

        // Copied values are captured because the lambda runs later on the work thread.
        List<RapidAgentSDK.OnPlayListener> listeners = new ArrayList<>(playListeners);
        final String sParam = param;
        final String sDescOrUrl = descOrUrl;
        handler.post(() -> {
            for (RapidAgentSDK.OnPlayListener listener : listeners) {
                listener.onPrtEvent(eventId, sParam, sDescOrUrl);
            }
        });
    }


    @Override
    public int onMetric(int channelId, final Map<String, String> metric) {
        Log.d(logTag, "onMetric " + metric);
        // Yields null when the metric has no trAddr and "unknown" when no track matches.
        String serverName = ProtocolUtils.resolveName(metric.get("trAddr"));

        List<RapidAgentSDK.OnPlayListener> listeners = new ArrayList<>(playListeners);
        // When the resolved name differs from lastAddress, each listener first gets a
        // server-change event carrying lastDescription and the new name, then the metric.
        // lastAddress is updated only after the loop, so every listener in this pass sees the
        // change.
        handler.post(() -> {
            for (RapidAgentSDK.OnPlayListener listener : listeners) {
                if (!TextUtils.equals(lastAddress, serverName)) {
                    listener.onPrtEvent(RapidAgentSDK.EVENT_CHANGE_PRT_SERVER_ID, lastDescription, serverName);
                }
                listener.onPrtMetric(metric);
            }

            lastAddress = serverName;
        });

        return 0;
    }

}
