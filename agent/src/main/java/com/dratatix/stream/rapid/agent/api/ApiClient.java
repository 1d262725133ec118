/*
 * Builds a JSON request of device and app fields, AES-encrypts it with the shared secret key,
 * signs the ciphertext with HMAC-SHA1 under the same key, and posts it as a URL-encoded form. The
 * post goes first through the primary client of the HTTP client shared via ApiClientHolder. If
 * that yields no result, it goes through that client's PCT client when one exists. A non-empty
 * reply is parsed as JSON and its "result" field is decrypted in place before being returned. The
 * key and the tokens all come from RapidAgentConstant.
 */
package com.dratatix.stream.rapid.agent.api;

import android.text.TextUtils;
import android.util.Base64;

import com.dratatix.stream.rapid.agent.ConfigParser;
import com.dratatix.stream.rapid.agent.RapidAgentConstant;
import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for encrypted API requests.
 * Sends through the primary client and falls back to the PCT client when available.
 */
public class ApiClient {
    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * passed the first check from creating two instances, and the volatile field makes the
     * finished object visible to other threads.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Integer versions are stored as strings, so sdkVersion 30 becomes "30". A null or empty
     * checksum leaves the "checksum" key out entirely rather than sending it empty.
     */
    public static String buildJsonBody(
            String vnoId, String uid, String tag, String deviceId, String brand, String model,
            String cpuInfo, String applicationName, int sdkVersion, int playerVersion,
            int prtVersion, int systemVersion, String checksum) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("vnoId", vnoId);
        jsonObject.put("uid", uid);
        jsonObject.put("tag", tag);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("brand", brand);
        jsonObject.put("model", model);
        jsonObject.put("cpuInfo", cpuInfo);
        jsonObject.put("appName", applicationName);
        jsonObject.put("sdkVersion", String.valueOf(sdkVersion));
        jsonObject.put("playerVersion", String.valueOf(playerVersion));
        jsonObject.put("engineVersion", String.valueOf(prtVersion));
        jsonObject.put("systemVersion", String.valueOf(systemVersion));
        if (!TextUtils.isEmpty(checksum)) {
            jsonObject.put("checksum", checksum);
        }
        return jsonObject.toString();
    }

    /**
     * Returns null when neither client gives a result or the reply is empty, and otherwise returns
     * the reply with its "result" field decrypted.
     */
    public final String sendEncrypted(String url, String jsonBody) throws IOException {
        // 加密请求
        String encryptedJson = ConfigParser.encryptAes(jsonBody, RapidAgentConstant.secretKey);
        // 检查是否加密成功（避免加密失败导致空 body）
        if (!TextUtils.isEmpty(jsonBody) && TextUtils.isEmpty(encryptedJson)) {
            // Fails only when there was input but no ciphertext, so an empty jsonBody still goes
            // out with an empty "m" field.
            throw new IOException("encrypt error");
        }
        String mac = null;
        try {
            // The MAC covers the encrypted text, not the plain JSON, and is keyed with the secret
            // key's bytes in the platform default charset.
            javax.crypto.Mac hmac = javax.crypto.Mac.getInstance(HmacSHA1);
            hmac.init(new javax.crypto.spec.SecretKeySpec(RapidAgentConstant.secretKey.getBytes(), HmacSHA1));
            mac = Base64.encodeToString(hmac.doFinal(encryptedJson.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // The form has four fields: m is the ciphertext, s the Base64 signature, t the request
        // token and v the fixed "1". Each field is URL-encoded so that Base64 '+', '/' and '='
        // reach the server intact.
        String postData = String.format("m=%s&s=%s&t=%s&v=%s",
                URLEncoder.encode(encryptedJson, "UTF-8"),
                URLEncoder.encode(mac, "UTF-8"),
                URLEncoder.encode(RapidAgentConstant.requestToken, "UTF-8"),
                URLEncoder.encode("1", "UTF-8"));

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Authorization", RapidAgentConstant.userToken);

        String result = null;
        IOException primaryFailure = null;
        try {
            // An IOException here is kept rather than thrown so that the PCT fallback can still
            // run.
            result = ApiClientHolder.httpClient.postWithRetry(ApiClientHolder.httpClient.primaryClient, url, headers, postData);
        } catch (IOException primaryException) {
            result = null;
            primaryFailure = primaryException;
        }
        // Fall back to the PCT client when the primary request gave nothing
        if (result == null) {
            // With no PCT client, a primary failure is rethrown wrapped in an IOException. A
            // primary call that merely returned null flows on, and the caller gets null.
            if (ApiClientHolder.httpClient.pctClient == null) {
                if (primaryFailure != null) {
                    throw new IOException(primaryFailure);
                } else {
                    result = null;
                }
            } else {
                // Exceptions from the PCT client propagate directly, and any stored primary
                // failure is discarded.
                result = ApiClientHolder.httpClient.postWithRetry(ApiClientHolder.httpClient.pctClient, url, headers, postData);
            }
        }
        String decryptedResult = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                decryptedResult = decryptResult(result);
            } catch (Exception e) {
                // JSON and decryption errors are wrapped so that callers deal with IOException
                // alone.
                throw new IOException(e);
            }
        }
        return decryptedResult;
    }

    /**
     * Three cases leave the reply unchanged: it has no "result" key, the value is empty, or the
     * value is the text "null". Otherwise the value is decrypted, so
     * {"code":0,"result":"<cipher>"} becomes {"code":0,"result":"<plain text>"} with the plain
     * text stored as a string.
     */
    public final String decryptResult(String result) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject(result);
        if (!jsonObject.has("result")) {
            return result;
        }
        // A JSON null value reads back as the string "null", which is why the next check treats it
        // like an empty value.
        String resultString = jsonObject.getString("result");
        if (!TextUtils.isEmpty(resultString) && !TextUtils.equals(resultString, "null")) {
            byte[] decryptedBytes = JniApiImpl.getInstance().aesDecrypt(
                    RapidAgentConstant.secretKey.getBytes(), resultString.getBytes(), 1);
            String decryptedString = decryptedBytes != null ? new String(decryptedBytes) : null;
            // 检查是否解密成功（有 input 但无 output 说明解密失败）
            if (!TextUtils.isEmpty(resultString) && TextUtils.isEmpty(decryptedString)) {
                throw new IOException("decrypt error");
            }
            jsonObject.put("result", decryptedString);
            return jsonObject.toString();
        }
        return result;
    }

    public static String serverUrl;

    /**
     * The field must be volatile for the double-checked locking in getInstance to work.
     */
    public static volatile ApiClient instance;

    private static final String HmacSHA1 = "HmacSHA1";
}
