/*
 * Fetches the agent's remote configuration from a gateway and spreads it into static state owned
 * by other classes. requestGateway and requestUpdate post the same encrypted device description,
 * and the update call also carries the stored checksum. parseConfig takes the reply string, stops
 * on a non-zero code, and applies the result only when its checksum differs from the stored one.
 * It fills the live, vod and catchup track records first, then the SDK, player and engine
 * settings, using an empty object for any missing section so that earlier values stay. The
 * remaining static helpers convert loosely typed config values, read system properties, and wrap
 * logging and the native AES call.
 */
package com.dratatix.stream.rapid.agent;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.dratatix.stream.rapid.agent.api.ApiClient;
import com.dratatix.stream.rapid.agent.config.AgentConfig;
import com.dratatix.stream.rapid.agent.config.AgentException;
import com.dratatix.stream.rapid.agent.config.TrackRecord;
import com.dratatix.stream.rapid.agent.logcat.LogConfig;
import com.dratatix.stream.rapid.agent.prt.PrtEngine;
import com.dratatix.stream.rapid.agent.prt.ProtocolUtils;
import com.dratatix.stream.rapid.agent.standard.PlayerConfig;
import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析此条json消息
 */
public class ConfigParser {
    
    /**
     * Overwritten from each result whose checksum changed. The request bodies read
     * RapidAgentConstant.vnoId, not this field.
     */
    public static String vnoId;
    /**
     * Holds the checksum of the last applied result and starts as null, so the first non-null
     * checksum always counts as new. parseConfig compares against it to skip unchanged replies.
     */
    public static String checksum; // update接口验证时使用
    
    public static boolean liveEnabled = false;
    public static boolean vodEnabled = false;
    public static boolean catchupEnabled = false;
    
