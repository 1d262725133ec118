/*
 * An IjkExoMediaPlayer that builds its ExoPlayer with its own RapidBandwidthMeter, created once
 * per instance and exposed through getBandwidthMeter. The playlist suffix picks the media source
 * factory. After the superclass release runs, release can block for up to one second until a task
 * posted to the application looper has run.
 */
package com.dratatix.stream.rapid.agent.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.dratatix.stream.rapid.agent.standard.RapidBandwidthMeter;

import tv.danmaku.ijk.media.exo.IjkExoMediaPlayer;

public class RapidExoMediaPlayer extends IjkExoMediaPlayer {
    private static final String TAG = "RapidExoMediaPlayer";

    /**
     * May be null; its only use is choosing between the HLS and the default media source factory.
     */
    private final String urlSuffix;
    /**
     * Created in the constructor and shared by every ExoPlayer this instance builds, so
     * getBandwidthMeter reports the same meter the player measures with.
     */
    private final RapidBandwidthMeter bandwidthMeter;
    /**
     * Monitor shared by release and the task it posts; the waiter and the notifier both
     * synchronize on it.
     */
    private final Object lock = new Object();

    public RapidExoMediaPlayer(Context context, String urlSuffix) {
        super(context);
        this.urlSuffix = urlSuffix;
        this.bandwidthMeter = new RapidBandwidthMeter();
    }

    @Override
    public ExoPlayer createExoPlayer(Context context, TrackSelector trackSelector, BandwidthMeter bandwidthMeter) {
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        MediaSource.Factory factory;
        // Only a non-null suffix ending in ".m3u8" selects HLS; null and everything else use the
        // default factory. Both branches pass FLAG_DETECT_ACCESS_UNITS for TS extraction, so keep
        // them in step.
        if (urlSuffix != null && urlSuffix.endsWith(".m3u8")) {
            DefaultHlsExtractorFactory hlsFactory = new DefaultHlsExtractorFactory(
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS, true);
            factory = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(hlsFactory);
        } else {
            DefaultExtractorsFactory extractorFactory = new DefaultExtractorsFactory();
            extractorFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
            factory = new DefaultMediaSourceFactory(dataSourceFactory, extractorFactory);
        }
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context, factory);
        // A null selector leaves the builder's default track selector in place.
        if (trackSelector != null) {
            builder.setTrackSelector(trackSelector);
        }
        if (this.bandwidthMeter != null) {
            builder.setBandwidthMeter(this.bandwidthMeter);
        }
        return builder.build();
    }

    @Override
    public void release() {
        Log.i(TAG, "release start");
        super.release();
        // The inner player is read after the superclass release; if it is null here, no wait
        // happens.
        ExoPlayer exoPlayer = getInnerPlayer();
        Looper looper = null;
        Thread thread = null;
        if (exoPlayer != null) {
            looper = exoPlayer.getPlaybackLooper();
            // The playback looper's thread is the one ExoPlayer plays on, which is why the wait is
            // skipped when the caller is that thread.
            thread = looper.getThread();
        }
        // A non-null looper implies a non-null thread here. The wait runs only when the playback
        // thread is alive and neither it nor the application looper is the caller's. It posts to
        // the application looper while holding the lock and blocks until that task runs.
        if (looper != null && thread.isAlive() && thread != Thread.currentThread()
                && exoPlayer.getApplicationLooper() != Looper.myLooper()) {
            Handler handler = new Handler(getInnerPlayer().getApplicationLooper());
            synchronized (lock) {
                // The task must take the same monitor before it can notify. Because the post
                // happens while the lock is held, the notify cannot run before wait has released
                // the lock.
                handler.post(() -> {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                });
                try {
                    Log.i(TAG, "release waiting");
                    // Waits at most 1000 ms; a timeout or a spurious wakeup also ends it, and the
                    // method does not check which. An interrupt prints the stack trace and release
                    // carries on.
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "release end");
    }

    /**
     * Always returns the meter made in the constructor; RapidPlayerBuilderImpl reaches it by
     * reflection to use as its segment listener.
     */
    public RapidBandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }
}
