/*
 * Runs the agent's startup and its periodic config refresh as a chain of messages on this thread's
 * own Looper. onLooperPrepared queues message 100. Step 100 checks permissions and fills the
 * static RapidAgentConstant fields from the constructor arguments, stored preferences and device
 * probes, then sends 101. Step 101 calls the gateway and passes the response to 102 for parsing;
 * 102 leads to 103 on success or to 110 on any failure. Step 103 reports success to the init
 * listener and starts a self-rescheduling 120 refresh loop whose period comes from
 * AgentConfig.getSri(). All steps share one Looper, so they never overlap; logcat capture is
 * started and its timed stop posted on the same thread.
 */
package com.dratatix.stream.rapid.agent;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dratatix.stream.rapid.agent.api.ApiClient;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.config.AgentException;
import com.dratatix.stream.rapid.agent.logcat.LogConfig;
import com.dratatix.stream.rapid.agent.logcat.LogcatManager;
import com.dratatix.stream.rapid.agent.logcat.LogcatWriter;
import com.dratatix.stream.rapid.agent.prt.CallStatistic;
import com.dratatix.stream.rapid.agent.prt.PrtEngine;
import com.dratatix.stream.rapid.agent.prt.ProtocolUtils;
import com.dratatix.stream.rapid.agent.util.DeviceHelper;
import com.dratatix.stream.rapid.agent.util.DeviceIds;
import com.stream.prt.utils.JniApiImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Holds the constructor arguments that step 100 copies into RapidAgentConstant, plus the listeners
 * and refresh flags the handler updates. It does nothing until start() is called.
 */
