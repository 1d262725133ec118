/*
 * Decodes the first video track of a file onto a Surface with MediaCodec, logging each step with
 * the milliseconds elapsed since decoding began. A fixed number of samples is read into an
 * in-memory queue with MediaExtractor. A decoder is chosen through ijkplayer's default codec
 * selector. The queue is fed either by a synchronous polling loop or by asynchronous callbacks,
 * and each output buffer is rendered to the surface. The codec then stays alive for a set display
 * time before it is stopped and released. All of this runs on a new background thread, and only on
 * Lollipop or later.
 */
package com.dratatix.stream.rapid.player.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import tv.danmaku.ijk.media.player.IjkMediaCodecInfo;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MediaCodecTest {
    private static final String TAG = "MediaCodecTest";

    /**
     * One compressed frame read ahead of decoding: its own buffer, the byte count, the extractor's
     * flags and its presentation time in microseconds.
     */
    private static class Sample {
        ByteBuffer byteBuffer;
        int size;
        int flags;
        long sampleTime;

        Sample(ByteBuffer byteBuffer, int size, int flags, long sampleTime) {
            this.byteBuffer = byteBuffer;
            this.size = size;
            this.flags = flags;
            this.sampleTime = sampleTime;
        }

        @NonNull
        @Override
        public String toString() {
            return "Sample{" +
                    "size=" + size +
                    ", flags=" + flags +
                    ", sampleTime=" + sampleTime +
                    '}';
        }
    }

    /**
     * Defaults: keep the output for 10,000 ms, feed 25 frames, use synchronous mode.
     */
    public static void start(final String file, final Surface surface) {
        start(file, surface, 10 * 1000, 25, false);
    }

    /**
     * Returns at once. Below Lollipop the thread does nothing. IOExceptions are only printed,
     * while runtime exceptions such as the IllegalStateExceptions below end the thread.
     */
    public static void start(final String file, final Surface surface, final int displayDurationMs, final int feedFrames, final boolean async) {
        new Thread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    startInternal(file, surface, displayDurationMs, feedFrames, async);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void startInternal(String file, Surface surface, int displayDurationMs, int feedFrames, boolean async) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // Whatever ends the test, an exception too, the codec is released, then the extractor.
        try {
            extractor.setDataSource(file);
            String mime = null;
            MediaFormat format = null;
            // Stops at the first track whose MIME starts with "video/", so format and mime
            // describe that track and only it is selected.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            // With zero tracks mime stays null. With no video track it holds the last track's
            // type. Either way decoding never starts.
            if (mime == null || !mime.startsWith("video/")) {
                throw new IllegalStateException("invalid video mime type");
            }

            //pre-parse media frame by MediaExtractor
            Queue<Sample> queue = new ArrayDeque<>();
            // Each sample gets its own 512 KB buffer. If the file has fewer than feedFrames
            // samples, readSampleData returns a negative length and the test aborts before any
            // codec exists.
            for (int i = 0; i < feedFrames; i++) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(512 * 1024); //assume max frame size 512K
                // Time and flags are read before readSampleData and advance(), so they belong to
                // the same sample as the bytes.
                long sampleTime = extractor.getSampleTime();
                int flags = extractor.getSampleFlags();
                // On Lollipop and later a successful read sets the buffer's position and limit
                // around the bytes read, so put() later copies exactly this sample.
                int len = extractor.readSampleData(byteBuffer, 0);
                if (len >= 0) {
                    queue.add(new Sample(byteBuffer, len, flags, sampleTime));
                } else {
                    throw new IllegalStateException("readSampleData error");
                }
                extractor.advance();
            }

            // Every log line shows time elapsed from here, so the pre-reading above is not
            // counted.
            long start = System.currentTimeMillis();
            log("MediaCodec work start", start);

            //select decoder
            String decoder;
            if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                decoder = findMediaCodec(mime, 100, 40);
            } else if (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                decoder = findMediaCodec(mime, 1, 93);
            } else {
                decoder = findMediaCodec(mime, 0, 0);
            }
            log("MediaCodec select codec:" + decoder, start);
            // The codec is created outside the inner try, so its finally block releases only a
            // codec that exists.
            MediaCodec mediaCodec = MediaCodec.createByCodecName(decoder);
            try {
                log("MediaCodec created", start);

                // The selected track's format is used with no crypto and flags 0 (decoder). Output
                // goes to the given surface.
                mediaCodec.configure(format, surface, null, 0);
                log("MediaCodec configured " + format, start);

                //use sync or async mode
                if (async) {
                    mediaCodec.setCallback(new MediaCodec.Callback() {
                        // Maps each queued sample time to the clock at queueing and drops it when
                        // an output with that time appears, so the logged size is the number of
                        // frames still inside the decoder.
                        final Map<Long, Long> stamps = new HashMap<>();

                        @Override
                        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                            // With the queue empty, the offered input index is simply left unused.
                            if (!queue.isEmpty()) {
                                Sample sample = queue.remove();
                                stamps.put(sample.sampleTime, System.nanoTime() / 1000 / 1000);
                                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                                // put() advances the source buffer's position, so a sample's bytes
                                // are consumed by one copy.
                                inputBuffer.put(sample.byteBuffer);
                                mediaCodec.queueInputBuffer(index, 0, sample.size, sample.sampleTime, sample.flags);
                                log("MediaCodec queueInputBuffer sample:" + sample, start);
                            }
                        }

                        @Override
                        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                            // true renders this frame to the configured surface before handing the
                            // buffer back.
                            mediaCodec.releaseOutputBuffer(index, true);
                            stamps.remove(info.presentationTimeUs);
                            log("MediaCodec dequeueOutputBuffer presentationTime:" + info.presentationTimeUs + " " + stamps.size(), start);
                        }

                        @Override
                        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                            log("error:" + e.getMessage(), start);
                        }

                        @Override
                        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                            log("format changed:" + mediaCodec.getOutputFormat(), start);
                        }
                    });
                }

                // In async mode this thread goes straight on to the sleep below. Decoding
                // therefore overlaps the display time, and stop() can come before every frame has
                // come out.
                mediaCodec.start();
                log("MediaCodec started", start);

                if (!async) {
                    int frameCount = 0;
                    int tryCount = 0;
                    Map<Long, Long> stamps = new HashMap<>();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Each pass queues at most one sample, waiting up to 5 ms for an input buffer,
                    // then waits up to 5 ms for one output. The loop ends once feedFrames frames
                    // have rendered.
                    while (frameCount < feedFrames) {
                        if (!queue.isEmpty()) {
                            int index = mediaCodec.dequeueInputBuffer(5000);
                            if (index < 0) {
                                // The sample is removed only after a buffer is obtained, so the
                                // same sample is retried on the next pass.
                                continue;
                            }
                            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                            Sample sample = queue.remove();
                            inputBuffer.put(sample.byteBuffer);
                            stamps.put(sample.sampleTime, System.nanoTime() / 1000 / 1000);
                            log("MediaCodec queueInputBuffer sample:" + sample, start);
                            mediaCodec.queueInputBuffer(index, 0, sample.size, sample.sampleTime, sample.flags);
                        } else {
                            // Only passes after the queue drains are counted. The break happens on
                            // the 1002nd such pass, after roughly 5 s of output waits at most.
                            if (tryCount++ > 1000) {
                                log("MediaCodec reach max retry times", start);
                                break;
                            }
                        }

                        // Any negative code, including a format change, loops again without
                        // counting a frame.
                        int index = mediaCodec.dequeueOutputBuffer(info, 5000);
                        if (index < 0) {
                            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                log("MediaCodec format changed:" + mediaCodec.getOutputFormat(), start);
                            }
                            continue;
                        }

                        //when decoder flows out frame
                        mediaCodec.releaseOutputBuffer(index, true);
                        stamps.remove(info.presentationTimeUs);
                        log("MediaCodec dequeueOutputBuffer presentationTime:" + info.presentationTimeUs + " " + stamps.size(), start);
                        frameCount += 1;
                    }
                }

                log("MediaCodec displaying for " + displayDurationMs + "ms", start);
                try {
                    // Keeps the codec and the last rendered frame alive on the surface. An
                    // interrupt only shortens the wait.
                    Thread.sleep(displayDurationMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                log("MediaCodec stopping", start);
                // stop() runs only on the normal path, while release() in the finally block runs
                // on every path.
                mediaCodec.stop();
                log("MediaCodec stopped", start);
            } finally {
                mediaCodec.release();
                log("MediaCodec released", start);
            }
        } finally {
            extractor.release();
        }
    }

    /**
     * Asks ijkplayer's default selector for a decoder matching the MIME type, profile and level,
     * and returns its name. A null selection raises NullPointerException here.
     */
    private static String findMediaCodec(String mime, int profile, int level) {
        IjkMediaPlayer.DefaultMediaCodecSelector selector = IjkMediaPlayer.DefaultMediaCodecSelector.sInstance;
        IjkMediaCodecInfo info = selector.onIjkMediaCodecSelect(null, mime, profile, level, false);
        return info.mCodecInfo.getName();
    }

    private static void log(String msg, long start) {
        long now = System.currentTimeMillis();
        // The elapsed time is padded to three characters: 7 ms prints "[  7ms] msg", and 1234 ms
        // widens to "[1234ms] msg".
        Log.i(TAG, String.format("[%3dms] %s", (now - start), msg));
    }
}
