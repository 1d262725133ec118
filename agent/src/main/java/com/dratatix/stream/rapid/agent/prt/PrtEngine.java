/*
 * Drives a native peer-to-peer streaming engine through JniApiImpl, with each instance starting
 * one channel for a live, catchup/timeshift or VOD uri and publishing a local playback address for
 * it. startStream resolves a solution type and brand pair from the uri's DRM type and protocol,
 * builds two play tokens, pushes mode-wide parameters with setParams, and then opens a channel
 * from parameter maps flattened by joinParams. On success it sets up the native proxy buffer,
 * registers the listener under request id 8383, stores the playback address on the listener and
 * counts the engine; release undoes those steps. The static workMode and engineCount are shared by
 * every instance, so while any engine is running, a start whose live/non-live kind differs from
 * the current mode is refused. A single-thread executor runs native initialization off the
 * caller's thread.
 */
package com.dratatix.stream.rapid.agent.prt;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.agent.ConfigParser;
import com.dratatix.stream.rapid.agent.RapidAgentCatchupUri;
import com.dratatix.stream.rapid.agent.RapidAgentConstant;
import com.dratatix.stream.rapid.agent.RapidAgentLiveUri;
import com.dratatix.stream.rapid.agent.RapidAgentSDK;
import com.dratatix.stream.rapid.agent.RapidAgentUri;
import com.dratatix.stream.rapid.agent.RapidAgentVodUri;
import com.dratatix.stream.rapid.agent.util.DeviceHelper;
import com.dratatix.stream.rapid.agent.util.HexDigest;
import com.dratatix.stream.rapid.agent.util.DeviceIds;
import com.stream.prt.PrtListenerManager;
import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class PrtEngine {
    /**
     * 单线程异步执行，至少保留一个
     * */
    public static final ThreadPoolExecutor executor;
    /**
     * Bounded to 8 waiting tasks. With the one worker busy and 8 tasks queued, the next submission
     * goes to rejectionHandler.
     */
    public static final BlockingQueue<Runnable> taskQueue;
    public static final ThreadFactory threadFactory;
    public static final RejectedExecutionHandler rejectionHandler;

    static {
        // Capacity 8 limits how many init requests can wait behind the running one.
        taskQueue = new LinkedBlockingQueue<>(8);
        // Names threads PrtThread#1, PrtThread#2 and so on. The counter only grows, so a
        // replacement thread gets a new number.
        threadFactory = new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "PrtThread#" + threadCounter.getAndIncrement());
                Log.e("PrtThreadPool", "newThread " + thread.getName());
                return thread;
            }
        };
        // Logs and then keeps AbortPolicy behaviour, so a rejected task makes execute throw
        // RejectedExecutionException back to the submitter.
        rejectionHandler = new ThreadPoolExecutor.AbortPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                Log.e("PrtThreadPool", "rejectedExecution");
                super.rejectedExecution(r, executor);
            }
        };
        // Core and maximum are both 1, so queued tasks run strictly one after another in
        // submission order. The 1-second keep-alive has no effect because core threads are never
        // allowed to time out (next line), so the single thread stays alive once created.
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue, threadFactory, rejectionHandler);
        executor.allowCoreThreadTimeOut(false);
    }

    /**
     * Queues initEngine on the single worker and returns at once. Calls made in order are
     * therefore initialized in order. If 8 requests are already waiting, this throws
     * RejectedExecutionException instead of queueing.
     */
    public static void initEngineAsync(final String rapidAgentPath, final String internalPath) {
        executor.execute(()->{
            initEngine(rapidAgentPath, internalPath);
        });
    }

    /**
     * Runs the native init on the calling thread and only logs the return code and library path;
     * the result is neither returned nor checked here.
     */
    public static void initEngine(final String rapidAgentPath, final String internalPath) {
        Log.e("PrtConnect", "start init prt engine");
        int i = JniApiImpl.getInstance().init(rapidAgentPath, internalPath, null);
        Log.e("PrtConnect", "finish init prt engine, ret=" + i + ", path=" + JniApiImpl.getInstance().getJniPathName());

    }

    /**
     * if multiple engine started, they must be same work mode (vod/live/timeshift/catchup)
     * -1 none mode
     * 0 live
     * 1 catchup
     * 2 vod
     * 3 timeshift
     * */
    public static int workMode = -1;



    /**
     * Set by startStream to the resolved pair and passed to initEngineProxyBuffer and
     * playlistName. They keep the last start's values even if that start failed.
     */
    public int solutionType = 0;
    public int solutionBrand = 0;
    public int channelId = 0;
    /**
     * Not read or written anywhere in this class.
     */
    public int bufferingIndex = 0;
    /**
     * Copied from the uri at the start of startStream. It feeds the play tokens, the playlist file
     * name and the stats record.
     */
    public String streamId;

    /**
     * fsm: 0 live, 1 catchup, 2 vod, 3 timeshift
     * */
    public int lastMode = -1;

    /**
     * Shared by all instances. It goes up only after a channel starts with a positive id and goes
     * down in release; startStream checks it before applying the workMode rule.
     */
    public static int engineCount = 0;
    /**
     * Assigned only when a channel starts successfully; release dereferences it after its
     * channelId check.
     */
    public DefaultPrtListener eventListener;

    /**
     * Must be set before generatePlayToken runs, because that method picks its branch from this
     * field rather than from a parameter. setParams also reads its custom info.
     */
    public RapidAgentUri currentUri;
    /**
     * Not read or written anywhere in this class.
     */
    public int retryCount = 0;
    /**
     * Shared by all instances; every play token in this class comes from it.
     */
    public static final TokenGenerator tokenGenerator = new TokenGenerator();
    /**
     * Live solution pair (soluty, soluba). Widevine gives (5,2) and AES gives (4,1). Anything else
     * gives brand 0 with type 3, or type 9 when the native library reports a digital version of
     * 21000 or more. Types 3 and 9 map to different playlist names in playlistName.
     */
    public static Pair<Integer, Integer> resolveSolution(int drmType) {
        int soluty;
        int soluba;
        if (drmType == RapidAgentUri.DRM_TYPE_WIDEVINE) {
            soluty = 5;
            soluba = 2;
        } else if (drmType == RapidAgentUri.DRM_TYPE_AES) {
            soluty = 4;
            soluba = 1;
        } else {
            soluty = 3;
            if (JniApiImpl.getInstance().getDigitalVersion() >= 21000) {
                soluty = 9;
            }
            soluba = 0;
        }
        return Pair.create(soluty, soluba);
    }

    /**
     * The timeshift flag swaps the catchup type for a 100-series type with the same brand. For
     * example, AES gives (7,1) for catchup and (101,1) for timeshift; no DRM gives (6,0) or
     * (100,0).
     */
    public static Pair<Integer, Integer> resolveCatchupSolution(int drmType, boolean timeShift) {
        int soluty;
        int soluba;
        if (drmType == RapidAgentUri.DRM_TYPE_WIDEVINE) {
            soluty = timeShift ? 102 : 8;
            soluba = 2;
        } else if (drmType == RapidAgentUri.DRM_TYPE_AES) {
            soluty = timeShift ? 101 : 7;
            soluba = 1;
        } else {
            soluty = timeShift ? 100 : 6;
            soluba = 0;
        }
        return Pair.create(soluty, soluba);
    }

    /**
     * DRM is checked before protocol, so a Widevine or AES VOD gets (8,2) or (7,1) whatever its
     * protocol. Without DRM, MPT gives (1,0), RPD gives (6,0) and any other protocol gives (2,0).
     */
    public static Pair<Integer, Integer> resolveVodSolution(int drmType, int protocol) {
        int soluty;
        int soluba;
        if (drmType == RapidAgentUri.DRM_TYPE_WIDEVINE) {
            soluty = 8;
            soluba = 2;
        } else if (drmType == RapidAgentUri.DRM_TYPE_AES) {
            soluty = 7;
            soluba = 1;
        } else if (protocol == RapidAgentUri.PROTOCOL_MPT) {
            soluty = 1;
            soluba = 0;
        } else if (protocol == RapidAgentUri.PROTOCOL_RPD) {
            soluty = 6;
            soluba = 0;
        } else {
            soluty = 2;
            soluba = 0;
        }
        return Pair.create(soluty, soluba);
    }



    /**
     * Maps a solution type to the file the local server serves. An empty or null streamId becomes
     * "stream", so type 3 with a null id gives "stream-1_0.ts". Type 9 gives "master.m3u8" when
     * adaptive and the TS name otherwise. The brand only appears in the exception message, and
     * types not listed (such as 10) throw IllegalStateException.
     */
    public static String playlistName(String streamId, int soluty, int soluba, boolean adaptive) {
        String filename;
        String fallback = "stream";
        if (TextUtils.isEmpty(streamId)) {
            streamId = fallback;
        }
        switch (soluty) {
            case 0:
            case 3:
                filename = streamId + "-1_0.ts";
                break;
            case 1:
                filename = "master.mp4";
                break;
            case 2:
            case 4:
            case 6:
            case 7:
            case 100:
            case 101:
                filename = "master.m3u8";
                break;
            case 5:
            case 8:
            case 102:
                filename = "index.mpd";
                break;
            case 9:
                filename = adaptive ? "master.m3u8" : streamId + "-1_0.ts";
                break;
            default:
                throw new IllegalStateException("invalid solutionType " + soluty + " and solutionBrand " + soluba);
        }
        return filename;
    }

    /**
     * Computes only the file name, without a channel or port. Micro-block uris return ".mmd"
     * before any solution is resolved. Because a null stream id is passed, TS names come out as
     * "stream-1_0.ts". A uri of no known subtype falls back to (0,0), which also yields
     * "stream-1_0.ts".
     */
    public static String getPlaylistName(RapidAgentUri uri) {
        if (uri.isMicroBlock()) {
            return ".mmd";
        }
        Pair<Integer, Integer> info;
        if (uri instanceof RapidAgentLiveUri) {
            info = resolveSolution(uri.getDrmType());
        } else if (uri instanceof RapidAgentCatchupUri) {
            RapidAgentCatchupUri catchupUri = (RapidAgentCatchupUri) uri;
            info = resolveCatchupSolution(uri.getDrmType(), catchupUri.isTimeShift());
        } else if (uri instanceof RapidAgentVodUri) {
            info = resolveVodSolution(uri.getDrmType(), uri.getProtocol());
        } else {
            info = Pair.create(0, 0);
        }
        return playlistName(null, info.first, info.second, uri.isAdaptiveBitrate());
    }

    /**
     * Builds an ordered key map for TokenGenerator from the static constants, the given stream id
     * and JWT, and currentUri. The insertion order of the LinkedHashMap is the order the generator
     * sees. The soluty and soluba arguments do not affect the result. A null currentUri, or one of
     * no known subtype, ends in the IOException at the bottom.
     */
    public final String generatePlayToken(String stream_id, int soluty, int soluba, String jwtToken) throws IOException {
        Map<String, Object> paramsMap = new LinkedHashMap<String, Object>();
        if (currentUri instanceof RapidAgentLiveUri) {
            RapidAgentUri uri = currentUri;
            // Random padding: nextNonNegativeInt() % 15 + 6 gives a length of 6 to 20, and the %
            // 20 + 6 on the next line gives 6 to 25. Two calls with the same input therefore give
            // different tokens.
            String rndstr1 = new String(TokenGenerator.randomAlphanumeric(TokenGenerator.nextNonNegativeInt() % 15 + 6));
            String rndstr2 = new String(TokenGenerator.randomAlphanumeric(TokenGenerator.nextNonNegativeInt() % 20 + 6));
            paramsMap.put("RELEASEID", RapidAgentConstant.releaseId);
            paramsMap.put("RANDSTRING1", rndstr1);
            paramsMap.put("RANDSTRING2", rndstr2);
            paramsMap.put("APKSN", RapidAgentConstant.apkSn);
            paramsMap.put("APPVER", RapidAgentConstant.appVersion);
            paramsMap.put("UID", RapidAgentConstant.uid);
            paramsMap.put("VNO_ID", RapidAgentConstant.vnoId);
            if (!TextUtils.isEmpty(uri.getRouteId())) {
                paramsMap.put("ROUTE_ID",uri.getRouteId());
            }
            paramsMap.put("JWT_TOKEN", jwtToken);
            // Live sends FORMAT only when an explicit format is set (0 or more) or, failing that,
            // "1" for adaptive bitrate. Otherwise the key is left out.
            if (uri.getFormat() >= 0) {
                paramsMap.put("FORMAT", String.valueOf(uri.getFormat()));
            } else if (uri.isAdaptiveBitrate()) {
                paramsMap.put("FORMAT", "1");
            }
            paramsMap.put("STREAM_ID", stream_id);
            return tokenGenerator.generateToken(paramsMap);
        } else if (currentUri instanceof RapidAgentCatchupUri) {
            RapidAgentCatchupUri catchupUri = (RapidAgentCatchupUri) currentUri;
            String rndstr1 = new String(TokenGenerator.randomAlphanumeric(TokenGenerator.nextNonNegativeInt() % 15 + 6));
            String rndstr2 = new String(TokenGenerator.randomAlphanumeric(TokenGenerator.nextNonNegativeInt() % 20 + 6));
            // Catchup and VOD use the key names VID and ASN where live uses RELEASEID and APKSN,
            // and add USERTYPE and CHN.
            paramsMap.put("VID", RapidAgentConstant.releaseId);
            paramsMap.put("USERTYPE", RapidAgentConstant.userType);
            paramsMap.put("CHN", RapidAgentConstant.channel);
            paramsMap.put("RANDSTRING1", rndstr1);
            paramsMap.put("RANDSTRING2", rndstr2);
            paramsMap.put("ASN", RapidAgentConstant.apkSn);
            paramsMap.put("APPVER", RapidAgentConstant.appVersion);
            paramsMap.put("UID", RapidAgentConstant.uid);
            paramsMap.put("VNO_ID", RapidAgentConstant.vnoId);
            if (!TextUtils.isEmpty(catchupUri.getRouteId())) {
                paramsMap.put("ROUTE_ID", catchupUri.getRouteId());
            }
            paramsMap.put("JWT_TOKEN", jwtToken);
            // Unlike live and VOD, catchup always sends FORMAT, defaulting to "1".
            if (catchupUri.getFormat() >= 0) {
                paramsMap.put("FORMAT", String.valueOf(catchupUri.getFormat()));
            } else {
                paramsMap.put("FORMAT", "1");
            }
            paramsMap.put("STREAM_ID", stream_id);
            paramsMap.put("STARTUTC", catchupUri.getEpgStart());
            paramsMap.put("DURATION", catchupUri.getEpgDuration());
            // CODE is the stream id with a leading slash, for example "/abc" for stream id "abc".
            paramsMap.put("CODE", "/" + stream_id);
            if (catchupUri.isTimeShift()) {
                paramsMap.put("PLAYTYPE", "TIMESHIFT");
            } else {
                paramsMap.put("PLAYTYPE", "CRT");
            }
            return tokenGenerator.generateToken(paramsMap);
        } else if (currentUri instanceof RapidAgentVodUri) {
            RapidAgentUri vodUri = currentUri;
            String rndstr1 = new String(TokenGenerator.randomAlphanumeric(TokenGenerator.nextNonNegativeInt() % 15 + 6));
            String rndstr2 = new String(TokenGenerator.randomAlphanumeric(TokenGenerator.nextNonNegativeInt() % 20 + 6));
            paramsMap.put("VID", RapidAgentConstant.releaseId);
            paramsMap.put("USERTYPE", RapidAgentConstant.userType);
            paramsMap.put("CHN", RapidAgentConstant.channel);
            paramsMap.put("RANDSTRING1", rndstr1);
            paramsMap.put("RANDSTRING2", rndstr2);
            paramsMap.put("ASN", RapidAgentConstant.apkSn);
            paramsMap.put("APPVER", RapidAgentConstant.appVersion);
            paramsMap.put("UID", RapidAgentConstant.uid);
            paramsMap.put("VNO_ID", RapidAgentConstant.vnoId);
            if (!TextUtils.isEmpty(vodUri.getRouteId())) {
                paramsMap.put("ROUTE_ID", vodUri.getRouteId());
            }
            paramsMap.put("JWT_TOKEN", jwtToken);
            // VOD sends FORMAT only when a format of 0 or more is set; there is no adaptive
            // default.
            if (vodUri.getFormat() >= 0) {
                paramsMap.put("FORMAT", String.valueOf(vodUri.getFormat()));
            }
            paramsMap.put("STREAM_ID", stream_id);
            // Any protocol other than MPT is labelled RPD here, including those that
            // resolveVodSolution maps to type 2.
            if (vodUri.getProtocol() == RapidAgentUri.PROTOCOL_MPT) {
                paramsMap.put("PLAYTYPE", "MPT");
            } else {
                paramsMap.put("PLAYTYPE", "RPD");
            }
            return tokenGenerator.generateToken(paramsMap);
        }
        throw new IOException("Generate play token error, invalid uri : " + currentUri);
    }

    // 设置不同模式下的参数，如果已经设置过了，不再设置，直接返回
    public final void setParams(int mode, String jwtToken, boolean force) throws IOException {
        // Skips the native call when this instance already pushed this mode, unless force is set.
        // startStream always forces, so its parameters are resent on every start.
        if (lastMode == mode && !force) {
            return;
        }
        // Must be computed from workMode before the next lines overwrite it. For example, a
        // previous workMode of 1 (catchup) and a new mode of 3 (timeshift) give true, which adds
        // rsth=1 below; 1 to 1 gives false.
        boolean mainTokenHasChanged = (workMode == 1 && mode == 3) || (workMode == 3 && mode == 1);

        // Both are updated for any mode value. A mode other than 0 to 3 records the mode but sends
        // nothing to the native side.
        lastMode = mode;
        workMode = mode;

        // live mode
        if (mode == 0) {
            // Live parameters are joined with the JNI "and" separator and sent as they are.
            // Catchup and VOD instead nest their map, joined with "#", inside a single vodInit
            // value after wkm=2.
            String thKeys = ProtocolUtils.liveTracks.trackKeys;
            Map<String, Object> paramsMap = new LinkedHashMap<String, Object>();
            paramsMap.put("wkm", 1);
            paramsMap.put("aid", RapidAgentConstant.aid);
            paramsMap.put("cid", String.valueOf(RapidAgentConstant.cid));
            paramsMap.put("tkn", jwtToken);
            paramsMap.put("prt", 1);
            paramsMap.put("localip", DeviceHelper.getLocalIp());
            if (!TextUtils.isEmpty(thKeys)) {
                paramsMap.put("th", thKeys);
            }
            paramsMap.put("plfm", RapidAgentConstant.platform);
            String paramsString = joinParams(paramsMap, JniApiImpl.seperator_and);
            JniApiImpl.getInstance().setParam(paramsString, null);
        }
        // timeshift
        else if (mode == 3 || mode == 1) {  // catchup
            // with special params: rsth, cuth, pmak
            String thKeys = ProtocolUtils.catchupTracks.trackKeys;
            // cuth is put even when the catchup keys are null, and joinParams then throws
            // IOException for the null value. The flash limits default to ProtocolUtils' own
            // limits here, whereas VOD uses fixed 50 and 100.
            Map<String, Object> paramsMap = new LinkedHashMap<String, Object>();
            paramsMap.put("aid", RapidAgentConstant.aid);
            paramsMap.put("cid", String.valueOf(RapidAgentConstant.cid));
            paramsMap.put("cuth", thKeys);
            paramsMap.put("fdir", RapidAgentConstant.pmCachePath);
            paramsMap.put("prt", 1);
            paramsMap.put("localip", DeviceHelper.getLocalIp());
            paramsMap.put("tkn", jwtToken);
            paramsMap.put("maxFlashPer", ProtocolUtils.getOrDefaultValue("maxFlashPer", ProtocolUtils.baseLimit));
            paramsMap.put("minFreeFlash", ProtocolUtils.getOrDefaultValue("minFreeFlash", ProtocolUtils.maxLimit));
            paramsMap.put("fpbn", ProtocolUtils.getOrDefaultValue("fpbn", 20));
            paramsMap.put("loghost", ProtocolUtils.getOrDefaultValue("vodloghost", "203.0.113.10:39000"));
            paramsMap.put("tkbt", ProtocolUtils.getOrDefaultValue("tkbt", 10000));
            paramsMap.put("plfm", RapidAgentConstant.platform);
            paramsMap.put("pmak", ProtocolUtils.engineSecretKey);
            // rsth is only set when switching between catchup and timeshift
            if (mainTokenHasChanged) {
                paramsMap.put("rsth", 1);
            }
            Map<String, Object> customInfo = null;
            if (currentUri != null) {
                customInfo = currentUri.getCustomInfo();
            }
            mergeParams(paramsMap, customInfo);

            String cmdString = "wkm=2&vodInit=" + joinParams(paramsMap, "#");
            JniApiImpl.getInstance().setParam(cmdString, null);
        }
        // vod
        else if (mode == 2) {
            // Same layout as catchup minus cuth and rsth. th is added only when non-empty, and
            // customInfo can only replace keys already in the map.
            String thKeys = ProtocolUtils.vodTracks.trackKeys;
            Map<String, Object> paramsMap = new LinkedHashMap<String, Object>();
            paramsMap.put("aid", RapidAgentConstant.aid);
            paramsMap.put("cid", String.valueOf(RapidAgentConstant.cid));
            if (!TextUtils.isEmpty(thKeys)) {
                paramsMap.put("th", thKeys);
            }
            paramsMap.put("fdir", RapidAgentConstant.pmCachePath);
            paramsMap.put("prt", 1);
            paramsMap.put("localip", DeviceHelper.getLocalIp());
            paramsMap.put("tkn", jwtToken);
            paramsMap.put("maxFlashPer", ProtocolUtils.getOrDefaultValue("maxFlashPer", 50));
            paramsMap.put("minFreeFlash", ProtocolUtils.getOrDefaultValue("minFreeFlash", 100));
            paramsMap.put("fpbn", ProtocolUtils.getOrDefaultValue("fpbn", 20));
            paramsMap.put("loghost", ProtocolUtils.getOrDefaultValue("vodloghost", "203.0.113.10:39000"));
            paramsMap.put("tkbt", ProtocolUtils.getOrDefaultValue("tkbt", 10000));
            paramsMap.put("plfm", RapidAgentConstant.platform);
            paramsMap.put("pmak", ProtocolUtils.engineSecretKey);
            Map<String, Object> customInfo = null;
            if (currentUri != null) {
                customInfo = currentUri.getCustomInfo();
            }
            mergeParams(paramsMap, customInfo);
            String cmdString = "wkm=2&vodInit=" + joinParams(paramsMap, "#");

            JniApiImpl.getInstance().setParam(cmdString, null);
        }
    }


    /**
     * The uri is stored before anything else because generatePlayToken, setParams and the playlist
     * name code all read currentUri. The start time is taken now and stored in the stats record.
     * Returns the native channel id: positive on success, and 0 or less on failure, after a
     * failure event has been sent to the listener.
     */
    public final int startStream(RapidAgentUri uri, @NonNull final DefaultPrtListener listener) throws IOException {
        currentUri = uri;
        int drmType = uri.getDrmType();
        int protocol = uri.getProtocol();
        String licenseUrl = uri.getDrmLicenseUrl();
        String vnoKey = uri.getVnoKey();
        int currentSolution;
        int currentBrand;
        int flashSize = 0;
        long trfSize = 0;
        long current = System.nanoTime();
        this.streamId = uri.getStreamId();

        // chek work mode
        if (engineCount > 0) {
            // Applies only while another engine is counted. Work mode 0 (live) admits only live
            // uris, and any other value, including -1, admits only non-live ones. These early
            // returns send a failure event but leave no stats record and do not touch channelId.
            if (workMode == 0) {
                if (!(uri instanceof RapidAgentLiveUri)) {
                    listener.onEvent(channelId, RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL, "", "current is vod work mode");
                    return -1;
                }
            } else {
                if (uri instanceof RapidAgentLiveUri) {
                    listener.onEvent(channelId, RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL, "", "current is live work mode");
                    return -1;
                }
            }
        }



        // stat
        int statType = 0;
        // 1 for catchup and vod, 0 for live
        int vodEnable;
        // For each kind, two tokens are generated: jwtToken from the user token for the mode
        // parameters, and sid from the stream token, sent as ptkn on the channel.
        if (uri instanceof RapidAgentCatchupUri) {
            RapidAgentCatchupUri catchupUri = (RapidAgentCatchupUri) uri;
            Pair<Integer, Integer> catchInfo = resolveCatchupSolution(drmType, catchupUri.isTimeShift());
            currentSolution = catchInfo.first;
            currentBrand = catchInfo.second;
            solutionType = currentSolution;
            solutionBrand = currentBrand;
            statType = 1;
            vodEnable = 1;

            String jwtToken = generatePlayToken(streamId, currentSolution, currentBrand, RapidAgentConstant.userToken);
            String sid = generatePlayToken(streamId, currentSolution, currentBrand, uri.getStreamToken());
            // set params according to play type
            if (catchupUri.isTimeShift()) {
                setParams(3, jwtToken,  true);
            } else {
                setParams(1, jwtToken,  true);
            }

            String startTimestampInSec = catchupUri.getEpgStart();
            String durationInSec = catchupUri.getEpgDuration();
            String epgId = catchupUri.getStreamId();

            String thkeys = ProtocolUtils.catchupTracks.trackKeys;
            String phkeys = ProtocolUtils.catchupTracks.defaultPrtKeys;

            Map<String, Object> customInfo = catchupUri.getCustomInfo();

            // With neither tracker keys nor default keys configured, the channel is marked failed
            // with -1 and no native call is made.
            if (TextUtils.isEmpty(thkeys) && TextUtils.isEmpty(phkeys)) {
                Log.e("PrtEngine", "startupCatchup error: there is not a valid catchup tracker or default pm");
                channelId = -1;
            } else {

                Map<String, Object> paramsMap = null;
                // Without front info, the full channel map is built locally. Start and duration
                // strings are parsed with 0 as the fallback. chan hashes the EPG values together
                // with System.nanoTime(), so every start gets a new value. putAll lets customInfo
                // add keys as well as override them.
                if (catchupUri.getFrontInfo() == null) {
                    long start = ConfigParser.toLong(startTimestampInSec, 0);
                    long duration = ConfigParser.toLong(durationInSec, 0);
                    paramsMap = new LinkedHashMap<String, Object>();
                    paramsMap.put("ptkn", sid);
                    paramsMap.put("epgId", epgId);
                    paramsMap.put("start", start);
                    paramsMap.put("duration", duration);
                    paramsMap.put("crt", 1);
                    paramsMap.put("pt", ProtocolUtils.getProtocol(currentSolution));
                    paramsMap.put("stream", epgId);
                    paramsMap.put("chan", HexDigest.sha1Hex(String.format("epgId=%s&start=%s&duration=%s&rand=%s", epgId, start, duration, System.nanoTime())));
                    paramsMap.put("chid", epgId);
                    paramsMap.put("mask", ProtocolUtils.getOrDefaultValue("mask", "0"));
                    paramsMap.put("rqxinfo", 1);
                    if (!TextUtils.isEmpty(thkeys)) {
                        paramsMap.put("th", thkeys);
                    }
                    if (!TextUtils.isEmpty(phkeys)) {
                        paramsMap.put("ph", phkeys);
                    }
                    paramsMap.put("soluty", currentSolution);
                    paramsMap.put("soluba", currentBrand);
                    paramsMap.put("eproxy", 1);
                    paramsMap.putAll(customInfo);
                } else {
                    // With front info, customInfo may only replace keys already present
                    // (mergeParams), and the front info is copied last, so it overrides every
                    // other key including ptkn and soluty.
                    paramsMap = new LinkedHashMap<String, Object>();
                    paramsMap.put("ptkn", sid);
                    paramsMap.put("cuth", thkeys);
                    paramsMap.put("crt", 1);
                    paramsMap.put("useBlockIdMap", 1);
                    paramsMap.put("soluty", currentSolution);
                    paramsMap.put("soluba", currentBrand);
                    paramsMap.put("eproxy", 1);
                    paramsMap.put("pt", ProtocolUtils.getProtocol(currentSolution));
                    mergeParams(paramsMap, customInfo);
                    paramsMap.putAll(catchupUri.getFrontInfo());
                }
                String channelParamsString = joinParams(paramsMap, JniApiImpl.seperator_and);
                channelId = JniApiImpl.getInstance().startVodChannel(channelParamsString, null);
                // Timeshift data is requested only for a started channel whose uri carries front
                // info.
                if (channelId > 0 && catchupUri.getFrontInfo() != null && catchupUri.isTimeShift()) {
                    JniApiImpl.getInstance().requestTimeShiftData(channelId, catchupUri.getTimeShiftDelay());
                }
            }
        } else if (uri instanceof RapidAgentVodUri) {
            Pair<Integer, Integer> vodInfo = resolveVodSolution(drmType, protocol);
            currentSolution = vodInfo.first;
            currentBrand = vodInfo.second;
            solutionType = currentSolution;
            solutionBrand = currentBrand;
            statType = 2;
            vodEnable = 1;

            String jwtToken = generatePlayToken(streamId, currentSolution, currentBrand, RapidAgentConstant.userToken);
            String sid = generatePlayToken(streamId, currentSolution, currentBrand, uri.getStreamToken());

            setParams(2, jwtToken,  true);

            RapidAgentVodUri vodUri = (RapidAgentVodUri) uri;
            // 50 * 1024 * 1024 = 52428800 bytes as fsize, and 512 * 1024 = 524288 as usize.
            int basicSize = 50 * 1024 * 1024;
            int uploadRate = 512 * 1024;
            String stream_id = vodUri.getStreamId();
            String thkeys = ProtocolUtils.vodTracks.trackKeys;
            String phkeys = ProtocolUtils.vodTracks.defaultPrtKeys;
            Map<String, Object> customInfo = vodUri.getCustomInfo();
            // Same rule as catchup: with no keys at all, no channel is created and channelId
            // becomes -1.
            if (TextUtils.isEmpty(thkeys) && TextUtils.isEmpty(phkeys)) {
                Log.e("PrtEngine", "startupVod error : there is not a valid vod tracker or default pm");
                channelId = -1;
            } else {

                Map<String, Object> paramsMap = null;

                if (vodUri.getFrontInfo() == null) {
                    paramsMap = new LinkedHashMap<String, Object>();
                    paramsMap.put("ptkn", sid);
                    paramsMap.put("fsize", basicSize);
                    paramsMap.put("usize", uploadRate);
                    paramsMap.put("vnoId", RapidAgentConstant.vnoId);
                    paramsMap.put("pt", ProtocolUtils.getProtocol(currentSolution));
                    paramsMap.put("stream", stream_id);
                    paramsMap.put("chan", HexDigest.sha1Hex(String.format("stream=%s&rand=%s", stream_id, System.nanoTime())));
                    paramsMap.put("chid", stream_id);
                    paramsMap.put("mask", ProtocolUtils.getOrDefaultValue("mask", "0"));
                    paramsMap.put("rqxinfo", 1);
                    if (!TextUtils.isEmpty(thkeys)) {
                        paramsMap.put("th", thkeys);
                    }
                    if (!TextUtils.isEmpty(phkeys)) {
                        paramsMap.put("ph", phkeys);
                    }

                    paramsMap.put("soluty", currentSolution);
                    paramsMap.put("soluba", currentBrand);
                    paramsMap.put("eproxy", 1);

                    paramsMap.putAll(customInfo);
                } else {
                    paramsMap = new LinkedHashMap<String, Object>();
                    paramsMap.put("ptkn", sid);
                    paramsMap.put("cuth", thkeys);
                    paramsMap.put("useBlockIdMap", 1);
                    paramsMap.put("soluty", currentSolution);
                    paramsMap.put("soluba", currentBrand);
                    paramsMap.put("eproxy", 1);
                    paramsMap.put("pt", ProtocolUtils.getProtocol(currentSolution));
                    mergeParams(paramsMap, customInfo);
                    paramsMap.putAll(vodUri.getFrontInfo());
                }
                // Added after both branches, so lsid always equals the uri's stream id even if
                // customInfo or front info carried its own lsid.
                paramsMap.put("lsid", vodUri.getStreamId());
                String channelParamsString = joinParams(paramsMap, JniApiImpl.seperator_and);
                channelId = JniApiImpl.getInstance().startVodChannel(channelParamsString, null);
            }
            // flashSize is the upload rate of 524288, not basicSize. trfSize comes from the front
            // info key "trfsize" with a fallback of 0. Both are set even when no channel was
            // created.
            flashSize = uploadRate;
            if (uri.getFrontInfo() != null) {
                trfSize = ConfigParser.toLong(uri.getFrontInfo().get("trfsize"), 0);
            }
        } else if (uri instanceof RapidAgentLiveUri) {
            RapidAgentLiveUri liveUri = (RapidAgentLiveUri) uri;
            Pair<Integer, Integer> liveInfo = resolveSolution(drmType);
            currentSolution = liveInfo.first;
            currentBrand = liveInfo.second;
            solutionType = currentSolution;
            solutionBrand = currentBrand;
            vodEnable = 0;

            String jwtToken = generatePlayToken(streamId, currentSolution, currentBrand, RapidAgentConstant.userToken);
            String sid = generatePlayToken(streamId, currentSolution, currentBrand, uri.getStreamToken());

            setParams(0, jwtToken,  true);

            String stream = liveUri.getStreamId();
            String chname = liveUri.getStreamName();
            String thKeys = ProtocolUtils.liveTracks.trackKeys;
            String phKeys = ProtocolUtils.liveTracks.defaultPrtKeys;
            String tphKeys = ProtocolUtils.liveTracks.turboPrtKeys;

            Map<String, Object> sysParamsMap = new LinkedHashMap<String, Object>();
            sysParamsMap.put("aid", RapidAgentConstant.aid);
            sysParamsMap.put("cid", String.valueOf(RapidAgentConstant.cid));
            sysParamsMap.put("prt", 1);
            sysParamsMap.put("localip", DeviceHelper.getLocalIp());
            sysParamsMap.put("tacker_group", ProtocolUtils.getOrDefaultValue("tacker_group", "s"));
            sysParamsMap.put("ssctype", ProtocolUtils.getOrDefaultValue("ssctype", 0));
            sysParamsMap.put("tkbt", ProtocolUtils.getOrDefaultValue("tkbt", 10000));
            sysParamsMap.put("rid", ProtocolUtils.getOrDefaultValue("rid", ""));
            sysParamsMap.put("loghost", ProtocolUtils.getOrDefaultValue("loghost", "203.0.113.20:40000"));
            sysParamsMap.put("rname", RapidAgentConstant.rname);
            sysParamsMap.put("appver", RapidAgentConstant.appVersion);

            Map<String, Object> channelParamsMap = new LinkedHashMap<String, Object>();
            if (TextUtils.isEmpty(thKeys) && TextUtils.isEmpty(phKeys)) {
                Log.e("PrtEngine", "startupLive error : there is not a valid live tracker or default prt");
                channelId = -1;
            } else {
                // add the saved micro block bandwidth
                if (liveUri.isAdaptiveBitrate()) {
                    // A saved bandwidth is sent as mbbw only when it is positive. Missing
                    // preferences leave it at 0, so the key is omitted.
                    long mbb = 0L;
                    SharedPreferences preferences = DeviceIds.prefs;
                    if (preferences == null) {
                        Log.w("SPUtil", "Invalid Context Warning : getMBBandwidth");
                    } else {
                        mbb = preferences.getLong("mb_bandwidth", mbb);
                    }
                    if (mbb > 0) {
                        channelParamsMap.put("mbbw", mbb);
                    }
                }
                // add fdbo from the saved ideal packet count of this level
                if (liveUri.isMicroBlock()) {
                    // fdbo is derived from the saved ideal packet count for this level, with a
                    // floor of 30 for levels 1 and 2 and 90 for level 4. Level 1 with a count of
                    // 75 gives min(75/30, 3) = 2; a count of 120 gives 4, capped to 3; a count of
                    // 20 falls to the default 1. Level 4 with 200 gives 2. Level 3 is always 3,
                    // and other levels add no fdbo.
                    int microBlockLevel = liveUri.getMicroBlockLevel();
                    int mbLastMultiple = 0;
                    SharedPreferences preferences = DeviceIds.prefs;
                    if (preferences == null) {
                        Log.w("SPUtil", "Invalid Context Warning : getMBLastMultiple");
                    } else {
                        mbLastMultiple = preferences.getInt("mb_ideal_packet_" + microBlockLevel, mbLastMultiple);
                    }
                    // currentUri is the same object as liveUri here, because startStream assigned
                    // it at entry.
                    switch (currentUri.getMicroBlockLevel()) {
                        case 1: {
                            int ideal;
                            if (mbLastMultiple > 30) {
                                ideal = Math.min(mbLastMultiple / 30, 3);
                            } else {
                                ideal = 1;
                            }
                            channelParamsMap.put("fdbo", ideal);

                            break;
                        }
                        case 2: {
                            int ideal;
                            if (mbLastMultiple > 30) {
                                ideal = Math.min(mbLastMultiple / 30, 3);
                            } else {
                                ideal = 2;
                            }
                            channelParamsMap.put("fdbo", ideal);
                            break;
                        }
                        case 3:
                            channelParamsMap.put("fdbo", 3);
                            break;
                        case 4: {
                            int ideal;
                            if (mbLastMultiple > 90) {
                                ideal = Math.min(mbLastMultiple / 90, 3);
                            } else {
                                ideal = 2;
                            }
                            channelParamsMap.put("fdbo", ideal);
                            break;
                        }
                    }
                }
                // ph and tph are put even when empty. A null value in either makes joinParams
                // throw IOException.
                Map<String, Object> tmpChannelParameters = new LinkedHashMap<>();
                tmpChannelParameters.put("ptkn", sid);
                if (!TextUtils.isEmpty(thKeys)) {
                    tmpChannelParameters.put("th", thKeys);
                }
                tmpChannelParameters.put("ph", phKeys);
                tmpChannelParameters.put("tph", tphKeys);
                tmpChannelParameters.put("stream", stream);
                tmpChannelParameters.put("chan", "/" + stream);
                tmpChannelParameters.put("chid", stream);
                tmpChannelParameters.put("port-b", 41000);
                tmpChannelParameters.put("port-r", 1000);
                tmpChannelParameters.put("mask", ProtocolUtils.getOrDefaultValue("mask", "0"));
                tmpChannelParameters.put("chname", chname);
                tmpChannelParameters.put("soluty", currentSolution);
                tmpChannelParameters.put("soluba", currentBrand);
                tmpChannelParameters.put("eproxy", 1);
                // Order matters: mbbw and fdbo go in first, these fixed keys may overwrite them,
                // and the uri's customInfo then adds or overrides any key. The abr, lld, nnsr and
                // mbgi settings below are written last and win over customInfo.
                channelParamsMap.putAll(tmpChannelParameters);
                channelParamsMap.putAll(liveUri.getCustomInfo());

                // abr=1 is sent only for adaptive bitrate; otherwise the key is absent rather than
                // 0.
                if (liveUri.isAdaptiveBitrate()) {
                    channelParamsMap.put("abr", 1);
                }
                // Micro block levels map to nnsr/mbgi pairs of 1/33, 0/1000, 0/0 and 0/3000. Other
                // levels get lld=1 only.
                if (liveUri.isMicroBlock()) {
                    channelParamsMap.put("lld", 1);
                    switch (liveUri.getMicroBlockLevel()) {
                        case 1:
                            channelParamsMap.put("nnsr", 1);
                            channelParamsMap.put("mbgi", 33);
                            break;
                        case 2:
                            channelParamsMap.put("nnsr", 0);
                            channelParamsMap.put("mbgi", 1 * 1000);
                            break;
                        case 3:
                            channelParamsMap.put("nnsr", 0);
                            channelParamsMap.put("mbgi", 0);
                            break;
                        case 4:
                            channelParamsMap.put("nnsr", 0);
                            channelParamsMap.put("mbgi", 3 * 1000);
                            break;
                    }
                }

                String sysParamsString = joinParams(sysParamsMap, JniApiImpl.seperator_and);
                String channelParamsString = joinParams(channelParamsMap, JniApiImpl.seperator_and);
                channelId = JniApiImpl.getInstance().startChannel(sysParamsString, channelParamsString, null);
            }

            // stat type for live depends on the micro block level
            if (uri.isMicroBlock()) {
                // Level 1 gives 3, 2 gives 4 and 3 gives 5; every other level, including 4, gives
                // 6. Non-micro-block live stays 0, catchup is 1 and VOD is 2.
                int microBlockLevel = uri.getMicroBlockLevel();
                if (microBlockLevel == 1) {
                    statType = 3;
                } else if (microBlockLevel == 2) {
                    statType = 4;
                } else if (microBlockLevel == 3) {
                    statType = 5;
                } else {
                    statType = 6;
                }
            } else {
                statType = 0;
            }
        } else {
            throw new IOException("unknown RapidAgentUri instance: " + uri.getClass().getCanonicalName());
        }
        // Set for failed starts too, so the listener sees -1 or whatever the native call returned.
        listener.currentChannelId = channelId;
        if (channelId > 0) {
            // HLS and FLV flags are exact opposites driven by the adaptive flag. flashSize and
            // trfSize are nonzero only for VOD.
            int flvEnable = uri.isAdaptiveBitrate() ? 1 : 0;
            int hlsEnable = !uri.isAdaptiveBitrate() ? 1 : 0;
            int blockEnable = uri.isMicroBlock() ? 1 : 0;
            int decryptType = uri.isNeedExternalDecrypt() ? 1 : 0;
            JniApiImpl.getInstance().initEngineProxyBuffer(channelId, flashSize, trfSize, solutionType, solutionBrand, licenseUrl, vnoKey, vodEnable, hlsEnable, flvEnable, blockEnable, decryptType);
            eventListener = listener;
            // register handler
            PrtListenerManager.getInstance().registerListener(channelId, new PrtListenerManager.PrtManagerCallBack() {
                @Override
                public int getRequestId() {
                    // Fixed id that release passes to unRegisterListener; the two must stay equal
                    // or the listener is never removed.
                    return 8383;
                }

                @Override
                public int getChannelId() {
                    return channelId;
                }
            }, listener);
        } else {
            listener.onEvent(channelId, RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL, "", "create channel fail");
        }

        if (channelId > 0) {
            // get readyDescription
            String filename;
            if (currentUri.isMicroBlock()) {
                filename = String.format("mls://micro.segment.live.streaming/%s.mmd?channel=%s", currentUri.getStreamId(), channelId);
            } else {
                // playlistName can throw IllegalStateException here for an unmapped solution type.
                // That happens after the channel has been started and registered but before it is
                // counted.
                int http_port = JniApiImpl.getInstance().setAndGetPort(0);
                filename = playlistName(streamId, solutionType, solutionBrand, currentUri.isAdaptiveBitrate());
                filename = String.format("http://127.0.0.1:%s/%s/%s", http_port, channelId, filename);
            }
            listener.readyDescription = filename;
            // Clearing the flag lets the listener announce the new description again.
            listener.readyNotified.set(false);
            // Counted only after the address is ready, so a start that throws before this point
            // leaves engineCount unchanged.
            engineCount++;
        }
        // push stats, keeping at most 10 records and one per channel
        ConcurrentLinkedQueue<ChannelStatsRegistry.ChannelStats> records = ChannelStatsRegistry.channels;
        // Keeps at most 10 records. The oldest is dropped from the head first, then any older
        // record for the same channel is removed, so each channel has one record. A record is
        // added even when the start failed and channelId is not positive.
        if (records.size() >= 10) {
            // remove() takes the head, which is the oldest record because records are only
            // appended at the tail.
            records.remove();
        }
        Iterator<ChannelStatsRegistry.ChannelStats> iterator = records.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().channelId == channelId) {
                iterator.remove();
            }
        }
        // The record stores the time captured at method entry, not the time the channel finished
        // starting.
        ChannelStatsRegistry.channels.add(new ChannelStatsRegistry.ChannelStats(channelId, statType, streamId, current));
        Log.i("PrtEngine", "startup new engine " + this + ", current size is " + engineCount);

        return channelId;
    }

    /**
     * create a prt channel and report to sdk, should report error if any exception occurs
     * */
    public int start(RapidAgentUri uri, @NonNull final DefaultPrtListener listener) throws IOException {
        // Only IOException is reported and wrapped. The listener receives the channelId field,
        // which may still hold a previous run's id or 0. Runtime exceptions such as
        // IllegalStateException from playlistName pass through without an event.
        try {
            return startStream(uri, listener);
        } catch (IOException e) {
            listener.onEvent(channelId, RapidAgentSDK.EVENT_CREATE_CHANNEL_FAIL, "", "create channel exception:" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * release prt engine
     * */
    public void release() {
        // A failed or never-started engine returns without touching the native side or
        // engineCount.
        if (channelId <= 0) {
            return;
        }
        // close engine
        JniApiImpl.getInstance().closeEngineProxyBuffer(channelId);
        // The proxy buffer is closed before the channel stops, then the listener is unregistered
        // with the same 8383 id used at registration. After that, pending handler messages and
        // play listeners are dropped so no callbacks reach the released listener.
        JniApiImpl.getInstance().stopChannel(channelId);
        PrtListenerManager.getInstance().unRegisterListener(channelId, 8383);
        eventListener.handler.removeCallbacksAndMessages(null);
        Log.d("DefaultJniPrtListener", "release, max handle duration:" + DefaultPrtListener.maxBlockMs + "ms");
        eventListener.playListeners.clear();
        Log.i("DefaultJniPrtListener", "removeAllPlayListener current size=" + eventListener.playListeners.size());
        // engineCount and workMode are shared. workMode is not reset here, so the next start still
        // checks against the last mode whenever another engine remains counted.
        engineCount--;
        Log.i("PrtEngine", "shutdown engine " + this + ", current size is " + engineCount);
    }

    /**
     * Overwrites only keys that paramsMap already has; keys found only in customInfo are ignored.
     * For example, {a=1,b=2} merged with {b=9,c=3} gives {a=1,b=9}. Replacing the value of an
     * existing key is not a structural change to a LinkedHashMap, so iterating and putting here
     * does not throw ConcurrentModificationException.
     */
    public static void mergeParams(@NonNull Map<String, Object> paramsMap, @Nullable Map<String, Object> customInfo) {
        // A null or empty customInfo leaves paramsMap unchanged.
        if (customInfo != null && !customInfo.isEmpty()) {
            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                if (customInfo.containsKey(entry.getKey())) {
                    paramsMap.put(entry.getKey(), customInfo.get(entry.getKey()));
                }
            }
        }
    }

    /**
     * Transforms each UTF-8 byte: bytes 65 to 74 are lowered by 17 and bytes 48 to 57 raised by
     * 17, which moves each range onto the other. It then writes the bytes in reverse order. For
     * example, "AB" has bytes 65 and 66, which become 48 and 49 and are reversed to give "10".
     * Other bytes are copied unchanged, but their positions are still reversed.
     */
    public static String decodeString(String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] rData = new byte[data.length];
        for(int ii=0; ii < rData.length; ii++) {
            if (data[ii] >= 65  && data[ii] <= 74) {
                data[ii] -= 17;
            } else if (data[ii] >= 48  && data[ii] <= 57) {
                data[ii] += 17;
            }
            rData[(rData.length - 1 - ii)] = data[ii];
        }
        return new String(rData, StandardCharsets.UTF_8);
    }

    /**
     * Writes key=value pairs in the map's iteration order, with the separator only between pairs
     * and no escaping. For example, {a=1, b=x} with "&" gives "a=1&b=x", and an empty map gives
     * "".
     */
    public static String joinParams(Map<String, Object> paramsMap, String seperator) throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            if (!first) {
                builder.append(seperator);
            }
            String k = entry.getKey();
            Object v = entry.getValue();
            // A null key or value aborts the whole join with IOException. That exception
            // propagates out of setParams and startStream, and start then reports it as a channel
            // creation failure.
            if (k == null) {
                throw new IOException("paramsMap2String error invalid key");
            }
            if (v == null) {
                throw new IOException("paramsMap2String error invalid value for " + k);
            }
            builder.append(k).append("=").append(v);
            first = false;
        }
        return builder.toString();
    }
}
