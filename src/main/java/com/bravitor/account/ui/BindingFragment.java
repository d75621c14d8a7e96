/*
 * Binds a phone number to the stored account in two server calls made through
 * LoginSDKActivity.mServiceProxy. Each call reports back as a JsonResult on its own main-looper
 * handler, and each handler ignores the message once the fragment has no activity. The code
 * request goes to codeTimerHandler, which starts the countdown when the request succeeds. The bind
 * request goes to bindHandler, which finishes the host activity on success. Both handlers toast
 * the server's message, or a fallback hint, when a request fails. The countdown timer is created
 * in onCreateView and cancelled in onDestroy.
 */
package com.bravitor.account.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.util.AppUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.RegularUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** After login, when the account has no phone: binds a phone (with a code) to the current uid. */
public class BindingFragment extends BaseFragment {

    private EditText phone, verifyCode;
    private TextView btn_code;
    private Button btn_confirm;
    private TextView btn_skip;
    private View rootView;

    /**
     * Created in onCreateView and started only after a successful code request; it is null before
     * the view exists, hence the null checks.
     */
    private CountDownTimer timeCount;

    public static BindingFragment newInstance(int orientation) {
        BindingFragment fragment = new BindingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Bound to the main looper because it starts the timer, and the timer's ticks update views.
     * Messages whose obj is not a JsonResult are ignored.
     */
    private Handler codeTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof JsonResult && getActivity() != null) {
                JsonResult jsonResult = (JsonResult) msg.obj;
                if (jsonResult.isSuccess()) {
                    if (timeCount != null) {
                        // Starts the countdown, whose first tick disables the code button so no
                        // second code can be requested at once.
                        timeCount.start();
                    }
                } else {
                    toastFailure(jsonResult, "yd_retrieve_fail_to_get_business_code");
                }
            }
        }
    };

    /**
     * Same guards as codeTimerHandler; a detached fragment drops the answer, because the toast
     * needs an activity.
     */
    private Handler bindHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof JsonResult && getActivity() != null) {
                JsonResult jsonResult = (JsonResult) msg.obj;
                if (jsonResult.isSuccess()) {
                    ToastUtils.showLong(getActivity(), jsonResult.getMessage());
                    // A successful bind ends the whole flow by closing the host activity, not just
                    // this fragment.
                    getActivity().finish();
                } else {
                    toastFailure(jsonResult, "yd_binding_fail");
                }
            }
        }
    };

    /** The server's message, or the hint when there is none (no answer). */
    private void toastFailure(JsonResult jsonResult, String hintName) {
        // For example, a failed request with an empty message shows the string resource named by
        // hintName instead.
        String message = jsonResult.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString(hintName));
        }
        ToastUtils.showLong(getActivity(), message);
    }

    /** Sets an error on the phone field and returns false when the phone is empty or malformed. */
    private boolean checkPhone(String mobile) {
        // The empty case is tested first, so an empty field gets its own message rather than the
        // format error.
        String error = null;
        if (TextUtils.isEmpty(mobile)) {
            error = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_num_can_not_be_null"));
        } else if (!RegularUtils.isMobile(mobile)) {
            error = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_format_is_illegal"));
        }
        if (error != null) {
            // The error shows on the field and focus moves there; callers must stop when this
            // returns false.
            phone.setError(error);
            phone.requestFocus();
            return false;
        }
        return true;
    }

    public void initEvent() {
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = phone.getText().toString();
                if (checkPhone(mobile)) {
                    try {
                        // The request body is a JSON object holding "tel" and "codeType".
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("tel", mobile);
                        jsonObject.put("codeType", 2);
                        LoginSDKActivity.mServiceProxy.getCode(jsonObject.toString(), codeTimerHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before validating, so an error on a field is not covered by
                // it.
                AppUtils.hideKeyWord(getActivity(), v);
                String mobile = phone.getText().toString();
                String code = verifyCode.getText().toString();
                if (!checkPhone(mobile)) {
                    return;
                }
                // The code is only checked for being non-empty here; the bind request sends it to
                // the server along with the phone.
                if (TextUtils.isEmpty(code)) {
                    String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                    verifyCode.setError(message);
                    verifyCode.requestFocus();
                    return;
                }
                try {
                    // The "{}" default means that with no stored account optString gives "" and
                    // the request goes out with an empty uid; a stored {"uid":"42"} gives "42".
                    JSONObject curAccount = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uid", curAccount.optString("uid"));
                    jsonObject.put("tel", mobile);
                    jsonObject.put("verifyCode", code);
                    LoginSDKActivity.mServiceProxy.bindPhone(jsonObject.toString(), bindHandler);
                } catch (JSONException e) {
                    Log.e("hz", "bindPhone: " + e);
                }
            }
        });

        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping closes the host activity without binding.
                getActivity().finish();
            }
        });
    }

    public void initView() {
        phone = (EditText) rootView.findViewById(ResUtils.getId("yd_binding_tel"));
        verifyCode = (EditText) rootView.findViewById(ResUtils.getId("yd_binding_verifyCode"));
        btn_code = (TextView) rootView.findViewById(ResUtils.getId("yd_binding_btn_code"));
        btn_confirm = (Button) rootView.findViewById(ResUtils.getId("yd_binding_confirm_btn"));
        btn_skip = (TextView) rootView.findViewById(ResUtils.getId("yd_binding_skip"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same rule as the notice fragment: a listener must be set before the fragment is created.
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().setFinishOnTouchOutside(false);
        rootView = inflater.inflate(ResUtils.getLayout("yd_binding_phone"), container, false);
        // Sixty seconds in steps of one second; a fresh instance is made each time the view is
        // created.
        timeCount = new TimeCount(60000, 1000);
        initView();
        initEvent();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops any ticks still queued after the fragment is gone.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    /*获取验证码按钮的倒计时*/
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Ticks may still arrive after the fragment is detached, so both callbacks return
            // early when there is no activity.
            if (getActivity() == null) {
                return;
            }
            String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
            btn_code.setText(message);
            btn_code.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (getActivity() == null) {
                return;
            }
            // Disabled on every tick, so the button stays off for the whole countdown until
            // onFinish enables it again.
            btn_code.setEnabled(false);
            String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_str_second"));
            // Integer division on the remaining milliseconds; for example 59500 ms left shows "59"
            // followed by the seconds suffix.
            btn_code.setText(millisUntilFinished / 1000 + message);
        }
    }

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }
}
