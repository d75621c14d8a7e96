/*
 * Turns each payment call into a parameter map, signs it and posts it to PAY_SERVER. The public
 * methods only add their own fields to the map that params returns. post builds the sign and the
 * form body, calls onStart on the caller's thread, and runs LoginServiceProxy.post on a new
 * thread. The result is posted to the handler's own looper, so onSuccess and onFailure run there.
 * With a null handler, as in onEventLogout, the call is still sent and its status is only logged.
 */
package com.bravitor.account.net;

import android.util.Log;

import com.bravitor.account.activity.YdPay;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the payment server. Each one adds appID and the current uid, signs the parameters with
 * the app key (SignUtils.getSign16(PackageUtils.mapToString(params), key)) and POSTs them on a new
 * thread; the answer goes to the HttpResponseHandler given.
 */
public class YdPayHttpUsage {
    /**
     * Base URL, which a system property can override; YdWebPayActivity also matches pay return
     * addresses against it.
     */
    public static final String PAY_SERVER = System.getProperty("bravitor.pay.server", "https://pay.vendor.example");

    public static void getChannelId(String appId, String key, HttpResponseHandler handler) {
        post("/pay/channel", params(appId), key, handler);
    }

    public static void getRegistLimit(String appId, String key, HttpResponseHandler handler) {
        post("/pay/registLimit", params(appId), key, handler);
    }

    public static void getDownloadUrl(String appId, String key, String channelId, int version, HttpResponseHandler handler) {
        Map<String, Object> map = params(appId);
        map.put("channelId", channelId);
        // version is stored as an Integer; String.valueOf turns it into text for the body.
        map.put("version", version);
        post("/pay/update", map, key, handler);
    }

    public static void initSDK(String appId, String key, HttpResponseHandler handler) {
        post("/pay/init", params(appId), key, handler);
    }

    public static void orderResultQuery(String appId, String key, String orderNo, HttpResponseHandler handler) {
        Map<String, Object> map = params(appId);
        map.put("orderNo", orderNo);
        post("/pay/query", map, key, handler);
    }

    public static void onEventCreateRole(String appId, String key, String uid, String userId, HttpResponseHandler handler) {
        Map<String, Object> map = params(appId);
        map.put("uid", uid);
        map.put("userId", userId);
        post("/pay/createRole", map, key, handler);
    }

    public static void onEventLogout() {
        // The app ID and key come from YdPay's fields, and with no handler the outcome is only
        // logged.
        post("/pay/logout", params(YdPay.APPID), YdPay.DEVELOPER_KEY, null);
    }

    public static void submitOrder(String appId, String key, String orderId, String userId, String productNo,
                                   String orderName, String price, String pcode, String userpara,
                                   HttpResponseHandler handler) {
        Map<String, Object> map = params(appId);
        map.put("orderId", orderId);
        map.put("userId", userId);
        map.put("productNo", productNo);
        map.put("orderName", orderName);
        map.put("price", price);
        map.put("pcode", pcode);
        // A null userpara becomes "", so the body carries an empty value instead of the text
        // "null".
        map.put("userpara", userpara == null ? "" : userpara);
        post("/pay/submit", map, key, handler);
    }

    public static void getAllPayWay(String appId, String productNo, int price, String key, HttpResponseHandler handler) {
        Map<String, Object> map = params(appId);
        map.put("productNo", productNo);
        map.put("price", price);
        post("/pay/ways", map, key, handler);
    }

    /** appID and the uid of cur_account ("" when nobody is logged in). */
    private static Map<String, Object> params(String appId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appID", appId);
        String uid = "";
        try {
            // With no cur_account the default "{}" gives an empty uid. A stored value that is not
            // JSON is logged and also leaves it empty, so uid is always present, even before
            // login.
            uid = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}")).optString("uid");
        } catch (JSONException e) {
            Log.e("hz", "cur_account: " + e);
        }
        map.put("uid", uid);
        return map;
    }

    private static void post(final String path, Map<String, Object> map, String key, final HttpResponseHandler handler) {
        // The sign is made from the unencoded map values, while the body below URL-encodes them.
        String sign = SignUtils.getSign16(PackageUtils.mapToString(map), key);
        StringBuilder body = new StringBuilder();
        try {
            // TreeMap sorts the keys, so the body lists them alphabetically with the sign last,
            // for example appID=A&orderNo=O&uid=U&sign=S.
            for (Map.Entry<String, Object> e : new TreeMap<String, Object>(map).entrySet()) {
                body.append(e.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8")).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
        body.append("sign=").append(sign);
        final String form = body.toString();
        if (handler != null) {
            // Runs on the calling thread, before the network thread starts.
            handler.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int[] status = new int[1];
                final String answer = LoginServiceProxy.post(PAY_SERVER + path, form, status);
                if (handler == null) {
                    Log.e("hz", path + " HTTP " + status[0]);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only HTTP 200 counts as success. Any other status, including -1 for no
                        // answer, goes to onFailure, and the body's own code is not checked here.
                        if (status[0] == 200) {
                            handler.onSuccess(answer);
                        } else {
                            handler.onFailure(status[0]);
                        }
                    }
                });
            }
        }).start();
    }
}
