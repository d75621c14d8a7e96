/*
 * Builds the real-name notice from the login JSON passed to newInstance. onCreateView reads
 * identityBoxSwitch from that JSON before it inflates the layout, so initView and initEvent see
 * the final value. A switch of 1 removes the "later" button. The "go" button hands the switch on
 * to LoginSDKActivity.goRealNameFragment. The listener must be set through
 * setOnLoginFragmentListener before onCreate runs.
 */
package com.bravitor.account.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** After login, when the account has no real name: go to the real-name screen, or (box switch 0) go on. */
public class AuthenticationNoticeFragment extends BaseFragment {

    /**
     * The inflated layout; initView looks up both buttons in it, so it must be assigned before
     * initView runs.
     */
    private View rootView;
    private Button btn_realname;
    private Button btn_later;
    /**
     * Stays 0 on a fresh instance when the key is missing, is not a number, or the JSON fails to
     * parse.
     */
    private int identityBoxSwitch;

    public static AuthenticationNoticeFragment newInstance(String loginJson) {
        AuthenticationNoticeFragment fragment = new AuthenticationNoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("loginJson", loginJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void initView() {
        btn_realname = (Button) rootView.findViewById(ResUtils.getId("yd_authentication_notice_go"));
        btn_later = (Button) rootView.findViewById(ResUtils.getId("yd_authentication_notice_later"));
        // Only the value 1 hides the way out; 0 and any other value keep "later" visible.
        if (identityBoxSwitch == 1) {
            btn_later.setVisibility(View.GONE);
        }
    }

    public void initEvent() {
        btn_realname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same switch on, so the real-name screen gets the same choice about
                // skipping.
                LoginSDKActivity.goRealNameFragment(identityBoxSwitch);
            }
        });

        btn_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws when the fragment is created without a listener. A fragment the framework
        // recreates on its own uses the no-argument constructor and so has none either.
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set on the host activity so that a tap outside its window does not finish it.
        getActivity().setFinishOnTouchOutside(false);
        String loginJson = getArguments().getString("loginJson");
        try {
            identityBoxSwitch = new JSONObject(loginJson).optInt("identityBoxSwitch");
        } catch (JSONException e) {
            Log.e("hz", "loginJson: " + e);
        }
        rootView = inflater.inflate(ResUtils.getLayout("yd_authentication_notice"), container, false);
        // initView must come before initEvent, because initEvent attaches listeners to the buttons
        // initView found.
        initView();
        initEvent();
        return rootView;
    }

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }
}
