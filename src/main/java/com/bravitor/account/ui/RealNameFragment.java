/*
 * Collects a name and a 15- or 18-character identity number, checks them, and submits a signed,
 * form-style request through the shared service proxy in LoginSDKActivity. onCreateView reads the
 * box switch from the arguments, then initView binds the views and initEvent wires the click
 * handlers, so the fields the handlers use exist before any click. The number from the last
 * confirm click is kept in realNameNo, which getIdentityNo reads. The logged-in uid comes from the
 * cur_account preference, which the back button resets before finishing the activity.
 */
package com.bravitor.account.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravitor.account.activity.HeartBeatReport;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.net.SignUtils;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.MutilChannelPackageUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameFragment extends BaseFragment {

    private String TAG = RealNameFragment.class.getSimpleName();
    /**
     * Holds the identity number text from the last confirm click; it stays empty until then, so
     * getIdentityNo returns an empty string before any submit.
     */
    public String realNameNo = "";
    private EditText real_name;
    private EditText realname_number;
    private Button btn_binding;
    private View rootView;
    private ImageView yd_realname_close;
    private ImageView yd_realname_tips;
    /**
     * Copied from the identityBoxSwitch argument in onCreateView; the value 1 hides the close
     * icon, any other value hides the tips icon.
     */
    public int switchBox;
    private ImageView yd_realname_back;

    /**
     * The arguments are the only source of switchBox, and onCreateView reads the bundle without a
     * null check, so the fragment should be built through this method.
     */
    public static RealNameFragment newInstance(int identityBoxSwitch) {
        RealNameFragment fragment = new RealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("identityBoxSwitch", identityBoxSwitch);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Returns eight characters taken from realNameNo, or an empty string when it is empty or not
     * 15 or 18 long. An 18-character value gives characters 6 to 13, so 110101199003074512 yields
     * 19900307; a 15-character value gives characters 6 to 11 with 19 in front, so 110101900307451
     * also yields 19900307.
     */
    public String getIdentityNo() {
        String no = "";
        if (TextUtils.isEmpty(realNameNo) == false) {
            if (realNameNo.length() == 15 | realNameNo.length() == 18) {
                no = realNameNo.length() == 15 ? "19" + realNameNo.substring(6, 12) : realNameNo.substring(6, 14);
            }
        }
        return no;
    }


    public void initEvent() {
        btn_binding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = real_name.getText().toString();
                realNameNo = realname_number.getText().toString();
                String uid = "";

                try {
                    // The uid is read from the cur_account JSON preference; the default {} or a
                    // parse failure leaves uid empty, which sends the handler to the not-logged-in
                    // branch below.
                    String curAccount = PreferenceUtils.getPrefString("cur_account", "{}");
                    JSONObject obj = new JSONObject(curAccount);
                    uid = obj.optString("uid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Checks run in a fixed order and stop at the first failure: name present, number
                // present, number length 15 or 18, then uid present; each failure sets an error on
                // the matching field and focuses it without sending anything.
                if (!TextUtils.isEmpty(name)) {
                    if (TextUtils.isEmpty(realNameNo)) {
                        realname_number.setError("请输入身份证号");
                        realname_number.requestFocus();
                    } else if ((realNameNo.length() == 15 | realNameNo.length() == 18) == false) {
                        realname_number.setError("身份证号位数不正确");
                        realname_number.requestFocus();
                    } else if (!TextUtils.isEmpty(uid)) {
                        // An empty channel read from the manifest metadata falls back to yd.
                        String chanelNo = MutilChannelPackageUtils.getChannelFromMeta(getActivity());
                        if (chanelNo.isEmpty()) {
                            chanelNo = "yd";
                        }
                        HashMap data = new HashMap<>();
                        String requestStr = "";
                        try {
                            data.put("appID", AccountUtils.getAPPID());
                            data.put("realName", name);
                            data.put("identityNo", realNameNo);
                            data.put("channelId", chanelNo);
                            data.put("uid", uid);
                            // The signature is computed over the map while realName is still plain
                            // text; only afterwards is that entry replaced by its UTF-8
                            // URL-encoded form, so the signed string and the sent string differ in
                            // that field, and moving the encode above this line would change what
                            // is signed.
                            String sign = URLEncoder.encode(SignUtils.getSign16(PackageUtils.mapToString(data), AccountUtils.getOpenKey()));
                            data.put("realName", URLEncoder.encode(data.get("realName").toString(), "UTF-8"));
                            // The request is the map's string form with the URL-encoded signature
                            // appended as a sign parameter.
                            requestStr = PackageUtils.mapToString(data) + "&sign=" + sign;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LoginSDKActivity.mServiceProxy.submit(requestStr);
                    } else {
                        real_name.setError("未登陆，需重新登陆");
                        real_name.requestFocus();
                    }
                } else {
                    real_name.setError("请输入名字");
                    real_name.requestFocus();
                }
            }
        });

        yd_realname_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing ends the hosting activity directly, without any call to the fragment
                // listener.
                getActivity().finish();
            }
        });

        yd_realname_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice text is looked up by resource name through ResUtils.
                showTipDialog(getActivity().getResources().getString(ResUtils.getString("yd_realname_notice")));
            }
        });

        yd_realname_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored account is reset to an empty JSON object before the activity
                // finishes, so later reads of cur_account find no uid; HeartBeatReport is then
                // told of the account switch.
                PreferenceUtils.setPrefString("cur_account", "{}");
                getActivity().finish();
                HeartBeatReport.switchAccount();
            }
        });
    }

    /**
     * Looks views up by resource name through ResUtils, so it must run after rootView has been
     * inflated.
     */
    public void initView() {
        real_name = (EditText) rootView.findViewById(ResUtils.getId("yd_realname_edit"));
        realname_number = (EditText) rootView.findViewById(ResUtils.getId("yd_realname_number"));
        btn_binding = (Button) rootView.findViewById(ResUtils.getId("yd_realname_binding"));
        yd_realname_close = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_close"));
        yd_realname_tips = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_tips"));
        yd_realname_back = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_back"));

        // Only one of the two icons stays visible: switch value 1 removes the close button,
        // leaving the back icon as the on-screen way out, while any other value hides the tips
        // icon.
        if (switchBox == 1) {
            yd_realname_close.setVisibility(View.INVISIBLE);
            Log.e("hz", "yd_realname_close  INVISIBLE");
        } else {
            yd_realname_tips.setVisibility(View.INVISIBLE);
            Log.e("hz", "yd_realname_tips  INVISIBLE");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener has to be set through setOnLoginFragmentListener before the fragment is
        // created, otherwise creation fails with this exception.
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The login callback is taken from LoginSDKActivity, and touches outside the activity
        // window are stopped from finishing it.
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        getActivity().setFinishOnTouchOutside(false);
        Bundle bundle = this.getArguments();
        // bundle is used without a null check, which holds only when the fragment was built
        // through newInstance.
        switchBox = bundle.getInt("identityBoxSwitch");
        rootView = inflater.inflate(ResUtils.getLayout("yd_realname"), container, false);
        // initView has to run before initEvent, because the click listeners are attached to the
        // views it assigns.
        initView();
        initEvent();
        return rootView;
    }

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }


    /**
     * Shows the message in a centered TipsDialog with a transparent window background; its no
     * button dismisses it.
     */
    public void showTipDialog(String str) {
        final TipsDialog myDialog = new TipsDialog(getActivity());
        Window dialogWindow = myDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setMessage(str);
        myDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });

        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

}