public final class RapidWorkThread extends HandlerThread {
    /**
     * Weak, so the thread does not keep the caller's Context alive. Once the reference is cleared,
     * step 100 takes its null-context paths: no permission check, a fallback work path, and no
     * package name or memory read.
     */
    public final WeakReference<Context> contextRef;
    public final int deviceType;
    public final String appName, vno, fingerPrint, secretKey, vnoToken, userToken, uid, serverUrl;
    /**
     * Set true for the length of each 120 refresh request and cleared in its finally block.
     * AtomicBoolean lets other threads read it without locking.
     */
    public final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Records the result of the last refresh. It is true after an IOException, JSONException or
     * AgentException, and false after a request whose response parsed without throwing.
     */
    public final AtomicBoolean refreshFailed = new AtomicBoolean();
    /**
     * Assigned in onLooperPrepared, so it is null until the thread's looper is ready. Every step
     * reaches the next one by sending to this handler.
     */
    public Handler workHandler;
    /**
     * Step 100 checks these in this order. The first one not granted ends init with message 110,
     * and the rest are not checked.
     */
    public static final String[] PERMISSIONS = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE"
    };
    /**
     * Called once with the init result by step 103 or 110, then cleared, so a later message cannot
     * report a second result.
     */
    public RapidAgentSDK.OnInitListener initListener;
    /**
     * Hears only of refresh failures in step 120. For I/O or JSON errors it gets -1 and the
     * message; for an AgentException it gets that exception's own code and detail.
     */
    public RapidAgentSDK.OnUpdateListener updateListener;

    /**
     * Dispatches on msg.what: 100 init, 101 gateway auth, 102 config parse, 103 success, 110
     * failure, 120 periodic refresh. Each step sends the next to owner.workHandler instead of
     * calling it, so the steps run in queue order on the looper thread.
     */
    public static class WorkHandler extends Handler {
        public final RapidWorkThread owner;

        public WorkHandler(RapidWorkThread owner) {
            // Bound to the owner's looper, so handleMessage runs on the work thread no matter
            // which thread builds the handler.
            super(owner.getLooper());
            this.owner = owner;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context;
            switch (msg.what) {
                // Step 100 gathers identity, paths and device facts into RapidAgentConstant,
                // starts the PRT engine and API client, and probes the optional player module. It
                // then sends 101.
                case 100:
                    context = owner.contextRef.get();
                    if (context != null) {
                        for (String permission : RapidWorkThread.PERMISSIONS) {
                            if (ContextCompat.checkSelfPermission(context, permission)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // A missing permission is reported as an IllegalAccessException.
                                // Step 110 then builds info such as
                                // "IllegalAccessException,android.permission.INTERNET is
                                // requested".
                                Message.obtain(owner.workHandler, 110,
                                        new IllegalAccessException(permission + " is requested"))
                                        .sendToTarget();
                                // Returning here skips the rest of init. No 101 is sent, so the
                                // gateway is never contacted.
                                return;
                            }
                        }
                    }
                    if (context == null) {
                        Log.w("SPUtil", "Invalid Context Warning : init");
                    } else if (DeviceIds.prefs == null) {
                        DeviceIds.prefs = context.getSharedPreferences("RapidAgentSDK", Context.MODE_PRIVATE);
                    }
                    // A DeviceHelper created earlier is kept, and init() runs only on a newly
                    // built instance.
                    if (DeviceHelper.instance == null) {
                        synchronized (DeviceHelper.class) {
                            if (DeviceHelper.instance == null) {
                                DeviceHelper.instance = new DeviceHelper(context);
                                DeviceHelper.instance.init();
                            }
                        }
                    }
                    // work path: app data dir, else external storage, else root
                    String workPath;
                    if (context != null) {
                        // requireNonNull makes a null data directory throw NullPointerException
                        // here instead of falling back to external storage. The result looks like
                        // "<data dir>/rapidtv/".
                        workPath = Objects.requireNonNull(ContextCompat.getDataDir(context)).getAbsolutePath()
                                + File.separator + "rapidtv" + File.separator;
                    } else {
                        boolean mounted;
                        try {
                            // Any exception from reading the storage state counts as not mounted.
                            mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                        } catch (Exception e) {
                            mounted = false;
                        }
                        if (mounted) {
                            workPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + File.separator + "rapidtv" + File.separator;
                        } else {
                            // Last resort when there is neither a Context nor mounted external
                            // storage: the root-level path "/rapidtv/" on a platform whose
                            // separator is "/".
                            workPath = File.separator + "rapidtv" + File.separator;
                        }
                    }
                    if (context == null) {
                        Log.w("RapidAgentConstant", "Invalid Context Warning : initWorkPath " + workPath);
                    }
                    RapidAgentConstant.setBasePath(workPath);
                    RapidAgentConstant.appName = owner.appName;
                    // A null fingerPrint is stored as ""; the other fields are copied as given and
                    // may be null.
                    RapidAgentConstant.tag = owner.fingerPrint == null ? "" : owner.fingerPrint;
                    RapidAgentConstant.vnoId = owner.vno;
                    RapidAgentConstant.requestToken = owner.vnoToken;
                    RapidAgentConstant.platform = owner.deviceType;
                    RapidAgentConstant.userToken = owner.userToken;
                    RapidAgentConstant.secretKey = owner.secretKey;
                    RapidAgentConstant.uid = owner.uid;
                    // The one uid argument fills both uid and vnoUid.
                    RapidAgentConstant.vnoUid = owner.uid;
                    if (context != null) {
                        RapidAgentConstant.packageName = context.getPackageName();
                    }
                    // device id, created once and kept in the preferences
                    SharedPreferences preferences = DeviceIds.prefs;
                    String deviceId;
                    // Without preferences a new id is generated and not stored, so nothing here
                    // reuses it on the next init.
                    if (preferences == null) {
                        Log.w("SPUtil", "Invalid Context Warning : getDeviceId");
                        deviceId = DeviceIds.getDeviceId();
                    } else {
                        deviceId = preferences.getString("device_id", null);
                        // An empty stored value counts as missing, as does null. The new id is
                        // written with apply(), which updates memory at once and writes to disk in
                        // the background.
                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = DeviceIds.getDeviceId();
                            SharedPreferences.Editor editor = DeviceIds.prefs.edit();
                            editor.putString("device_id", deviceId);
                            editor.apply();
                        }
                    }
                    RapidAgentConstant.deviceId = deviceId;
                    preferences = DeviceIds.prefs;
                    if (preferences == null) {
                        Log.w("SPUtil", "Invalid Context Warning : getAndroidId");
                        // With no preferences the generated value is thrown away, so aid keeps
                        // whatever it held before.
                        DeviceIds.generateRandomHex();
                    } else if (TextUtils.isEmpty(preferences.getString("android_id", null))) {
                        String androidId = DeviceIds.generateRandomHex();
                        SharedPreferences.Editor editor = DeviceIds.prefs.edit();
                        editor.putString("android_id", androidId);
                        editor.apply();
                    }
                    if (preferences != null) {
                        // Reads back the value just stored or one stored on an earlier run. The ""
                        // default applies only if the read finds nothing.
                        RapidAgentConstant.aid = preferences.getString("android_id", "");
                    }
                    // Plain string concatenation: a secretKey "k1" and a deviceId "d9" give
                    // "k1d9".
                    RapidAgentConstant.uniqueId = RapidAgentConstant.secretKey + RapidAgentConstant.deviceId;
                    // cid: device id hash in the high bits, time since 2023-01-01 in 100ms units in the low bits
                    String cidSeed = RapidAgentConstant.deviceId;
                    preferences = DeviceIds.prefs;
                    long cid;
                    // Without preferences a new cid is computed on every init and kept only in
                    // RapidAgentConstant.
                    if (preferences == null) {
                        Log.w("SPUtil", "Invalid Context Warning : getCID");
                        cid = (long) cidSeed.hashCode() << 32
                                | (int) ((System.currentTimeMillis() - 1672502400000L) / 100L);
                    } else {
                        cid = preferences.getLong("cid", 0L);
                        // 0 is the "not stored yet" marker. The cid is computed once and read back
                        // from the preferences on later inits.
                        if (cid == 0L) {
                            cid = (long) cidSeed.hashCode() << 32
                                    | (int) ((System.currentTimeMillis() - 1672502400000L) / 100L);
                            SharedPreferences.Editor editor = DeviceIds.prefs.edit();
                            editor.putLong("cid", cid);
                            editor.apply();
                        }
                    }
                    RapidAgentConstant.cid = cid;
                    // Only null values are filled, so values already set on RapidAgentConstant are
                    // kept. deviceType 1 gives "stb", 2 gives "phone", and any other value gives
                    // "unknown".
                    if (RapidAgentConstant.deviceCategory == null) {
                        RapidAgentConstant.deviceCategory = owner.deviceType == 1 ? "stb"
                                : owner.deviceType == 2 ? "phone" : "unknown";
                    }
                    // Uses the same mapping as deviceCategory but is applied separately, so one
                    // can be preset while the other is derived.
                    if (RapidAgentConstant.terminalType == null) {
                        RapidAgentConstant.terminalType = owner.deviceType == 1 ? "stb"
                                : owner.deviceType == 2 ? "phone" : "unknown";
                    }
                    // Build.BRAND and Build.MODEL are used only when no brand or model was set
                    // beforehand.
                    if (RapidAgentConstant.brand == null) {
                        RapidAgentConstant.brand = Build.BRAND;
                    }
                    if (RapidAgentConstant.deviceModel == null) {
                        RapidAgentConstant.deviceModel = Build.MODEL;
                    }
                    String cpuName = "";
                    // Scans /proc/cpuinfo for the first line whose trimmed key is "Hardware" and
                    // takes the text after the colon and its following whitespace.
                    // Try-with-resources closes the reader on every path.
                    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines made only of digits are skipped. TextUtils.isDigitsOnly also
                            // returns true for an empty string, so blank lines are skipped as
                            // well.
                            if (TextUtils.isDigitsOnly(line)) {
                                continue;
                            }
                            // The limit of 2 keeps any later colons in the value, so "Hardware\t:
                            // abc: 1" gives the key "Hardware\t" and the value "abc: 1".
                            String[] parts = line.split(":\\s+", 2);
                            if (TextUtils.equals(parts[0].trim(), "Hardware")) {
                                cpuName = parts[1];
                                break;
                            }
                        }
                    } catch (IOException e) {
                        Log.e("RapidAgentConstant", "fail to read cpu name: " + e);
                    }
                    // With no Hardware line, cpuName stays "", so a Build.HARDWARE of "xyz" gives
                    // "-xyz"; a found value "abc" gives "abc-xyz".
                    RapidAgentConstant.cpuName = cpuName + "-" + Build.HARDWARE;
                    // Called only after brand, model and cpuName have been set above.
                    RapidAgentConstant.updateDeviceInfo();
                    if (context == null) {
                        Log.w("RapidAgentConstant", "Invalid Context Warning : readMemInfo");
                    } else {
                        // Any exception from the ActivityManager call is caught and logged, so a
                        // failure here does not stop init.
                        try {
                            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                                    .getMemoryInfo(memoryInfo);
                            String.format(Locale.US, "%.2fG,%.2fG",
                                    memoryInfo.totalMem / 1024.0F / 1024.0F / 1024.0F,
                                    memoryInfo.availMem / 1024.0F / 1024.0F / 1024.0F);
                        } catch (Exception e) {
                            Log.e("RapidAgentConstant", "fail to read mem info: " + e);
                        }
                    }
                    // total size of the data partition in GB
                    StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
                    // Block count times block size gives bytes. Dividing by 1073741824 (2^30)
                    // truncates to whole GiB: 64,000,000 blocks of 4096 bytes are 262,144,000,000
                    // bytes, giving 244.
                    RapidAgentConstant.storageSize = (int) (statFs.getBlockCountLong() * statFs.getBlockSizeLong()
                            / 1073741824L);
                    PrtEngine.initEngineAsync(RapidAgentConstant.prtLogPath, RapidAgentConstant.configFileName);
                    // Hands the shared AgentStatistics singleton to CallStatistic before the
                    // player and pct modules are given the same instance.
                    CallStatistic.statistics = AgentStatistics.getInstance();
                    ApiClient.getInstance();
                    // serverUrl is a static field on ApiClient, so this value applies to the whole
                    // process.
                    ApiClient.serverUrl = owner.serverUrl;
                    // Stored below as prtVersion.
                    int digitalVersion = JniApiImpl.getInstance().getDigitalVersion();
                    // the player module is optional and loaded by reflection
                    int playerVersion = 0;
                    boolean playerLoaded = false;
                    try {
                        // Loading RapidMediaPlayer only tests that the player class is present.
                        // Its Class object is discarded, and the bridge class RapidAgentPlayerSDK
                        // is the one invoked.
                        Class<?> clazz = Class.forName("com.dratatix.stream.rapid.player.RapidMediaPlayer");
                        clazz = Class.forName("com.dratatix.stream.rapid.agent.RapidAgentPlayerSDK");
                        Method mInit = clazz.getDeclaredMethod("init", Context.class,
                                AgentStatistics.class);
                        // These are static methods, hence the null receiver. A context cleared by
                        // the WeakReference is passed on as null.
                        mInit.invoke(null, context, AgentStatistics.getInstance());
                        Method mGetVersion = clazz.getDeclaredMethod("playerVersionCode");
                        // A null return leaves playerVersion at 0 but still marks the player as
                        // loaded.
                        Integer ret = (Integer) mGetVersion.invoke(null);
                        if (ret != null) {
                            playerVersion = ret;
                        }
                        playerLoaded = true;
                    } catch (ClassNotFoundException e) {
                    } catch (NoSuchMethodException e) {
                    } catch (IllegalAccessException e) {
                    } catch (InvocationTargetException e) {
                    }
                    // Any of the four caught reflective exceptions, including an
                    // InvocationTargetException wrapping an error thrown by init, leaves
                    // playerLoaded false and playerVersion 0, and init goes on.
                    if (!playerLoaded) {
                        Log.w("RapidAgentWorkThread", "RapidMediaPlayer is not implementation");
                    }
                    // Passes the constant string through ConfigParser.toLong with a second
                    // argument of 0, then narrows the result to int.
                    RapidAgentConstant.sdkVersion = (int) ConfigParser.toLong("30005", 0);
                    RapidAgentConstant.playerVersion = playerVersion;
                    RapidAgentConstant.prtVersion = digitalVersion;
                    RapidAgentConstant.androidSdkInt = Build.VERSION.SDK_INT;
                    Log.i("RapidAgentConstant", "setVersions prt=" + RapidAgentConstant.prtVersion
                            + ", player=" + RapidAgentConstant.playerVersion
                            + ", sdk=" + RapidAgentConstant.sdkVersion);
                    Log.i("RapidAgentWorkThread", "initWork done");
                    // Once init reaches this point it always goes on to authentication; nothing
                    // here depends on the module probes.
                    owner.workHandler.sendEmptyMessage(101);
                    break;

                case 101:
                    try {
                        // requestGateway returns a String, which is passed unchanged as msg.obj of
                        // 102. Only an IOException becomes a 110 failure.
                        String response = ConfigParser.requestGateway();
                        Log.i("RapidAgentWorkThread", "authWork done");
                        Message.obtain(owner.workHandler, 102, response).sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("RapidAgentWorkThread", "authWork fail : " + e.getMessage());
                        Message.obtain(owner.workHandler, 110, e).sendToTarget();
                    }
                    break;

                case 102:
                    // Set by step 101 as msg.obj.
                    String authResponse = (String) msg.obj;
                    // If parseConfig returns false without throwing, rtn stays false and throwable
                    // stays null. Step 110 then cannot read the null object and reports "unknown".
                    boolean rtn = false;
                    Throwable throwable = null;
                    try {
                        rtn = ConfigParser.parseConfig(authResponse, false);
                        Log.i("RapidAgentWorkThread", "parseConfigWork done " + rtn);
                    } catch (JSONException | AgentException e) {
                        throwable = e;
                        Log.e("RapidAgentWorkThread", "parseConfigWork fail : " + e.getMessage());
                    }
                    // Runs whether or not parsing succeeded, before the pct probe and the
                    // success-or-failure decision.
                    AgentStatistics.initMetrics();
                    // setup pct module
                    boolean pctLoaded = false;
                    try {
                        // As with the player, PctApi is loaded only to test that it is present.
                        // PctHandler.init is the static method invoked.
                        Class<?> clazz = Class.forName("com.pct.core.api.PctApi");
                        clazz = Class.forName("com.dratatix.stream.rapid.agent.pct.PctHandler");
                        Method mInit = clazz.getDeclaredMethod("init", AgentStatistics.class);
                        mInit.invoke(null, AgentStatistics.getInstance());
                        pctLoaded = true;
                    } catch (ClassNotFoundException e) {
                    } catch (NoSuchMethodException e) {
                    } catch (IllegalAccessException e) {
                    } catch (InvocationTargetException e) {
                    }
                    // Any of the four caught reflective exceptions leaves pctLoaded false. Init
                    // still goes on according to rtn.
                    if (!pctLoaded) {
                        Log.w("RapidAgentWorkThread", "pct is not implementation");
                    }
                    ConfigParser.printAllConfig();
                    // A successful parse still fails init when ProtocolUtils.engineSecretKey is
                    // null or empty, and an IllegalStateException is passed to 110.
                    if (rtn && TextUtils.isEmpty(ProtocolUtils.engineSecretKey)) {
                        rtn = false;
                        Log.e("RapidAgentWorkThread", "parseConfigWork cant get valid EngineSecretKey");
                        throwable = new IllegalStateException("cant get valid EngineSecretKey");
                    }
                    // Only a parse that returned true and left a non-empty engine secret key leads
                    // to 103.
                    if (rtn) {
                        owner.workHandler.sendEmptyMessage(103);
                    } else {
                        Message.obtain(owner.workHandler, 110, throwable).sendToTarget();
                    }
                    break;

                case 103:
                    Log.i("RapidAgentWorkThread", "init sdk successfully");
                    // getSri() is multiplied by 1000 to get milliseconds, so a value of 300
                    // schedules the first refresh 300,000 ms (5 minutes) from now.
                    long t = AgentConfig.getSri();
                    owner.workHandler.sendEmptyMessageDelayed(120, t * 1000L);
                    // Gates the refresh work in 120 and startStream; 110 sets it back to false.
                    // Set before the listener hears of success, so it may start streams at once.
                    ConfigParser.liveEnabled = true;
                    if (owner.initListener != null) {
                        owner.initListener.onInit(true, "success");
                    }
                    owner.initListener = null;
                    // report when vod or catchup is disabled
                    if (!ConfigParser.vodEnabled || !ConfigParser.catchupEnabled) {
                        Map<String, Object> event = new LinkedHashMap<>();
                        event.put("type", AgentStatistics.makeExpType(3, 0));
                        event.put("subtype", 4);
                        // Value 2 means vod is enabled and value 1 means catchup is enabled. Since
                        // this runs only when at least one is off, desc is 0, 1 or 2; vod on and
                        // catchup off gives 2.
                        event.put("desc", (ConfigParser.vodEnabled ? 2 : 0)
                                | (ConfigParser.catchupEnabled ? 1 : 0));
                        AgentStatistics.getInstance().notifyEvent(RapidAgentCall.IGNORE_CHANNEL_ID, "rapid_agent_common", event);
                    }
                    break;

                case 120:
                    // Clears any queued refresh first, so only the one scheduled at the end of
                    // this case stays pending.
                    owner.workHandler.removeMessages(120);
                    // While liveEnabled is false, as after a 110, the request is skipped and tried
                    // again one getSri() interval later.
                    if (!ConfigParser.liveEnabled) {
                        Log.w("RapidAgentWorkThread", "it is not login now");
                        t = AgentConfig.getSri();
                        owner.workHandler.sendEmptyMessageDelayed(120, t * 1000L);
                        // The break skips the try below, so the finally block does not schedule a
                        // second refresh.
                        break;
                    }
                    Log.d("RapidAgentWorkThread", "start server refresh");
                    try {
                        owner.refreshing.set(true);
                        String refreshResponse = ConfigParser.requestUpdate();
                        // Passes true where step 102 passes false. printAllConfig runs only when
                        // parseConfig returns true, but a false return still clears refreshFailed.
                        if (ConfigParser.parseConfig(refreshResponse, true)) {
                            ConfigParser.printAllConfig();
                        }
                        Log.d("RapidAgentWorkThread", "server config is updated: " + refreshResponse);
                        owner.refreshing.set(false);
                        owner.refreshFailed.set(false);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        Log.e("RapidAgentWorkThread", "server refresh error: " + e.getMessage());
                        owner.refreshing.set(false);
                        owner.refreshFailed.set(true);
                        // The message is nested in a map whose toString becomes exp_desc, for
                        // example "{desc=timeout}".
                        Map<String, Object> exception = new LinkedHashMap<>();
                        exception.put("exp_type", AgentStatistics.makeExpType(1, 0));
                        exception.put("exp_subtype", 7);
                        Map<String, Object> detail = new LinkedHashMap<>();
                        detail.put("desc", e.getMessage());
                        exception.put("exp_desc", detail.toString());
                        AgentStatistics.getInstance().notifyEvent(RapidAgentCall.IGNORE_CHANNEL_ID, "rapid_agent_exception", exception);
                        if (owner.updateListener != null) {
                            owner.updateListener.onUpdateError(-1, e.getMessage());
                        }
                    } catch (AgentException e) {
                        // AgentException failures send no exception report. They pass the
                        // exception's own errorCode and errorDetail to the listener instead.
                        Log.e("RapidAgentWorkThread", "server refresh error: " + e.getMessage());
                        owner.refreshing.set(false);
                        owner.refreshFailed.set(true);
                        if (owner.updateListener != null) {
                            owner.updateListener.onUpdateError(e.errorCode, e.errorDetail);
                        }
                    } finally {
                        // Runs on every path out of the try, so the refresh loop keeps its period
                        // after a success and after each failure.
                        owner.refreshing.set(false);
                        t = AgentConfig.getSri();
                        owner.workHandler.sendEmptyMessageDelayed(120, t * 1000L);
                    }
                    break;

                case 110:
                    Log.e("RapidAgentWorkThread", "init sdk fail");
                    String info;
                    try {
                        // A null or non-Exception msg.obj makes this line or the next throw, and
                        // the catch turns that into info "unknown".
                        Exception exception = (Exception) msg.obj;
                        info = exception.getClass().getSimpleName() + "," + exception.getMessage();
                        exception.printStackTrace();
                    } catch (Exception e) {
                        info = "unknown";
                    }
                    if (owner.initListener != null) {
                        owner.initListener.onInit(false, info);
                    }
                    owner.initListener = null;
                    // Metrics are set up here too, because a failure in step 100 or 101 reaches
                    // this point without passing through step 102.
                    AgentStatistics.initMetrics();
                    Map<String, Object> failure = new LinkedHashMap<>();
                    // Init failures use makeExpType(1, 1) with exp_subtype 6, while refresh
                    // failures in 120 use makeExpType(1, 0) with subtype 7.
                    failure.put("exp_type", AgentStatistics.makeExpType(1, 1));
                    failure.put("exp_subtype", 6);
                    Map<String, Object> failureDetail = new LinkedHashMap<>();
                    failureDetail.put("desc", info);
                    failure.put("exp_desc", failureDetail.toString());
                    AgentStatistics.getInstance().notifyEvent(RapidAgentCall.IGNORE_CHANNEL_ID, "rapid_agent_exception", failure);
                    // Makes any later 120 run skip its request.
                    ConfigParser.liveEnabled = false;
                    break;
            }
        }
    }

    /**
     * Only stores the arguments. The caller must start() the thread, after which onLooperPrepared
     * begins init.
     */
    public RapidWorkThread(Context context, int deviceType,
                    String appName, String vno, String fingerPrint, String secretKey,
                    String vnoToken, String userToken, String uid, String serverUrl) {
        // The name identifies the thread; the looper itself is created in run().
        super("RapidWorkThread");
        contextRef = new WeakReference<>(context);
        this.deviceType = deviceType;
        this.appName = appName;
        this.vno = vno;
        this.fingerPrint = fingerPrint;
        this.secretKey = secretKey;
        this.vnoToken = vnoToken;
        this.userToken = userToken;
        this.uid = uid;
        this.serverUrl = serverUrl;
    }

    /**
     * Runs on the work thread. Starts at most one capture, and only when LogConfig allows the
     * event pair.
     */
    private void startLogcat(final int eventType, final int eventValue) {
        // Checking and starting under the manager's lock means that no other code locking on the
        // manager sees logThread while it is being replaced and started.
        LogcatManager manager = LogcatManager.getInstance();
        String logPath = RapidAgentConstant.sdkLogPath;
        boolean needStopLog;
        synchronized (manager) {
            // A disallowed event pair, or a capture already marked running, starts nothing and
            // schedules no stop.
            if (!LogConfig.shouldLogEvent(eventType, eventValue) || manager.running) {
                needStopLog = false;
            } else {
                manager.logThread = new LogcatWriter(manager, logPath, "logcat.log", eventType, eventValue);
                manager.logThread.start();
                needStopLog = true;
            }
        }
        if (needStopLog) {
            // The stop is scheduled on the work thread; a logSeconds of 30 stops capture 30,000 ms
            // after it starts.
            workHandler.postDelayed(RapidWorkThread::stopLogcat, LogConfig.logSeconds * 1000L);
        }
    }

    /**
     * Clears the running flag and then waits for the writer thread to end while still holding the
     * manager's lock. A caller on any thread blocks until the join returns, and so does a
     * startLogcat waiting for that lock.
     */
    public static void stopLogcat() {
        LogcatManager manager = LogcatManager.getInstance();
        synchronized (manager) {
            Log.i("LogcatHelper", "trigger stop logcat");
            manager.running = false;
            Thread captureThread = manager.logThread;
            // Only a live writer is joined; a null or finished thread returns at once.
            if (captureThread != null && captureThread.isAlive()) {
                try {
                    manager.logThread.join();
                } catch (InterruptedException e) {
                    // An interrupt during the join ends the wait early and is only printed.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        // Created here because the looper exists only from this point. Message 100 is then queued
        // as the first message on it.
        workHandler = new WorkHandler(this);
        workHandler.sendEmptyMessage(100);
        Log.i("RapidAgentWorkThread", "start initWork");
    }

    @Override
    public void run() {
        // super.run() prepares the looper, calls onLooperPrepared and loops, so the second log
        // line appears only after the looper quits.
        Log.i("RapidAgentWorkThread", "enter RapidAgentWorkThread");
        super.run();
        Log.i("RapidAgentWorkThread", "quit RapidAgentWorkThread");
    }

    /**
     * Posts to workHandler, so it may be called only after onLooperPrepared has run. startLogcat
     * then runs on the work thread.
     */
    public void startLogcatAsync(final int eventType, final int eventValue) {
        workHandler.post(() -> startLogcat(eventType, eventValue));
    }
}
