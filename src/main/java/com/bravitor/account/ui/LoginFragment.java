/*
 * Runs the account SDK's login screen, switching one input area between account/password mode and
 * phone verification-code mode. The login_view flag records the current mode, and each switch
 * rebinds userNameEdit and passwordEdit to freshly inflated fields. Saved accounts come from the
 * "account_password" preference, a JSON object keyed by uid whose entries are read for userName,
 * tel, passwd, loginTime and an optional caller. These entries feed the account dropdown and
 * prefill the most recent login. Every network action goes through LoginSDKActivity.mServiceProxy.
 * setOnLoginFragmentListener must be called before onCreate, and onCreateView stores the inflater
 * before initEvent builds the view.
 */
package com.bravitor.account.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.activity.YdPay;
import com.bravitor.account.activity.YdWebPayActivity;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.net.SignUtils;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.AppUtils;
import com.bravitor.account.util.DimenUtils;
import com.bravitor.account.util.GlobalUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.RegularUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ToastUtils;
import com.bravitor.account.util.security.MD5Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    /**
     * Seconds left on the verification-code countdown, written by TimeCount.onTick; showPhoneLogin
     * shows the plain "get code" label only when this is 0.
     */
    private int countingNumber = 0;// 短信验证码倒计时
    /**
     * Inflated once in initEvent; showCommonLogin and showPhoneLogin look up their views inside
     * it, so neither may run before initEvent.
     */
    private View rootView;
    /**
     * Rebound whenever the input area is swapped: it holds the account name in account mode and
     * the phone number in phone mode.
     */
    private EditText userNameEdit;

    /**
     * Holds the password in account mode and the SMS verification code in phone mode; also rebound
     * on each mode switch.
     */
    private EditText passwordEdit;

    private Button login;
    private Button login_no_tourist;

    private CheckBox ydAgreementCheckBox;

    /**
     * Bound to the same view id in both sub-layouts: the forgot-password link in account mode and
     * the send-code button in phone mode.
     */
    private TextView forget_password;
    private ImageView recoreded_username;
    private TextView agreement_text;
    private TextView more_game;
    private TextView qq_num;
    private LinearLayout login_with_tourist_layout;
    private LinearLayout login_no_tourist_layout;

    private LinearLayout common_login_tip;
    private LinearLayout phone_login_tip;

    private Button quick_login;
    private Button verifi_regist;
    /**
     * Time in ms of the last guest-registration click that was let through; 0 means none has been
     * accepted yet.
     */
    private long quick_login_time = 0;

    /**
     * Kept from onCreateView so the mode-switch methods can inflate their sub-layouts after
     * creation.
     */
    private LayoutInflater login_inflater;

    /**
     * Created lazily by showPhoneLogin and cancelled in onDestroy; it is kept across mode
     * switches, so a running countdown survives a trip to account mode and back.
     */
    private CountDownTimer timeCount;

    /**
     * true selects account/password handling in both login buttons; false selects phone-code
     * handling and lets TimeCount write to forget_password.
     */
    private boolean login_view = true;
    /**
     * Dropdown list of saved accounts, re-inflated on every showCommonLogin call and used as the
     * content of each new popupWindow.
     */
    private ListView listview;
    private PopupWindow popupWindow;
    /**
     * Static, so every instance of this fragment shares it; updateUserList fills it with display
     * names ordered newest login first.
     */
    private static List<String> userList = new ArrayList<String>();
    /**
     * Tab text and underline colours: blue marks the active mode, gray the inactive one.
     */
    private int BLUE_COLOR = Color.rgb(16, 97, 197);
    private int GRAY_COLOR = Color.rgb(158, 158, 158);
    private int orientation;
    /**
     * Serves userList to the dropdown; each row shows one saved account and may offer a delete
     * icon.
     */
    private BaseAdapter myBaseAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View view = getActivity().getLayoutInflater().inflate(ResUtils.getLayout("yd_userinfo_item"), null);
            ImageView imageView = (ImageView) view.findViewById(ResUtils.getId("yd_userinfo_item_delete_btn"));
            TextView textView = (TextView) view.findViewById(ResUtils.getId("yd_userinfo_item_userid"));
            // When only one account is listed, its delete icon is hidden, so the last entry can't
            // be removed from the dropdown.
            if (getCount() == 1) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion scans every saved entry and removes, by its uid key, each one
                        // whose userName or tel equals the row text. Example: row "alice" matching
                        // the userName of the entry under uid "42" removes key "42".
                        String accountList = PreferenceUtils.getPrefString("account_password", "{}");
                        if (!TextUtils.isEmpty(accountList)) {
                            try {
                                JSONObject userInfo = new JSONObject(accountList);
                                Iterator<String> its = userInfo.keys();
                                while (its.hasNext()) {
                                    JSONObject obj = userInfo.getJSONObject(its.next());
                                    String userName = obj.getString("userName");
                                    String tel = obj.getString("tel");
                                    String uid = obj.getString("uid");
                                    // An empty row text skips the preference cleanup, but the row
                                    // is still removed from the list below.
                                    if (!TextUtils.isEmpty(userList.get(position))) {
                                        if (userName.equals(userList.get(position)) || tel.equals(userList.get(position))) {
                                            PreferenceUtils.removeJsonKey("account_password", uid);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("hz", e.getMessage() + "");
                            }
                        }
                        // After the stored entries are removed, the row is dropped from the
                        // in-memory list and the adapter refreshes the dropdown.
                        userList.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }
            // Text size and padding are converted from dp through WebViewJsFunction.mContext
            // rather than this fragment's activity.
            textView.setTextSize(DimenUtils.dp2px(WebViewJsFunction.mContext, 5));
            textView.setTextColor(Color.BLACK);
            textView.setText(userList.get(position));
            textView.setPadding(DimenUtils.dp2px(WebViewJsFunction.mContext, 15), 0, 0, DimenUtils.dp2px(WebViewJsFunction.mContext, 5));
            return view;
        }
    };

    /**
     * Drives the "resend code" button: it counts down and, when finished, restores the label and
     * re-enables the button.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // In account mode forget_password is the forgot-password link, so the timer must leave
            // it untouched.
            if (login_view )return;
            // If the fragment has been detached there is no activity to load the label resource
            // from.
            if (getActivity() == null)return;
            String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
            forget_password.setText(text);
            forget_password.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Updated before the mode check, so the remaining seconds stay current even in account
            // mode. Example: 42500 ms left gives 42.
            countingNumber = (int) (millisUntilFinished / 1000);
            if (login_view) return;
            forget_password.setEnabled(false);
            forget_password.setText(countingNumber + "秒");

        }
    }


    /**
     * Inflates the root layout, binds the shared controls and picks the starting mode. With no
     * saved-accounts string it opens phone mode; otherwise it opens account mode and may swap the
     * guest layout. It then wires all click handlers.
     */
    private void initEvent(LayoutInflater inflater, @Nullable ViewGroup container) {
        rootView = inflater.inflate(ResUtils.getLayout("yd_login"), container, false);
        login = (Button) rootView.findViewById(ResUtils.getId("yd_login_common_btn"));
        login_no_tourist = (Button) rootView.findViewById(ResUtils.getId("yd_login_no_tourist_btn"));
        quick_login = (Button) rootView.findViewById(ResUtils.getId("yd_login_tourist_btn"));
        common_login_tip = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_common_tip"));
        phone_login_tip = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_phone_tip"));

        common_login_tip.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showCommonLogin();
            }
        });

        phone_login_tip.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showPhoneLogin();
            }
        });

        ydAgreementCheckBox = (CheckBox) rootView.findViewById(ResUtils
                .getId("yd_login_agreement_box"));
        // Pre-checked. Every login and register handler returns with a toast while it is
        // unchecked.
        ydAgreementCheckBox.setChecked(true);
        agreement_text = (TextView) rootView.findViewById(ResUtils.getId("yd_login_agreement_text"));
        more_game = (TextView) rootView.findViewById(ResUtils.getId("yd_login_more_game"));
        qq_num = (TextView) rootView.findViewById(ResUtils.getId("yd_login_qq_num"));
        login_with_tourist_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_with_tourist_layout"));
        login_no_tourist_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_no_tourist_layout"));
        // The default here is "", so only a missing or empty preference selects phone mode; a
        // stored "{}" still opens account mode.
        String accountList = PreferenceUtils.getPrefString("account_password", "");
        if (TextUtils.isEmpty(accountList)) {
            showPhoneLogin();
        } else {
            showCommonLogin();
            // limit_register defaults to 1, so the guest-login layout is replaced only when the
            // preference is explicitly 0.
            if (PreferenceUtils.getPrefInt("limit_register", 1) == 0) {
                //关闭游客注册
                login_with_tourist_layout.setVisibility(View.INVISIBLE);
                login_no_tourist_layout.setVisibility(View.VISIBLE);
            }
        }
        agreement_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), YdWebPayActivity.class);
                intent.putExtra("action", "agreement");
                intent.putExtra("url", "https://account.vendor.example/help/user-agreement.html");
                // Started through the host activity with request code 2, so the result is
                // delivered to the activity rather than to this fragment.
                getActivity().startActivityForResult(intent, 2);
            }
        });
        more_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFollowOfficialAccount();
            }
        });
        qq_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQQ();
            }
        });
        // Main login button. Account mode validates the name and password, then sends a login
        // request. Phone mode validates the phone number and code, then calls toRigist.
        login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!ydAgreementCheckBox.isChecked()) {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                    return;
                }
                // 同意条款后 登陆
                if (login_view) {
                    AppUtils.hideKeyWord(getActivity(), v);
                    String userName = userNameEdit.getText().toString().trim();
                    String passwd = passwordEdit.getText().toString();
                    // True when the field still holds the marker that prefill or a dropdown pick
                    // puts there; the stored hash is then sent instead of the field text.
                    boolean isPass = passwd.equals(GlobalUtils.genSePassword());
                    //若用户名和密码为空
                    if (TextUtils.isEmpty(userName)) {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_login_please_input_account"));
                        userNameEdit.setError(text);
                        userNameEdit.requestFocus();
                    } else if (TextUtils.isEmpty(passwd)) {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_login_please_input_psw"));
                        passwordEdit.setError(text);
                        passwordEdit.requestFocus();
                    } else {
                        //若用户名和密码不为空
                        if (GlobalUtils.checkLoginUserName(userName) == false) {
                            String text = getActivity().getApplicationContext()
                                    .getResources()
                                    .getString(ResUtils.getString("yd_login_account_input_error_tip"));
                            userNameEdit.setError(text);
                            userNameEdit.requestFocus();
                        } else {
                            // The password format check is skipped for the marker, because it is
                            // not a user-typed password.
                            if (!isPass && GlobalUtils.checkPasswd(passwd) == false) {
                                String text = getActivity().getApplicationContext()
                                        .getResources()
                                        .getString(ResUtils.getString("yd_login_psw_input_error_tip"));
                                passwordEdit.setError(text);
                                passwordEdit.requestFocus();
                            } else {
                                //若用户名和密码均满足要求，发送登录
                                try {
                                    //判断用户名和密码是不是已经保存，如果保存则拿到本实例保存的密码；若未保存，进行加密运算
                                    String loginPasswd = passwd;
                                    // The first saved entry whose userName or tel equals the
                                    // entered name supplies the stored passwd. If no entry
                                    // matches, loginPasswd keeps the field text.
                                    if (isPass) {
                                        String accountList = PreferenceUtils.getPrefString("account_password", "");
                                        JSONObject userInfo = new JSONObject(accountList);
                                        Iterator<String> its = userInfo.keys();
                                        JSONObject obj;
                                        while (its.hasNext()) {
                                            obj = userInfo.optJSONObject(its.next());
                                            if (obj != null) {
                                                // obj.get throws JSONException when a key is
                                                // missing; the catch below then ends this click
                                                // without sending a request.
                                                if (obj.get("userName") != null) {
                                                    if (obj.get("userName").equals(userName) || obj.get("tel").equals(userName)) {
                                                        loginPasswd = obj.getString("passwd");
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        // Newly typed passwords are sent as their MD5 hash, the
                                        // same form that is sent from the saved "passwd" field.
                                        loginPasswd = MD5Utils.md5(passwd);
                                    }
                                    JSONObject params = new JSONObject();
                                    params.put("userName", userName);
                                    params.put("passwd", loginPasswd);

                                    // The second argument "login" is the action tag that
                                    // tryAutoLogin also passes.
                                    LoginSDKActivity.mServiceProxy.login(params.toString(), "login");
                                } catch (JSONException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {//手机号验证登录
                    // Phone mode reuses the two fields as phone number and code; an invalid number
                    // returns before the code is checked.
                    String tel = userNameEdit.getText().toString().trim();
                    String verificationcode = passwordEdit.getText().toString();
                    if (TextUtils.isEmpty(tel) == true
                            || RegularUtils.isMobile(tel) == false) {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                        userNameEdit.setError(text);
                        userNameEdit.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(verificationcode) == false) {
                        toRigist(verificationcode, tel);
                    } else {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                        passwordEdit.setError(text);
                        passwordEdit.requestFocus();
                    }
                }
            }
        });

        // Shown instead of the main button when guest registration is disabled; it runs the same
        // account and phone flows.
        login_no_tourist.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!ydAgreementCheckBox.isChecked()) {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                    return;
                }
                // 同意条款后 登陆
                if (login_view) {
                    AppUtils.hideKeyWord(getActivity(), v);


                    String userName = userNameEdit.getText().toString().trim();
                    String passwd = passwordEdit.getText().toString();
                    boolean isPass = passwd.equals(GlobalUtils.genSePassword());
                    //若用户名和密码为空
                    if (TextUtils.isEmpty(userName)) {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_login_please_input_account"));
                        userNameEdit.setError(text);
                        userNameEdit.requestFocus();
                    } else if (TextUtils.isEmpty(passwd)) {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_login_please_input_psw"));
                        passwordEdit.setError(text);
                        passwordEdit.requestFocus();
                    } else {
                        //若用户名和密码不为空
                        if (GlobalUtils.checkLoginUserName(userName) == false) {
                            String text = getActivity().getApplicationContext()
                                    .getResources()
                                    .getString(ResUtils.getString("yd_login_account_input_error_tip"));
                            userNameEdit.setError(text);
                            userNameEdit.requestFocus();
                        } else {
                            if (!isPass && GlobalUtils.checkPasswd(passwd) == false) {
                                String text = getActivity().getApplicationContext()
                                        .getResources()
                                        .getString(ResUtils.getString("yd_login_psw_input_error_tip"));
                                passwordEdit.setError(text);
                                passwordEdit.requestFocus();
                            } else {
                                //若用户名和密码均满足要求，发送登录
                                try {
                                    //判断用户名和密码是不是已经保存，如果保存则拿到本实例保存的密码；若未保存，进行加密运算
                                    String loginPasswd = passwd;
                                    if (isPass) {
                                        String accountList = PreferenceUtils.getPrefString("account_password", "");
                                        JSONObject userInfo = new JSONObject(accountList);
                                        Iterator<String> its = userInfo.keys();
                                        JSONObject obj;
                                        while (its.hasNext()) {
                                            obj = userInfo.optJSONObject(its.next());
                                            if (obj != null) {
                                                if (obj.get("userName") != null) {
                                                    if (obj.get("userName").equals(userName) || obj.get("tel").equals(userName)) {
                                                        loginPasswd = obj.getString("passwd");
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        loginPasswd = MD5Utils.md5(passwd);
                                    }
                                    JSONObject params = new JSONObject();
                                    params.put("userName", userName);
                                    params.put("passwd", loginPasswd);

                                    LoginSDKActivity.mServiceProxy.login(params.toString(), "login");
                                } catch (JSONException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    String tel = userNameEdit.getText().toString().trim();
                    String verificationcode = passwordEdit.getText().toString();
                    if (TextUtils.isEmpty(tel) == true
                            || RegularUtils.isMobile(tel) == false) {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                        userNameEdit.setError(text);
                        userNameEdit.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(verificationcode) == false) {
                        toRigist(verificationcode, tel);
                    } else {
                        String text = getActivity().getApplicationContext()
                                .getResources()
                                .getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                        passwordEdit.setError(text);
                        passwordEdit.requestFocus();
                    }
                }
            }
        });

        // Guest registration sends an empty JSON object to quickRegister after the agreement check
        // and a click throttle.
        quick_login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!ydAgreementCheckBox.isChecked()) {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                    return;
                }

                // 5秒内重复点击不再注册
                if (quick_login_time == 0) {
                    quick_login_time = new Date().getTime();
                } else {
                    long now = new Date().getTime();
                    if (now - quick_login_time <= 5000) {
                        return;
                    } else {
                        quick_login_time = now;
                    }
                }

                LoginSDKActivity.mServiceProxy.quickRegister("{}");//游客
            }
        });
    }

    /**
     * Passes the orientation through the arguments Bundle, which onCreateView reads back.
     */
    public static LoginFragment newInstance(int orientation) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The forgot-password link calls onLoginFragmentListener, so the listener must be set on
        // the instance before it is created.
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    /**
     * Builds a signed query string: appID, tel and codeType 4 are serialised by
     * PackageUtils.mapToString and signed with the open key via getSign16. The URL-encoded
     * signature is appended as "&sign=".
     */
    private void toGetVerifyCode(String tel) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String params = "";
        try {
            map.put("appID", AccountUtils.getAPPID());
            map.put("tel", tel);
            map.put("codeType", 4);

            String sign = SignUtils
                    .getSign16(PackageUtils.mapToString(map), AccountUtils.getOpenKey());
            // Encoded so that characters in the signature survive inside the query string.
            sign = URLEncoder.encode(sign);
            params = PackageUtils.mapToString(map) + "&sign=" + sign;// 签名
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoginSDKActivity.mServiceProxy.getVerifi(params);//验证码
    }

    /**
     * Sends a phone-plus-code request signed the same way as toGetVerifyCode. It also carries the
     * device ext from PackageUtils.buildExt and the channel from YdPay.
     */
    private void toRigist(String verificationcode, String tel) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String params = "";
        try {
            map.put("appID", AccountUtils.getAPPID());
            map.put("verifyCode", verificationcode);
            map.put("tel", tel);
            map.put("ext", PackageUtils.buildExt(getActivity()));
            map.put("channelId", YdPay.getInstance().getChannelInfo());

            String sign = SignUtils
                    .getSign16(PackageUtils.mapToString(map), AccountUtils.getOpenKey());
            sign = URLEncoder.encode(sign);
            params = PackageUtils.mapToString(map) + "&sign=" + sign;// 签名
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoginSDKActivity.mServiceProxy.telRigist(params);//账号注册
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored before initEvent, because showCommonLogin and showPhoneLogin inflate their
        // sub-layouts with it.
        login_inflater = inflater;
        // Runs before the view is built, so a stored current account triggers a login request as
        // soon as the screen opens.
        tryAutoLogin();
        // Keeps the host activity open when the user touches outside its window.
        getActivity().setFinishOnTouchOutside(false);
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();

        if (getArguments() != null) {
            // Without arguments, orientation keeps its default of 0.
            orientation = getArguments().getInt("orientation");
        }
        initEvent(inflater, container);
        return rootView;//登录、游客登录界面
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks once the fragment is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    /**
     * 自动登录
     */
    private void tryAutoLogin() {

        // Reads "cur_account" and returns when userName or passwd is empty. It also returns when
        // "auto_logined_<uid>" is false; that flag defaults to true. Example: uid "42" with
        // auto_logined_42 false skips auto-login.
        String accountList = PreferenceUtils.getPrefString("cur_account", "{}");
        try {
            String userName, passwd, uid;
            JSONObject obj = new JSONObject(accountList);
            userName = obj.optString("userName");
            passwd = obj.optString("passwd");
            uid = obj.optString("uid");
            if (userName == null || userName.equals("") || passwd == null
                    || passwd.equals("")) {
                return;
            }

            boolean isAutoLogin = PreferenceUtils.getPrefBoolean("auto_logined_" + uid, true);
            if (!isAutoLogin)
                return;
            // The "auto_logining" flag is set before the request is sent.
            PreferenceUtils.setPrefBoolean("auto_logining", true);
            // 发送登录消息
            JSONObject loginObj = new JSONObject();
            loginObj.put("userName", userName);
            // The stored passwd is sent as is, with no hashing.
            loginObj.put("passwd", passwd);

            LoginSDKActivity.mServiceProxy.login(loginObj.toString(), "login");//自动登录
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Repeats the limit_register check from initEvent; both layouts come from initEvent, so this
     * must run after the view exists.
     */
    public void enableQuickLogin() {
        if (PreferenceUtils.getPrefInt("limit_register", 1) == 0) {
            //关闭游客注册
            login_with_tourist_layout.setVisibility(View.INVISIBLE);
            login_no_tourist_layout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Opens a chat with a fixed contact through a custom URI scheme. ActivityNotFoundException
     * means no installed app handles the scheme, and a toast is shown instead.
     */
    public void openQQ() {
        //获取我们的QQnumber的数字串
        try {
            String qq = "800000000";
            String QQUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(QQUrl));
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showLong(getActivity(), "检查到您手机没有安装QQ，请安装后使用该功能");
        }
    }

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    /**
     * Switches to account mode: it recolours the tabs, recreates the dropdown list and swaps in
     * the account input layout. It then wires the forgot-password and saved-accounts controls and
     * prefills the most recently used account.
     */
    public void showCommonLogin() {
        login_view = true;
        TextView commonText = (TextView) rootView.findViewById(ResUtils.getId("yd_login_common_text"));
        commonText.setTextColor(BLUE_COLOR);
        TextView telText = (TextView) rootView.findViewById(ResUtils.getId("yd_login_tel_text"));
        telText.setTextColor(GRAY_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_common_line")).setBackgroundColor(BLUE_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_tel_line")).setBackgroundColor(GRAY_COLOR);
        listview = (ListView) LayoutInflater.from(getActivity()).inflate(ResUtils.getLayout("yd_pop_view"), null);
        LinearLayout loginView = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_input"));
        // Clearing the container first leaves only one sub-layout in it, so the lookups below find
        // fields from the new one.
        loginView.removeAllViews();
        loginView.addView(login_inflater.inflate(ResUtils.getLayout("yd_commonlogin_layout"), loginView, false));

        userNameEdit = (EditText) loginView.findViewById(ResUtils.getId("yd_commonlogin_username"));
        passwordEdit = (EditText) loginView.findViewById(ResUtils.getId("yd_commonlogin_password"));

        forget_password = (TextView) loginView.findViewById(ResUtils.getId("yd_commonlogin_forget_password"));
        forget_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The forgot-password link hands navigation to the listener with a new
                // RetrieveFragment.
                onLoginFragmentListener.startFragment(new RetrieveFragment());
            }
        });
        recoreded_username = (ImageView) loginView.findViewById(ResUtils
                .getId("yd_commonlogin_recoreded_username"));
        String accountList = PreferenceUtils.getPrefString("account_password", "");
        // With no saved accounts, "" or "{}", the dropdown icon is hidden and gets no click
        // handler.
        if (TextUtils.isEmpty(accountList) || accountList.equals("{}")) {
            // 无记录
            recoreded_username.setVisibility(View.INVISIBLE);
        } else {
            recoreded_username.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Read again on each click, because deletions from the dropdown can empty the
                    // preference after the icon was shown.
                    String accountList = PreferenceUtils.getPrefString("account_password", "");
                    if (TextUtils.isEmpty(accountList) || accountList.equals("{}")) {
                        return;
                    }
                    // userList is rebuilt from the preference before the adapter is attached, so
                    // the dropdown reflects current data.
                    updateUserList();
                    listview.setAdapter(myBaseAdapter);
                    listview.setBackgroundColor(Color.TRANSPARENT);
                    listview.setVisibility(View.VISIBLE);
                    listview.setVerticalScrollBarEnabled(true);

                    // The icon toggles: a click while the popup shows dismisses it. Otherwise a
                    // new popup is built, as wide as the name field and 80 dp tall.
                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        return;
                    } else {
                        popupWindow = new PopupWindow(getActivity());
                        popupWindow.setWidth(userNameEdit.getWidth());
                        popupWindow.setHeight(DimenUtils.dp2px(WebViewJsFunction.mContext, 80));
                        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        popupWindow.setContentView(listview);
                        // Outside-touchable with a transparent background drawable lets a touch
                        // outside the popup dismiss it.
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.update();
                        popupWindow.setTouchable(true);
                        popupWindow.setFocusable(true);
                        popupWindow.showAsDropDown(userNameEdit, 0, 0);
                    }
                }
            });
        }
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String value = listview.getAdapter().getItem(position).toString();
                userNameEdit.setText(value);
                // Picking an account fills the marker password, so the next login click takes the
                // stored-hash path; an empty value clears the field.
                passwordEdit.setText(TextUtils.isEmpty(value) ? "" : GlobalUtils.genSePassword());//隐藏
                popupWindow.dismiss();
            }
        });
        // The prefill picks the entry with the largest loginTime. Entries with loginTime missing
        // or 0 are never chosen, since the value must exceed 0. Example: loginTime values 100 and
        // 200 select the 200 entry.
        String accountList_ = PreferenceUtils.getPrefString("account_password", "");
        if (!TextUtils.isEmpty(accountList_)) {
            try {
                JSONObject userInfo = new JSONObject(accountList_);
                Iterator<String> its = userInfo.keys();
                JSONObject obj;
                long max = 0;
                String userName = "";
                String tel = "";
                String caller = "";
                while (its.hasNext()) {
                    obj = userInfo.optJSONObject(its.next());
                    if (obj != null) {
                        long newDate = obj.optLong("loginTime");
                        if (newDate > max) {
                            max = newDate;
                            userName = obj.optString("userName");
                            // getString throws when tel is absent; the catch below then leaves the
                            // fields unset.
                            tel = obj.getString("tel");
                            if (obj.has("caller")) {
                                caller = obj.getString("caller");
                            }
                        }

                    }
                }
                // Accounts whose caller is "telRegist" show their tel when it is non-empty; all
                // others show userName, the same rule updateUserList uses.
                if (!TextUtils.isEmpty(caller)) {
                    if (caller.equals("telRegist")) {
                        if (!TextUtils.isEmpty(tel)) {
                            userNameEdit.setText(tel);
                        } else {
                            userNameEdit.setText(userName);
                        }

                    } else {
                        userNameEdit.setText(userName);
                    }
                } else {
                    userNameEdit.setText(userName);
                }

                // The marker password is filled only when an account was found, so an empty name
                // leaves the password blank.
                if (!TextUtils.isEmpty(userName)) {
                    passwordEdit.setText(GlobalUtils.genSePassword());//最后一次登录的用户名和密码回填
                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }

    /**
     * Switches to phone mode: it creates the 60 s / 1 s countdown on first use and swaps in the
     * phone layout. It then rebinds the fields and turns forget_password into the send-code
     * button.
     */
    public void showPhoneLogin() {
        login_view = false;
        if (timeCount == null) {
            timeCount = new TimeCount(60000, 1000);
        }
        TextView commonText = (TextView) rootView.findViewById(ResUtils.getId("yd_login_common_text"));
        commonText.setTextColor(GRAY_COLOR);
        TextView telText = (TextView) rootView.findViewById(ResUtils.getId("yd_login_tel_text"));
        telText.setTextColor(BLUE_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_common_line")).setBackgroundColor(GRAY_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_tel_line")).setBackgroundColor(BLUE_COLOR);
        LinearLayout loginView = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_input"));
        loginView.removeAllViews();
        loginView.addView(login_inflater.inflate(ResUtils.getLayout("yd_phonelogin_layout"), loginView, false));
        userNameEdit = (EditText) loginView
                .findViewById(ResUtils.getId("yd_phonelogin_username"));
        passwordEdit = (EditText) loginView
                .findViewById(ResUtils.getId("yd_phonelogin_password"));
        forget_password = (TextView) loginView.findViewById(ResUtils.getId("yd_commonlogin_forget_password"));
        // A countdown left running from before a mode switch is shown again with its remaining
        // seconds.
        forget_password.setText(countingNumber == 0 ? "获取验证码" : countingNumber + "秒");
        forget_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tel = userNameEdit.getText().toString().trim();
                String text = "";
                // An empty number and a badly formatted number each get their own error on the
                // phone field. Only a valid number starts the countdown and requests a code.
                if (TextUtils.isEmpty(tel)) {
                    text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_num_can_not_be_null"));
                } else if (!TextUtils.isEmpty(tel) && RegularUtils.isMobile(tel) == false) {
                    text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_format_is_illegal"));
                } else {
                    timeCount.start();
                    toGetVerifyCode(tel);
                    if (timeCount != null) {
                        timeCount.start();
                    }
                    return;
                }
                userNameEdit.setError(text);
                userNameEdit.requestFocus();
            }
        });

    }

    /**
     * Shows a centred dialog with a transparent background. "Yes" opens an external app through a
     * URI scheme and closes the dialog only if the launch succeeds; otherwise a toast appears and
     * the dialog stays open. "No" just dismisses it.
     */
    public void toFollowOfficialAccount() {
        final BoxDialog myDialog = new BoxDialog(getActivity());
        //=====对Dlalog进行设置========
        Window window = myDialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);//设置对话框的位置
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//透明后显示对齐

        myDialog.setTitle("跳转微信搜索“示例游戏”");
        myDialog.setMessage("关注“示例游戏”公众号领取更多福利");

		myDialog.setYesOnclickListener("跳转微信", new BoxDialog.onYesOnclickListener() {
			@Override
			public void onYesOnclick() {
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("weixin://"));
					getActivity().startActivity(intent);
					myDialog.dismiss();
				} catch (ActivityNotFoundException e) {
					ToastUtils.showLong(getActivity(), "检查到您手机没有安装微信，请安装后使用该功能");
				}
			}
		});
		myDialog.setNoOnclickListener("不跳转", new BoxDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				myDialog.dismiss();
			}
		});

		myDialog.show();
	}

	/**
	 * Rebuilds userList from "account_password", newest loginTime first. Labels are keyed by
	 * loginTime, so two accounts with equal times share one label, and that label appears once per
	 * occurrence of the time. Example: A at 100, B at 300 and C at 200 give [B, C, A].
	 */
	public void updateUserList() {
		userList.clear();
		String accountpwdlist = PreferenceUtils.getPrefString("account_password", "");
		List<Long> times = new ArrayList<>();
		Map<Long, String> texts = new HashMap<>();
		if (!accountpwdlist.equals("")) {
			try {
				JSONObject accountList = new JSONObject(accountpwdlist);
				Iterator<String> its = accountList.keys();
				while (its.hasNext()) {
					// getJSONObject, getString and getLong throw on any entry that is not an
					// object or lacks a key. userList is filled only after the loop, so it stays
					// empty in that case.
					JSONObject obj = accountList.getJSONObject(its.next());

					String userName = obj.getString("userName");
					String tel = obj.getString("tel");
					String caller = "";
					if (obj.has("caller")) {
						caller = obj.getString("caller");
					}
					long lastLoginTime = obj.getLong("loginTime");
					times.add(lastLoginTime);
					if (!TextUtils.isEmpty(caller)) {
						if (caller.equals("telRegist")) {
							if (!TextUtils.isEmpty(tel)) {
								texts.put(lastLoginTime, tel);
							} else {
								texts.put(lastLoginTime, userName);
							}

						} else {
							texts.put(lastLoginTime, userName);
						}
					} else {
						texts.put(lastLoginTime, userName);
					}
				}
				// 按登录时间倒序
				Collections.sort(times, new Comparator<Long>() {
					@Override
					public int compare(Long o1, Long o2) {
						// Returns 1 when o2 is larger, which puts larger (more recent) times
						// first.
						if (o2 > o1) return 1;
						if (o2.longValue() == o1.longValue()) return 0;
						return -1;
					}
				});
				// Each sorted time is mapped back to its label through the texts map.
				for (Long time : times) {
					userList.add(texts.get(time));
				}
			} catch (JSONException e) {
				Log.e("hz", e.getMessage() + "");
			}
		}
	}
}
