/*
 * Runs a payment and self-update SDK through one shared instance. initChannel stores the app ID
 * and key and asks the server for a channel ID. Its callback saves a channel, from the server or a
 * local fallback, and then calls initSDK. initSDK fires the register-limit and update-check
 * requests, sends device activation until activation has succeeded, sets isInitSucc and replays
 * pending order queries kept in preferences. pay opens YdCheckoutActivity only after checkSdkInit
 * and the argument checks pass, so initChannel must run first. The update-check response drives
 * showDownlownDialog, whose dialog and downloadListener share myDialog, mDownloadUrl and mUri to
 * download, retry and install the package.
 */
package com.bravitor.account.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravitor.account.YDAccount;
import com.bravitor.account.listener.DownloadListener;
import com.bravitor.account.listener.OnYdPayListener;
import com.bravitor.account.net.DownloadTask;
import com.bravitor.account.net.HttpResponseHandler;
import com.bravitor.account.net.YdPayHttpUsage;
import com.bravitor.account.ui.BoxDialog;
import com.bravitor.account.ui.DownloadDialog;
import com.bravitor.account.util.DeviceUtils;
import com.bravitor.account.util.MutilChannelPackageUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.UserInfoUtils;
import com.bravitor.account.util.YDLogger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class YdPay {
    /**
     * Set true by initSDK once its requests are issued without throwing, and by the activation
     * callback whatever status it parses; checkSdkInit requires it before pay goes ahead.
     */
    public static boolean isInitSucc = false;//是否支付SDK初始化成功
    public static final String PAY_RESULT_ACTION = "com.bravitor.account.activity.YdCheckoutActivity.action";//支付回调
    private static final String REYUN_APPID = "REYUN_APPID";
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static YdPay payObj = null;
    private OnYdPayListener payListener;
    /**
     * Time of the last accepted pay call; a pay call within 200 ms of it is dropped.
     */
    private long lastClickTime = 0;
    /**
     * APPID and DEVELOPER_KEY are set by initChannel and passed with every server request made
     * here; while either is empty, checkSdkInit fails.
     */
    public static String APPID = "";//平台后台分配的ID
    public static String DEVELOPER_KEY = "";//授权KEY
    /**
     * Handles the one-time device activation response. It marks the device active in preferences
     * before parsing, so initSDK stops sending activation even if the body is malformed.
     */
    private HttpResponseHandler initSDKListener = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            Log.e("hz", "response:" + response);
            PreferenceUtils.setPrefBoolean("is_device_active", true);
            try {
                JSONObject jsonObj = new JSONObject(response);
                int statusCode = jsonObj.getInt("statusCode");
                if (statusCode == 200) {
                    isInitSucc = true;
                } else {
                    isInitSucc = true;//即使激活失败也是本地初始化成功
                    String failureMsg = jsonObj.getString("statusInfo");
                }
            } catch (Exception e) {
                Log.e("hz", "Bravitor Pay initSDK failure, caused by " + e.getMessage());
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("hz", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
        }
    };

    /**
     * Stores content.oneRegisterSwitch under "limit_register" from a 200 response; other statuses
     * and parse errors leave the stored value unchanged.
     */
    private HttpResponseHandler registLimitSDKListener = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            Log.e("hz", "limitRegister: " + response);
            try {
                JSONObject jsonObj = new JSONObject(response);
                int statusCode = jsonObj.getInt("statusCode");
                if (statusCode == 200) {
                    JSONObject params = jsonObj.getJSONObject("content");
                    int oneRegisterSwitch = params.getInt("oneRegisterSwitch");
                    PreferenceUtils.setPrefInt("limit_register", oneRegisterSwitch);
                }
            } catch (Exception e) {
                Log.e("hz", "limitRegister failure, caused by " + e.getMessage());
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("hz", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
        }
    };
    /**
     * URL of the update shown most recently, kept so the retry button after a failed download
     * restarts the same download.
     */
    public String mDownloadUrl;
    /**
     * Update-check callback. A 200 response with updateSwitch 1 always shows the dialog; any other
     * switch value shows it only if it has not already been shown today.
     */
    private HttpResponseHandler downloadSDKListener = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            Log.e("hz", "downloadSDKListener: " + response);
            try {
                JSONObject jsonObj = new JSONObject(response);
                int statusCode = jsonObj.getInt("statusCode");
                if (statusCode == 200) {
                    JSONObject params = jsonObj.getJSONObject("content");
                    String downloadUrl = params.getString("updateUrl");//URL地址
                    int versionCodeNew = params.getInt("version");
                    int isMustUpdate = params.getInt("updateSwitch");//1:强制更新
                    String updateContent = params.getString("versionDesc");//弹窗描述信息

                    if (isMustUpdate == 1) {
                        showDownlownDialog(updateContent, downloadUrl, isMustUpdate);
                    } else {
                        // compareDate is true only when the date stored by setActiveTime equals
                        // today, so an optional update prompts at most once per calendar day.
                        if (!compareDate()) {
                            showDownlownDialog(updateContent, downloadUrl, isMustUpdate);
                        }
                    }
                } else {
                    // A non-200 status is taken as no update available, so packages left in the
                    // download directory are removed.
                    deleteApk();
                }
            } catch (Exception e) {
                Log.e("hz", "downloadSDKListener failure, caused by " + e.getMessage());
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("hz", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
        }
    };

    /**
     * Removes each file whose name contains ".apk" from the app's external "download" directory;
     * other files are kept.
     */
    private void deleteApk() {
        //删除下载目录中的apk包
        File file = YDAccount.ydActivity.getExternalFilesDir(DOWNLOAD_DIR);
        File[] files = file.listFiles();
        for (File file1 : files) {
            String name = file1.getName();
            if (name.contains(".apk")) {
                Log.e("hz", "contains .apk" + name);
                file1.delete();
            }
        }
    }

    /**
     * Channel lookup callback, the first step of initialisation. The success path, the non-200
     * path and the catch all end in initSDK, and onFailure stores the local channel before calling
     * it, so initialisation goes on without a server channel.
     */
    private HttpResponseHandler channelListener = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            Log.e("hz", "response:" + response);
            try {
                JSONObject jsonObj = new JSONObject(response);
                int statusCode = jsonObj.getInt("statusCode");
                if (statusCode == 200) {
                    JSONObject params = jsonObj.getJSONObject("content");
                    String channelId = params.getString("channelId");
                    if (!TextUtils.isEmpty(channelId)) {
                        Log.e("hz", "channelId:" + channelId);
                        PreferenceUtils.setPrefString("channelId", channelId);
                    } else {//渠道号为空时使用本地内置渠道号
                        setLocalChannelId();
                    }
                } else {
                    setLocalChannelId();
                }
                // Reached only after a channel ID has been saved under "channelId".
                initSDK();
            } catch (Exception e) {
                initSDK();
                Log.e("hz", "Bravitor Pay initSDK failure, caused by " + e.getMessage());
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("hz", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
            setLocalChannelId();
            initSDK();
        }
    };

    public static YdPay getInstance() {
        if (payObj == null) {
            payObj = new YdPay();
        }
        return payObj;
    }

    private final static String DOWNLOAD_DIR = "download";//私有下载目录
    /**
     * 初始化SDK
     */
    public void initSDK() {
        // Normally reached from channelListener after initChannel, since it uses APPID,
        // DEVELOPER_KEY and the activity held in YDAccount.ydActivity.
        Log.e("hz", "reYunAppKey channeId: " + getChannelInfo());
        YDLogger.traceLogging();
        try {
            // The register-limit and update-check requests are sent on every initialisation; their
            // results arrive later in registLimitSDKListener and downloadSDKListener.
            YdPayHttpUsage.getRegistLimit(APPID, DEVELOPER_KEY, registLimitSDKListener);
            String channelId = PackageUtils.getLocalChannelId(YDAccount.ydActivity);
            int version = PackageUtils.getVersionCode(YDAccount.ydActivity);
            YdPayHttpUsage.getDownloadUrl(APPID, DEVELOPER_KEY, channelId, version, downloadSDKListener);
            // Activation and the account restore below keep running on each initialisation until a
            // success response comes back, because initSDKListener sets "is_device_active" on any
            // success.
            if (!PreferenceUtils.getPrefBoolean("is_device_active", false)) {
                YdPayHttpUsage.initSDK(APPID, DEVELOPER_KEY, initSDKListener);

                String account = PreferenceUtils.getPrefString("account_password", "");
                // With no saved "account_password", it is filled from the "y_uid" text file; an
                // empty file value leaves it unset.
                if (TextUtils.isEmpty(account)) {//首次安装从文件中找出账号密码
                    String uid = UserInfoUtils.readTxtFile(YDAccount.ydActivity, "y_uid");
                    if (!TextUtils.isEmpty(uid)) {
                        PreferenceUtils.setPrefString("account_password", uid);
                        Log.e("hz", "account:" + account);
                    }
                }
            }
            // Set as soon as the requests are issued without an exception, before any response
            // arrives; no response handler here clears it later.
            isInitSucc = true;
        } catch (Exception e) {
            isInitSucc = false;
            Log.e("hz", "isInitSucc = false");
            e.printStackTrace();
        }
        // On API 28 and above, reflection marks the hidden-API warning as already shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeAndroidPDialog();
        }
        // Runs after the try, so pending orders are queried even if the requests above threw.
        queryPayResult();
    }

    /**
     * 解除Android 9.0弹框限制
     */
    private void closeAndroidPDialog() {
        // Looks up a hidden PackageParser constructor and makes it accessible; any failure is
        // printed and ignored.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Sets mHiddenApiWarningShown to true on the current ActivityThread, the flag the
            // platform checks before showing its hidden-API warning dialog; failures are printed
            // and ignored.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point of initialisation. A null context or an empty ID or key only logs and leaves
     * APPID and DEVELOPER_KEY unchanged; otherwise it stores them, prepares preferences and the
     * user agent, and requests the channel, whose callback continues with initSDK.
     */
    public void initChannel(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || context == null) {
            Log.e("hz", "支付SDK初始化失败，请检测传入参数是否为空");
            return;
        }
        APPID = appId;
        DEVELOPER_KEY = appKey;
        // Preferences must be ready before channelListener and initSDK read or write their keys.
        PreferenceUtils.initPreferenceUtils(context);
        DeviceUtils.saveUa(context);
        try {
            YdPayHttpUsage.getChannelId(appId, appKey, channelListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 未从网络获取到渠道号时，使用本地内置渠道号
     */
    private void setLocalChannelId() {
        // Uses the channel from the app's meta-data, or "yd" when that is empty, and stores it
        // under "channelId".
        String channelId = MutilChannelPackageUtils.getChannelFromMeta(YDAccount.ydActivity);
        if (channelId.isEmpty()) {
            channelId = "yd";
        }
        PreferenceUtils.setPrefString("channelId", channelId);
    }

    /**记录当前有效日期*/

    private void setActiveTime(){
        // Stores today as separate year, month and day prefs; showDownlownDialog calls it so
        // compareDate can suppress a second optional prompt on the same day.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so +1 gives 1 to 12; compareDate applies the same shift,
        // so both sides match.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDate = calendar.get(Calendar.DATE);
        PreferenceUtils.setPrefInt("year",currentYear);
        PreferenceUtils.setPrefInt("month",currentMonth);
        PreferenceUtils.setPrefInt("day",currentDate);
    }

    /**比较当前日期与弹框设置的有效日期*/
    public boolean compareDate(){
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDate = calendar.get(Calendar.DATE);
        int year = PreferenceUtils.getPrefInt("year", 0);
        int month = PreferenceUtils.getPrefInt("month", 0);
        int day = PreferenceUtils.getPrefInt("day", 0);
        // Zero means never stored, since each read defaults to 0. If any field differs, for
        // example the same year and month but the next day, the result is false.
        if (year!=0&&month!=0&&day!=0){
            if (year==currentYear&&month == currentMonth&&day ==currentDate){
                return true;
            }else {
                return false;
            }
        }
        return false;
    }

    /**
     * 查询订单状态
     */
    public void queryPayResult() {
        // Pending orders are kept as a JSON object under "pay_order" whose keys are order numbers;
        // the default "{}" yields no keys and no queries.
        String strOrder = PreferenceUtils.getPrefString("pay_order", "{}");
        try {
            if (!TextUtils.isEmpty(strOrder)) {
                JSONObject json = new JSONObject(strOrder);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each key is removed from the stored object before its query is sent, so a
                    // query that fails is not repeated on a later call.
                    PreferenceUtils.removeJsonKey("pay_order", key);
                    YdPayHttpUsage.orderResultQuery(APPID, DEVELOPER_KEY, key, glWXHandler);
                }
            }
        } catch (Exception e) {
            Log.e("hz", "queryPayResult error:" + e);
        }
    }

    /**
     * 查询订单结果的回调
     */
    final HttpResponseHandler glWXHandler = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        // Handles an order query. Only the first entry of "orders" in a 200 response goes to
        // dealWithPayResult; an empty array, another status or a parse error is only logged.
        @Override
        public void onSuccess(String response) {
            Log.e("hz", "glWXHandler response : " + response);
            try {
                JSONObject jsonObj = new JSONObject(response);
                int statusCode = jsonObj.getInt("statusCode");
                if (statusCode == 200) {
                    JSONArray orders = jsonObj.getJSONArray("orders");
                    if (orders.length() > 0) {
                        JSONObject order = orders.getJSONObject(0);
                        dealWithPayResult(order);
                    }
                } else {
                    Log.e("hz", "GL WX Query Pay Result Failure!");
                }
            } catch (Exception e) {
                Log.e("hz", "GL WX Query Pay Result Failure!");
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("hz", "glWXHandler onFailure errorCode:" + errorCode);
        }
    };

    /**
     * Acts only when status and needCallBall are both 1; optInt reads missing fields as 0, so such
     * an order counts as not paid.
     */
    public void dealWithPayResult(JSONObject result) {
        int status = result.optInt("status");//1=已支付，其他则为失败
        String outTradeNo = result.optString("outTradeNo");//订单号
        int amount = result.optInt("amount");//总金额
        int needCallBall = result.optInt("needCallBall");
        if (status == 1 && needCallBall == 1) {
            // amount is in hundredths, so 1999 becomes about 19.99, which is only logged.
            float realPrice = (float) (amount * 0.01);
            Log.e("hz", "Tracking.setPayment price = " + realPrice);
        }
    }

    /**
     * Forwards the code and message to the listener last stored by pay; nothing happens if pay
     * never received a listener.
     */
    public void onPayResult(int code, String msg) {
        if (payListener != null) {
            payListener.onPayResult(code, msg);
        }
    }

    /**
     * 发起支付
     */
    public void pay(Context context, String orderId, String orderName,
                    String userId, String productNo, int price, String userpara,
                    String ext, OnYdPayListener listener) {
        // The checks run in order: init state, then arguments, then a 200 ms debounce. Each
        // failure returns after at most a log line, and the listener is not called.
        if (!checkSdkInit()) {
            Log.e("hz", "YdPay.pay接口调用失败，请首先调用初始化.");
            return;
        }
        if (!checkExtra(orderId, orderName, userId, productNo, price)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数.");
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // For example, calls at 1000 and 1150 ms start one checkout, and a call at 1201 ms starts
        // another; only accepted calls move lastClickTime.
        if (currentTimeMillis - lastClickTime <= 200) {
            return;
        }
        lastClickTime = currentTimeMillis;
        // A null listener keeps the earlier one, so results still go to a previous caller's
        // listener.
        if (listener != null) {
            payListener = listener;
        }
        // Order details go to YdCheckoutActivity as Intent extras; userpara is added only when it
        // is non-empty.
        Intent intent = new Intent(context, YdCheckoutActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("orderId", orderId);
        intent.putExtra("orderName", orderName);
        intent.putExtra("productNo", productNo);
        intent.putExtra("price", price);
        if (!TextUtils.isEmpty(userpara)) {
            intent.putExtra("userpara", userpara);
        }
        context.startActivity(intent);
    }

    /**
     * 检测初始化
     */
    public static boolean checkSdkInit() {
        // Checks APPID, DEVELOPER_KEY and isInitSucc in that order and logs the first that fails.
        if (TextUtils.isEmpty(APPID)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检查APPID.");
            return false;
        }
        if (TextUtils.isEmpty(DEVELOPER_KEY)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检查OPENKEY.");
            return false;
        }
        if (!isInitSucc) {
            Log.e("hz", "YdPay.pay接口调用失败，请检查包签名的MD5值是否在后台配置.");
            return false;
        }
        return true;
    }

    /**
     * 检测支付接口参数合法性（参数非空）
     */
    private static boolean checkExtra(String orderId, String orderName,
                                      String userId, String productNo, int price) {
        // All four strings must be non-empty and price must be positive; the first failing
        // argument is logged.
        if (TextUtils.isEmpty(orderId)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        }
        if (TextUtils.isEmpty(orderName)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        }
        if (TextUtils.isEmpty(productNo)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        }
        if (price <= 0) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(price).");
            return false;
        }
        return true;
    }

    /**
     * 检测支付接口参数合法性（参数非空）
     */
    private static boolean checkExtra(String orderId, String orderName,String userId, String productNo) {
        // Same string checks as the five-argument version, without the price rule.
        if (TextUtils.isEmpty(orderId)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        }
        if (TextUtils.isEmpty(orderName)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        }
        if (TextUtils.isEmpty(productNo)) {
            Log.e("hz", "YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        }
        return true;
    }

    public void createRole(String uid, String userId) {
        // Sends the role event with no response handler, so its result is not seen here.
        YdPayHttpUsage.onEventCreateRole(APPID, DEVELOPER_KEY, uid, userId, null);
    }

    /**
     * 获取渠道号
     */
    public String getChannelInfo() {
        return PackageUtils.getCHANNELID(YDAccount.ydActivity);
    }

    /**
     * 获取extInfo参数
     */
    public String getExtInfo() {
        return PackageUtils.buildExt(YDAccount.ydActivity);
    }

    /**
     * The update dialog built most recently by showDownlownDialog; downloadListener writes to
     * whatever instance this holds when it fires.
     */
    public DownloadDialog myDialog;
    /**
     * Package location from the last finished or cancelled download, reused by the install button.
     */
    private Uri mUri;

    /**
     * Records today's date first so an optional update is offered once a day, keeps the URL for
     * retries, then builds a centred dialog with a transparent background and passes isMustUpdate
     * to DownloadDialog.
     */
    public void showDownlownDialog(String updateContent, final String downloadUrl, int isMustUpdate) {
        setActiveTime();
        mDownloadUrl = downloadUrl;
        String pkg = YDAccount.ydActivity.getPackageName();
        ResUtils.setPkgName(YDAccount.ydActivity, pkg);
        myDialog = new DownloadDialog(YDAccount.ydActivity, isMustUpdate);
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("发现新版本，现在更新?");
        myDialog.setMessage(updateContent);

        myDialog.setYesOnclickListener(new DownloadDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                // Confirming starts a DownloadTask; its progress and outcome go to
                // downloadListener.
                new DownloadTask(YDAccount.ydActivity, downloadListener).execute(downloadUrl);
            }
        });
        myDialog.setNoOnclickListener(new DownloadDialog.onNoOnclickListener() {

            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    /**
     * Each outcome rebinds the dialog's install button. After success or cancel it installs from
     * mUri; after failure it restarts the download from mDownloadUrl.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(int progress) {
            myDialog.setDownloadProgress("正在下载:" + progress + "%，请勿退出");

        }

        @Override
        public void onSuccess(Uri uri) {
            mUri = uri;
            myDialog.reSetTitle("下载完成");
            myDialog.setDownloadProgress("安装新版本");
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    installGame(mUri);
                }
            });
            // The installer opens right away on success; the rebound button lets the user open it
            // again.
            installGame(uri);
        }

        @Override
        public void onFailed() {
            myDialog.reSetTitle("下载失败，请检查网络");
            myDialog.setDownloadProgress("点击重试");
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    new DownloadTask(YDAccount.ydActivity, downloadListener).execute(mDownloadUrl);
                }
            });
        }

        @Override
        public void onCanceled(Uri uri) {
            // A cancelled download that reports a URI still opens the installer at once.
            mUri = uri;
            installGame(uri);
            myDialog.setDownloadProgress("立即更新");
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    installGame(mUri);
                }
            });
        }
    };

    /**
     * Opens the package installer view for the URI in a new task and grants read and write access
     * to it.
     */
    private void installGame(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        YDAccount.ydActivity.startActivity(intent);
    }

    public void setUdid() {
        // Reads a stored device ID from the "y_yddid" file under "/Android/qsdb/". Only when that
        // is empty does it write a fresh UUID there, so an existing ID is kept.
        String y_yddid = UserInfoUtils.getUdidInfo(YDAccount.ydActivity, "/Android/qsdb/", "y_yddid");
        Log.e("hz:","y_yddid:"+y_yddid);
        if (TextUtils.isEmpty(y_yddid)){
            String myUdid = DeviceUtils.getDeviceUUID();
            Log.e("hz:","y_yddid myUdid:"+myUdid);
            UserInfoUtils.writeTxtToFile(myUdid, UserInfoUtils.getUdidInfoPath(YDAccount.ydActivity,"/Android/qsdb/"), "y_yddid");
        }
    }

    /**
     * Builds a centred update dialog with the given text; both buttons only dismiss it.
     */
    public void installGameDialog(String updateContent, int isMustUpdate) {
        String pkg = YDAccount.ydActivity.getPackageName();
        ResUtils.setPkgName(YDAccount.ydActivity, pkg);
        BoxDialog myDialog = new BoxDialog(YDAccount.ydActivity);
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("发现新版本，现在更新？");
        myDialog.setMessage(updateContent);
        myDialog.setYesOnclickListener("确认", new BoxDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                myDialog.dismiss();
            }
        });
        myDialog.setNoOnclickListener("取消", new BoxDialog.onNoOnclickListener() {

            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }
}
