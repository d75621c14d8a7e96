package com.bravitor.account;

import android.app.Activity;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.activity.YdPay;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

/**
 * Entry of the SDK: the game calls YDAccount.init(activity, appId, appKey) first.
 */
public class YDAccount {

    public static Activity ydActivity;
    private static YDAccount instance;

    public static synchronized YDAccount getInstance() {
        if (instance == null) {
            instance = new YDAccount();
        }
        return instance;
    }

    public static void init(Activity activity, String appId, String appKey) {
        ydActivity = activity;
        ResUtils.setPkgName(activity, activity.getPackageName());
        PreferenceUtils.initPreferenceUtils(activity.getApplicationContext());
        YdPay.getInstance().initChannel(activity, appId, appKey);
    }

    /** Opens the real-name screen; a null callback keeps the login callback already set. */
    public void goRealName(YDAccountCallback callback) {
        LoginSDKActivity.realNameAuthentication(ydActivity,
                callback != null ? callback : LoginSDKActivity.getLoginCallback());
    }
}