    /**
     * request接口请求
     */
    public static String requestGateway() throws IOException {
        ApiClient apiClient = ApiClient.getInstance();
        
        // Starts empty, so if building the body throws, the request is still sent with an empty
        // body.
        String json = "";
        try {
            // The last argument is null because the gateway request carries no checksum, unlike
            // requestUpdate.
            json = ApiClient.buildJsonBody(RapidAgentConstant.vnoId, RapidAgentConstant.uid,
                    RapidAgentConstant.tag, RapidAgentConstant.deviceId, RapidAgentConstant.brand,
                    RapidAgentConstant.deviceModel, RapidAgentConstant.cpuName, RapidAgentConstant.appName,
                    RapidAgentConstant.sdkVersion, RapidAgentConstant.playerVersion,
                    RapidAgentConstant.prtVersion, RapidAgentConstant.androidSdkInt, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An IOException from the send reaches the caller. The returned string is the reply that
        // parseConfig takes as input.
        return apiClient.sendEncrypted(ApiClient.serverUrl + "/rapid/gateway/request/v1", json);
    }
    
    /**
     * update接口请求
     */
    public static String requestUpdate() throws IOException {
        ApiClient apiClient = ApiClient.getInstance();
        
        String json = "";
        try {
            // Same body as requestGateway, except the last field carries the stored checksum,
            // which is null before any config has been applied.
            json = ApiClient.buildJsonBody(RapidAgentConstant.vnoId, RapidAgentConstant.uid,
                    RapidAgentConstant.tag, RapidAgentConstant.deviceId, RapidAgentConstant.brand,
                    RapidAgentConstant.deviceModel, RapidAgentConstant.cpuName, RapidAgentConstant.appName,
                    RapidAgentConstant.sdkVersion, RapidAgentConstant.playerVersion,
                    RapidAgentConstant.prtVersion, RapidAgentConstant.androidSdkInt, checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apiClient.sendEncrypted(ApiClient.serverUrl + "/rapid/gateway/update/v1", json);
    }
    
    /**
     * Returns true only when a result with a new checksum was applied. It returns false for an
     * update reply without a result, an empty or "null" result on update, or an unchanged
     * checksum. It throws JSONException for empty input, or for a missing or empty result on the
     * gateway path, and AgentException for a non-zero code.
     */
    public static boolean parseConfig(String jsonString, boolean isUpdate) throws JSONException, AgentException {
        if (TextUtils.isEmpty(jsonString)) {
            throw new JSONException("decrypt fail: json is null");
        }
        JSONObject jsonRoot = new JSONObject(jsonString);
        // "code" is optional, but when it is present "msg" must be present too, or getString
        // throws. Only code 0 goes on.
        if (jsonRoot.has("code")) {
            int code = jsonRoot.getInt("code");
            String msg = jsonRoot.getString("msg");
            if (code != 0) {
                throw new AgentException(code, msg, "config parse error, code : " + code + ", msg : " + msg);
            }
        }
        // An update reply with no result means nothing to apply. A gateway reply without one fails
        // at the getString below instead.
        if (isUpdate && !jsonRoot.has("result")) {
            return false;
        }
        // org.json returns a JSON null as the text "null", and a nested object as its JSON text.
        // That is why the next check compares against "null" and the object is parsed again
        // afterwards.
        String resultJson = jsonRoot.getString("result");
        if (TextUtils.isEmpty(resultJson) || TextUtils.equals(resultJson, "null")) {
            if (!isUpdate) {
                throw new JSONException("parse fail: json is null");
            } else {
                return false;
            }
        }
        JSONObject obj = new JSONObject(resultJson);
        String newChecksum = obj.getString("checksum");
        // Example: stored "a" and reply "a" returns false and touches nothing. Reply "b" stores
        // "b" before any section is applied, so an exception further down leaves "b" stored with
        // only the earlier sections applied.
        if (!TextUtils.equals(newChecksum, checksum)) {
            checksum = newChecksum;
            vnoId = obj.getString("vnoId");
            // turbos
            String liveValue = "", vodValue = "", catchupValue = "";
            // "turbos" is optional, but when it is present all three keys are required, or the
            // JSONException leaves parseConfig. Without it the values stay "", which
            // buildServerConfig turns into empty turbo keys.
            if (obj.has("turbos")) {
                String o = obj.getString("turbos");
                JSONObject turbos = new JSONObject(o);
                liveValue = turbos.getString("live");
                catchupValue = turbos.getString("catchup");
                vodValue = turbos.getString("vod");
            }
            // 1.live turbos
            try {
                // Each type has its own try, so a missing or malformed address object only logs.
                // That type's shared tracks then keep their previous contents, because copyFrom
                // runs only after the build succeeds.
                TrackRecord liveConfig = buildServerConfig(obj.getString("liveServerAddr"), liveValue);
                ProtocolUtils.liveTracks.copyFrom(liveConfig);
            } catch (JSONException e) {
                Log.e("ConfigParser", "invalid live tracker: " + e);
            }
            // 2.vod turbos
            try {
                TrackRecord vodConfig = buildServerConfig(obj.getString("vodServerAddr"), vodValue);
                ProtocolUtils.vodTracks.copyFrom(vodConfig);
            } catch (JSONException e) {
                Log.e("ConfigParser", "invalid vod tracker: " + e);
            }
            // 3.catchup turbos
            try {
                TrackRecord catchupConfig = buildServerConfig(obj.getString("catchupServerAddr"), catchupValue);
                ProtocolUtils.catchupTracks.copyFrom(catchupConfig);
            } catch (JSONException e) {
                Log.e("ConfigParser", "invalid catchup tracker: " + e);
            }
            // An absent section is applied as "{}", which merges nothing, so earlier values stay.
            // A present but malformed section throws out of parseConfig.
            if (obj.has("sdkCfg")) {
                applySdkConfig(obj.getString("sdkCfg"));
            } else {
                Log.e("ConfigParser", "using device local sdkCfg");
                applySdkConfig(""); // use local default
            }
            if (obj.has("playerCfg")) {
                applyPlayerConfig(obj.getString("playerCfg"));
            } else {
                Log.e("ConfigParser", "using device local playerCfg");
                applyPlayerConfig(""); // use local default
            }
            if (obj.has("engineCfg")) {
                applyEngineConfig(obj.getString("engineCfg"));
            } else {
                Log.e("ConfigParser", "using device local engineCfg");
                applyEngineConfig("");
            }
            return true;
        }
        return false;
    }
    
    /**
     * Builds a new record from an object whose "defaultPrt" and "tracker" entries are JSON array
     * texts of serverAddr/serverId pairs, plus the turbo array text. The three lists are parsed
     * independently. Only a serverAddrJson that is not an object makes the method throw.
     */
    public static TrackRecord buildServerConfig(String serverAddrJson, String turboPrt) throws JSONException {
        TrackRecord trackRecord = new TrackRecord();
        JSONObject obj = new JSONObject(serverAddrJson);
        String defaultPrt = "";
        try {
            defaultPrt = obj.getString("defaultPrt");
            Map<String, String> defaultPrtMap = parseServerMap(defaultPrt);
            trackRecord.defaultPrt.clear();
            trackRecord.defaultPrt.putAll(defaultPrtMap);
            trackRecord.defaultPrtKeys = TrackRecord.joinKeys(defaultPrtMap);
        } catch (JSONException ignore) {
            trackRecord.defaultPrtKeys = defaultPrt;
        }
        
        String tracker = "";
        try {
            tracker = obj.getString("tracker");
            Map<String, String> trackerMap = parseServerMap(tracker);
            trackRecord.track.clear();
            trackRecord.track.putAll(trackerMap);
            trackRecord.trackKeys = TrackRecord.joinKeys(trackerMap);
        } catch (JSONException ignore) {
            trackRecord.trackKeys = tracker;
        }
        
        try {
            Map<String, String> turboMap = parseServerMap(turboPrt);
            trackRecord.turboPrt.clear();
            trackRecord.turboPrt.putAll(turboMap);
            trackRecord.turboPrtKeys = TrackRecord.joinKeys(turboMap);
        } catch (JSONException ignore) {
            // An empty turbo string, as passed when "turbos" was absent, fails to parse and lands
            // here with empty keys.
            trackRecord.turboPrtKeys = "";
        }
        
        return trackRecord;
    }
    
    /**
     * Maps each serverAddr to its serverId. A repeated serverAddr keeps the last id, and an empty
     * array gives an empty map. ArrayMap iterates in key-hash order, not array order.
     */
    public static Map<String, String> parseServerMap(String serverAddrJsonStr) throws JSONException {
        JSONArray jsonArray = new JSONArray(serverAddrJsonStr);
        Map<String, String> serverMap = new ArrayMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String serverAddr = jsonObject.getString("serverAddr");
            String serverID = jsonObject.getString("serverId");
            serverMap.put(serverAddr, serverID);
        }
        return serverMap;
    }
    
    public static void applySdkConfig(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            json = "{}";
        }
        JSONObject jsonObject = new JSONObject(json);
        Map<String, Object> jsonMap = jsonToMap(jsonObject);
        // Merges top-level values into the shared AgentConfig map, so keys absent from this reply
        // keep their old values.
        AgentConfig.configValues.putAll(jsonMap);
    
        Object log = jsonMap.get("log");
        // jsonToMap passes nested objects through unchanged, which is why "log" arrives here as a
        // JSONObject.
        if (log instanceof JSONObject) {
            JSONObject logJson = (JSONObject) log;
            boolean oldEnable = LogConfig.enabled;
            if (logJson != null) {
                // The fields are read in order, and any missing one throws partway. Fields already
                // assigned stay set, and initialized becomes false.
                try {
                    LogConfig.enabled = logJson.getBoolean("enable");
                    LogConfig.startTime = logJson.getLong("start");
                    LogConfig.endTime = logJson.getLong("end");
                    LogConfig.maxTimesDaily = logJson.getInt("daily");
                    LogConfig.maxSize = logJson.getInt("size");
                    LogConfig.parseTriggerEvents(logJson.getString("events"));
                    LogConfig.logServer = logJson.getString("server");
                    LogConfig.logSeconds = logJson.getInt("seconds");
                    LogConfig.initialized = LogConfig.isLogConfigValid();
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogConfig.initialized = false;
                }
            }
        }
    }
    
    /**
     * Keeps only the object-valued top-level keys and converts each one through jsonToMap. For
     * example, {"ijk_format":{"probesize":1024}} merges probesize as Long 1024 into formatConfig.
     * Names other than the five below are ignored.
     */
    public static void applyPlayerConfig(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            json = "{}";
        }
        JSONObject jsonObject = new JSONObject(json);
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.put(key, jsonToMap((JSONObject) value));
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            if (TextUtils.equals(entry.getKey(), "ijk_common")) {
                PlayerConfig.commonConfig.putAll(entry.getValue());
            } else if (TextUtils.equals(entry.getKey(), "ijk_format")) {
                PlayerConfig.formatConfig.putAll(entry.getValue());
            } else if (TextUtils.equals(entry.getKey(), "ijk_codec")) {
                PlayerConfig.codecConfig.putAll(entry.getValue());
            } else if (TextUtils.equals(entry.getKey(), "ijk_sws")) {
                PlayerConfig.swsConfig.putAll(entry.getValue());
            } else if (TextUtils.equals(entry.getKey(), "ijk_player")) {
                PlayerConfig.ijkConfig.putAll(entry.getValue());
            }
        }
    }
    
