/*
 * Drives a password reset by phone: it requests a verification code for a mobile number, runs a
 * 60-second countdown on the code button once the server accepts that request, and submits the new
 * password as an MD5 hash together with the code. Code requests go through LoginSDKActivity's
 * service proxy along with codeTimerHandler, which receives the JsonResult on the main thread and
 * either starts timeCount or shows a toast. onCreateView creates timeCount before initView and
 * initEvent bind and wire the views, and onDestroy cancels it. A listener must be set before
 * onCreate runs.
 */
package com.bravitor.account.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.util.AppUtils;
import com.bravitor.account.util.GlobalUtils;
import com.bravitor.account.util.RegularUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ToastUtils;
import com.bravitor.account.util.YDLogger;
import com.bravitor.account.util.security.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveFragment extends BaseFragment {

    private ImageView yd_back;

    private EditText phone, verifyCode, password;
    private TextView btn_code;
    private ImageView yd_inputtype;
    /**
     * Tracks which state the password field was last switched to; it starts true, so the first
     * toggle masks the text.
     */
    private boolean showPwd = true;

    private Button btn_confirm;
    private View rootView;

    /**
     * Created in onCreateView and cancelled in onDestroy; users check it for null before starting
     * or cancelling it.
     */
    private CountDownTimer timeCount;


    public static RetrieveFragment newInstance(int orientation) {
        RetrieveFragment fragment = new RetrieveFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs on the main looper so the countdown can be started and views changed from network
     * results. Only JsonResult messages are handled: success starts the countdown, failure shows a
     * toast joining the resource text with the server message, and nothing is shown once the
     * fragment has no activity.
     */
    private Handler codeTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof JsonResult) {
                JsonResult jsonResult = (JsonResult) msg.obj;
                if (jsonResult.isSuccess()) {
                    if (timeCount != null) {
                        timeCount.start();
                    }
                } else if (getActivity() != null) {
                    String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_fail_to_get_business_code"));
                    ToastUtils.showShort(getActivity(), message + "：" + jsonResult.getMessage());
                }
            }
        }
    };


    /**
     * Flips showPwd and sets the eye icon and input type to match; the visible-password variation
     * shows the text, the password variation masks it.
     */
    private void showOrHiddenPwdWithInputType() {
        Log.e("hz", "showOrHiddenPwdWithInputType" );
        if (!showPwd) {
            showPwd = true;
            yd_inputtype.setImageResource(ResUtils.getDrawable("yd_openeye"));
            password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            showPwd = false;
            yd_inputtype.setImageResource(ResUtils.getDrawable("yd_closeeye"));
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    public void initEvent() {
        yd_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is reported to the listener's exit with false; the activity is not finished
                // here.
                onLoginFragmentListener.exit(false);
            }
        });

        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = phone.getText().toString();
                // An empty number and a number rejected by RegularUtils.isMobile get different
                // error texts; only a number passing both checks leads to a request.
                if (TextUtils.isEmpty(mobile)) {
                    String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_num_can_not_be_null"));
                    phone.setError(message);
                    phone.requestFocus();
                } else if (!TextUtils.isEmpty(mobile) && RegularUtils.isMobile(mobile) == false) {
                    String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_format_is_illegal"));
                    phone.setError(message);
                    phone.requestFocus();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        if (!TextUtils.isEmpty(mobile)) {
                            jsonObject.put("tel", mobile);
                        }
                        // codeType 1 is sent along with tel; the countdown does not start here but
                        // only when codeTimerHandler receives a successful result.
                        jsonObject.put("codeType", 1);
                        YDLogger.self("onClick jsonObject : " + jsonObject.toString());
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
                // The keyboard is hidden first, then mobile, code and password are checked in that
                // order, stopping at the first failure with an error on that field.
                AppUtils.hideKeyWord(getActivity(), v);
                String mobile = phone.getText().toString();
                String code = verifyCode.getText().toString();
                String pw = password.getText().toString();

                if (TextUtils.isEmpty(mobile) || !RegularUtils.isMobile(mobile)) {
                    String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                    phone.setError(message);
                    phone.requestFocus();
                } else if (TextUtils.isEmpty(code)) {
                    String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                    verifyCode.setError(message);
                    verifyCode.requestFocus();
                } else if (TextUtils.isEmpty(pw)) {
                    String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_psw"));
                    password.setError(message);
                    password.requestFocus();
                } else {
                    // A password rejected by GlobalUtils.checkPasswd gets a format error; an
                    // accepted one is hashed with MD5 and the same hash is sent as both passwd and
                    // checkPass, so the plain password is not put in the request.
                    if (GlobalUtils.checkPasswd(pw) && GlobalUtils.checkPasswd(pw)) {
                        String psw = MD5Utils.md5(pw);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("tel", mobile);
                            jsonObject.put("passwd", psw);
                            jsonObject.put("verifyCode", code);
                            jsonObject.put("checkPass", psw);
                            // retrieve takes no handler, so the reset result is not handled in
                            // this fragment.
                            LoginSDKActivity.mServiceProxy.retrieve(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_psw_input_error_tip"));
                        password.setError(message);
                        password.requestFocus();
                    }
                }
            }
        });

        yd_inputtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHiddenPwdWithInputType();
            }
        });
    }

    public void initView() {
        yd_back = (ImageView) rootView.findViewById(ResUtils.getId("yd_reset_back"));
        btn_code = (TextView) rootView.findViewById(ResUtils.getId("yd_reset_btn_code"));
        phone = (EditText) rootView.findViewById(ResUtils.getId("yd_reset_phone"));
        verifyCode = (EditText) rootView.findViewById(ResUtils.getId("yd_reset_verifyCode"));
        password = (EditText) rootView.findViewById(ResUtils.getId("yd_reset_password"));
        yd_inputtype = (ImageView) rootView.findViewById(ResUtils.getId("yd_reset_inputtype"));
        btn_confirm = (Button) rootView.findViewById(ResUtils.getId("yd_reset_confirm_btn"));
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        getActivity().setFinishOnTouchOutside(false);

        rootView = inflater.inflate(ResUtils.getLayout("yd_resetpassword"), container, false);
        // 60000 ms in total with 1000 ms steps; each tick shows whole seconds left, so 59400 ms
        // remaining shows 59, until onFinish restores the button.
        timeCount = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        // initView has to run before initEvent, because the listeners are attached to the views it
        // assigns.
        initView();
        initEvent();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeCount != null) {
            // Cancelling stops pending ticks, so the timer no longer touches btn_code after the
            // fragment is destroyed.
            timeCount.cancel();
        }
    }

    /*定义一个倒计时的内部类*/
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Timer callbacks may arrive after the fragment detaches; with no activity the
            // resource lookup cannot run, so the update is skipped.
            if (getActivity() == null) {
                return;
            }
            String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
            // Restores the send-code label and re-enables the button so a new code can be
            // requested.
            btn_code.setText(message);
            btn_code.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示 millisUntilFinished 即为当前倒计时剩余的毫秒数
            if (getActivity() == null) {
                return;
            }
            // The button is disabled on every tick, which blocks repeated code requests while the
            // countdown runs; the label is whole seconds left plus a suffix string, so 42700 ms
            // gives 42.
            btn_code.setEnabled(false);
            String message = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_str_second"));
            btn_code.setText(millisUntilFinished / 1000 + message);
        }
    }

    /**
     * Must be called before the fragment's onCreate, which throws when no listener is set.
     */
    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }
}
