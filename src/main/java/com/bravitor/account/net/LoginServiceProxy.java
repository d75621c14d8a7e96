/*
 * Builds, signs and sends the account server's requests and delivers each answer as a Message. The
 * public methods pick a path, a type number and a caller name. JSON calls go through postJson,
 * which adds appID and signs. Query calls go through postQuery, which only parses the already
 * signed string to keep a record of the request. Both end in send, which runs post on a new thread
 * and wraps the answer in a JsonResult, and then deliver passes it to a handler. The singleton
 * keeps the last Handler and fragment it was given, and all calls share them.
 */
package com.bravitor.account.net;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravitor.account.ui.BaseFragment;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the account server. Each call POSTs on a new thread and sends the answer to a Handler
 * as what=6, obj=JsonResult, data Bundle with the current fragment as Serializable "activity".
 */
public class LoginServiceProxy {
    /**
     * Base URL, which the system property of that name can override; each call appends its path.
     */
    public static final String ACCOUNT_SERVER = System.getProperty("bravitor.account.server", "https://account.vendor.example");

    private static LoginServiceProxy instance;
    private Handler mainHandler;
    private BaseFragment curFragment;

    private LoginServiceProxy() {
    }

    /**
     * Every call replaces the shared mainHandler, so the answers of later calls go to the newest
     * handler given.
     */
    public static synchronized LoginServiceProxy getInstance(Activity activity, Handler mainHandler) {
        if (instance == null) {
            instance = new LoginServiceProxy();
        }
        instance.mainHandler = mainHandler;
        return instance;
    }

    /**
     * Read when an answer is delivered, not when the request is made, so an answer carries
     * whichever fragment is current when it arrives.
     */
    public void setCurFragment(BaseFragment fragment) {
        curFragment = fragment;
    }

    /**
     * The type numbers and caller strings come back in the JsonResult, so one handler can tell the
     * answers apart.
     */
    public void login(String json, String caller) {
        postJson("/account/login", json, 0, caller, mainHandler);
    }

    public void retrieve(String json) {
        postJson("/account/retrieve", json, 2, "retrieve", mainHandler);
    }

    public void quickRegister(String json) {
        postJson("/account/quickRegister", json, 4, "quickRegist", mainHandler);
    }

    public void bindGameUserId(String json) {
        postJson("/account/bindGameUserId", json, 6, "bindGameUserId", mainHandler);
    }

    public void deviceActive(String json) {
        postJson("/account/deviceActive", json, 7, "deviceActive", mainHandler);
    }

    public void submit(String query) {
        postQuery("/account/realName", query, 9, "submit");
    }

    public void getVerifi(String query) {
        postQuery("/account/getVerifi", query, 10, "getVerifi");
    }

    public void telRigist(String query) {
        postQuery("/account/telRegist", query, 11, "telRegist");
    }

    public void toShare() {
        postJson("/account/share", uidJson(), 12, "toShare", mainHandler);
    }

    public void getAnnouncement() {
        postJson("/account/announcement", uidJson(), 13, "getAnnouncement", mainHandler);
    }

    /**
     * These three take their own Handler instead of the shared mainHandler; the heartbeat uses
     * this to receive its answers in beatHandler.
     */
    public void getCode(String json, Handler handler) {
        postJson("/account/getCode", json, 14, "getCode", handler);
    }

    public void bindPhone(String json, Handler handler) {
        postJson("/account/bindPhone", json, 15, "bindPhone", handler);
    }

    public void heartBeat(String json, Handler handler) {
        postJson("/account/heartbeat", json, 16, "heartBeat", handler);
    }

    /** {"uid": uid of cur_account} */
    private String uidJson() {
        JSONObject js = new JSONObject();
        try {
            JSONObject cur = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
            js.put("uid", cur.optString("uid"));
        } catch (JSONException e) {
            Log.e("hz", "cur_account: " + e);
        }
        return js.toString();
    }

    /** JSON call: body data=<json with appID>&sign=getSign16("data=" + json, openKey). */
    private void postJson(final String path, String json, final int type, final String caller, final Handler handler) {
        final JSONObject request;
        final String body;
        try {
            // Input that is not a JSON object fails here. Nothing is sent, and the handler still
            // gets a JsonResult with code -1 and no request.
            request = new JSONObject(json);
            request.put("appID", AccountUtils.getAPPID());
            String data = request.toString();
            // The sign covers "data=" plus the JSON text before URL-encoding, not the encoded
            // form.
            String sign = SignUtils.getSign16("data=" + data, AccountUtils.getOpenKey());
            body = "data=" + URLEncoder.encode(data, "UTF-8") + "&sign=" + sign;
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e("hz", path + " bad request: " + e);
            deliver(handler, new JsonResult(type, caller, "", -1, null, null));
            return;
        }
        send(path, body, type, caller, request, handler);
    }

    /** Query call: the caller built and signed "k=v&...&sign=x"; it is sent as is. */
    private void postQuery(String path, String query, int type, String caller) {
        JSONObject request = new JSONObject();
        try {
            // Pairs without '=' or with an empty key are skipped. A decode or JSON error ends the
            // parse and is logged, but the query is still sent, and the request record keeps only
            // the pairs parsed so far.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("hz", path + " request: " + e);
        }
        send(path, query, type, caller, request, mainHandler);
    }

    private void send(final String path, final String body, final int type, final String caller,
                      final JSONObject request, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets post hand back the HTTP status next to the body.
                int[] status = new int[1];
                String answer = post(ACCOUNT_SERVER + path, body, status);
                JsonResult result;
                // null means there was no answer at all.
                if (answer == null) {
                    result = new JsonResult(type, caller, "", -1, null, request);
                } else {
                    int code = -1;
                    String message = null;
                    try {
                        JSONObject js = new JSONObject(answer);
                        // Success is the body's "code" field, not the HTTP status. A body that is
                        // not JSON, or has no "code", gives -1, so isSuccess is false whatever the
                        // status was.
                        code = js.optInt("code", -1);
                        // message stays null unless the key is present.
                        if (js.has("message")) {
                            message = js.optString("message");
                        }
                    } catch (JSONException e) {
                        Log.e("hz", path + " answer is not JSON, HTTP " + status[0]);
                    }
                    result = new JsonResult(type, caller, answer, code, message, request);
                }
                deliver(handler, result);
            }
        }).start();
    }

    private void deliver(Handler handler, JsonResult result) {
        // With no handler the answer is only logged and dropped.
        if (handler == null) {
            Log.e("hz", "no handler for " + result.getCaller());
            return;
        }
        Message msg = handler.obtainMessage(6, result);
        Bundle data = new Bundle();
        // curFragment is null until setCurFragment has been called.
        data.putSerializable("activity", curFragment);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * POSTs a form body (UTF-8). Returns the answer body (of an error status too) with the HTTP
     * status in status[0], or null with -1 when there is no answer.
     */
    static String post(String url, String body, int[] status) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the UTF-8 byte count, not the character count, as
            // Content-Length instead of buffering the body.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            status[0] = conn.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream. When that stream is
            // null the answer is "" rather than null, so it is still treated as an answer.
            InputStream in = status[0] < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("hz", "POST " + url + " failed: " + e);
            // A -1 status with a null return is how callers tell that nothing came back, as
            // opposed to an HTTP error.
            status[0] = -1;
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