    public static void applyEngineConfig(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            json = "{}";
        }
        JSONObject jsonObject = new JSONObject(json);
        Map<String, Object> jsonMap = jsonToMap(jsonObject);
        Map<String, Object> configValues = ProtocolUtils.extras;
        // Merges straight into ProtocolUtils.extras, since configValues is that same map, not a
        // copy.
        configValues.putAll(jsonMap);
        
        // The key is removed so it is not left in ProtocolUtils.extras. Without one, the earlier
        // token key and engine secret key stay as they were.
        Object tokenSecretKey = configValues.remove("secret_key");
        if (tokenSecretKey instanceof String) {
            Log.i("PrtConfig", "found a token secret key");
            String secretKey = (String) tokenSecretKey;
            ProtocolUtils.engineSecretKey = secretKey;
            // ProtocolUtils keeps the key text as received, while the token generator gets the
            // form decoded by PrtEngine.decodeString.
            PrtEngine.tokenGenerator.tokenSecretKey = PrtEngine.decodeString(secretKey);
        } else {
            Log.e("PrtConfig", "cant find a token secret key");
        }
    }
    
    /**
     * Normalizes values: strings and longs are kept, Integers are widened to Long, and nested
     * objects are kept as JSONObject. Arrays are dropped except flashCfg. Anything else, such as
     * booleans, doubles or JSON null, is logged and dropped.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            
            if (value instanceof String || value instanceof Long) {
                map.put(key, value);
            } else if (value instanceof Integer) {
                map.put(key, ((Integer) value).longValue());
            } else if (value instanceof JSONArray) {
                // The flashCfg array itself is not stored. Only the two derived values are, and
                // they go in as Integer, not Long.
                if (TextUtils.equals(key, "flashCfg")) {
                    JSONArray flashCfg = (JSONArray) value;
                    // Example: at a device height of 720 with tiers h=480, 720 and 1080, the first
                    // h above 720 is 1080, so that tier's mfp and mff are used. At a height of
                    // 2000 no tier is higher, so the last one is used. An empty array keeps 50 and
                    // 100.
                    int flashHeight = RapidAgentConstant.flashHeight;
                    int maxFlashPer = 50;
                    int minFreeFlash = 100;
                    // first tier above the device height, otherwise the last tier
                    for (int i = 0; i < flashCfg.length(); i++) {
                        JSONObject object = flashCfg.getJSONObject(i);
                        // The comparison is strict, so a tier whose h equals the device height is
                        // skipped.
                        if (object.getInt("h") > flashHeight || i == flashCfg.length() - 1) {
                            maxFlashPer = object.getInt("mfp"); // 最大控制率
                            minFreeFlash = object.getInt("mff"); // 最小可用内存
                            break;
                        }
                    }
                    map.put("maxFlashPer", maxFlashPer);
                    map.put("minFreeFlash", minFreeFlash);
                }
            } else if (value instanceof JSONObject) {
                map.put(key, value);
            } else {
                Log.e("ConfigParser", "unsupported content = " + value);
            }
        }
        return map;
    }
    
    /**
     * Writes the player maps and the three track records through their string forms.
     */
    public static void printAllConfig() {
        Log.i("ConfigParser", "=============start print all config=============");
        Log.d("PlayConfig", "player common config : " + PlayerConfig.commonConfig);
        Log.d("PlayConfig", "player format config : " + PlayerConfig.formatConfig);
        Log.d("PlayConfig", "player codec config : " + PlayerConfig.codecConfig);
        Log.d("PlayConfig", "player sws config : " + PlayerConfig.swsConfig);
        Log.d("PlayConfig", "player ijk config : " + PlayerConfig.ijkConfig);
        Log.i("PrtConfig", "engine config : \n" +
                "liveServerUrl=" + ProtocolUtils.liveTracks + ",\n" +
                "vodServerUrl=" + ProtocolUtils.vodTracks + ",\n" +
                "catchupServerUrl=" + ProtocolUtils.catchupTracks);
        Log.i("ConfigParser", "=============end print all config=============");
    }
    
    public static String encryptAes(String text, String key) {
        // The text bytes use the platform default charset. Null comes back when the native call
        // returns null.
        byte[] data = text.getBytes();
        // The key bytes also use the default charset, and the encrypted bytes are turned back into
        // text with it.
        byte[] bytes = JniApiImpl.getInstance().aesEncrypt(key.getBytes(), data, 1, 1);
        return bytes != null ? new String(bytes) : null;
    }
    
    /**
     * Widens the integral boxed types and parses strings. For example, "42" gives 42, while "4.2",
     * a Double, null or any other type gives defVal.
     */
    public static long toLong(Object value, int defVal) {
        try {
            if (value instanceof Long) {
                return (long) value;
            } else if (value instanceof Integer) {
                return (int) value;
            } else if (value instanceof Short) {
                return (short) value;
            } else if (value instanceof Byte) {
                return (byte) value;
            } else if (value instanceof String) {
                return Long.parseLong((String) value);
            } else {
                return defVal;
            }
        } catch (Exception e) {
            return defVal;
        }
    }
    
    /**
     * Only a Float or a String converts. A Long, Integer or Double gives defVal, and so does an
     * unparsable string.
     */
    public static float toFloat(Object value, float defVal) {
        try {
            if (value instanceof Float) {
                return (float) value;
            } else if (value instanceof String) {
                return Float.parseFloat((String) value);
            } else {
                return defVal;
            }
        } catch (Exception e) {
            return defVal;
        }
    }
    
    public static String[] toStringArray(Object content) {
        try {
            String s = (String) content;
            String[] array = s.split(",");
            for (int i = 0; i < array.length; i++) {
                if (!array[i].startsWith("http")) {
                    array[i] = "http://" + array[i];
                }
            }
            return array;
        } catch (Exception e) {
            return new String[0];
        }
    }
    
    /**
     * Calls the hidden static SystemProperties.get through reflection. Passing the class as the
     * receiver is harmless because the receiver is ignored for static methods. Any failure is
     * logged, and defaultValue is returned.
     */
    public static String getSystemProperty(String property, String defaultValue) {
        String value = defaultValue;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class, String.class);
            final Object invoke = get.invoke(c, property, defaultValue);
            if (invoke instanceof String) {
                value = (String) invoke;
            }
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | SecurityException | ClassNotFoundException e) {
            Log.e("CommonUtils", "invoke error:" + e.getMessage());
        } catch (Exception e) {
            Log.e("CommonUtils", "unknown Exception in invoke:" + e.getMessage());
        }
        return value;
    }
    
    public static int logWarn(String tag, String msg) {
        // Returns whatever Log.w returns, unchanged.
        return Log.w(tag, msg);
    }
    
}
