/*
 * Stores the message and the confirm text until onCreate puts them into the views, then wires the
 * confirm button and the tip to their listeners. Setters called after the views exist change only
 * the fields. Neither control dismisses the dialog, so a listener that should close it must call
 * dismiss itself.
 */
package com.bravitor.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.account.util.ResUtils;

/**
 * A notice with one confirm button and a tip link under the message (the real-name rule on the
 * checkout screen). Whether a touch outside closes it is left to the caller.
 */
public class InfoDialog extends Dialog {

    private String messageStr;
    private String yesStr;

    /**
     * Both listeners may be null; their controls then do nothing.
     */
    private onYesOnclickListener yesOnclickListener;
    private onTipOnclickListener tipOnclickListener;
    private TextView message;
    private Button yes;
    private TextView tip;

    public InfoDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayout("yd_info_dialog"));

        initView();
        initData();
        initEvent();
    }

    private void initView() {
        message = (TextView) findViewById(ResUtils.getId("yd_info_dialog_message"));
        yes = (Button) findViewById(ResUtils.getId("yd_info_dialog_yes"));
        tip = (TextView) findViewById(ResUtils.getId("yd_info_dialog_tip"));
        // Lets a long notice scroll inside its view.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void initData() {
        // Null fields keep the layout's default texts.
        if (messageStr != null) {
            message.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });
        // The tip text is clickable on its own, separate from the confirm button.
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipOnclickListener != null) {
                    tipOnclickListener.onTipOnclick();
                }
            }
        });
    }

    //确定按钮被点击的接口
    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    //提示文字被点击的接口
    public interface onTipOnclickListener {
        void onTipOnclick();
    }

    /**
     * A null str keeps the current confirm text; the listener is always replaced.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    /**
     * Unlike the confirm setter, it takes no text; the tip's wording comes from the layout.
     */
    public void setTipOnclickListener(onTipOnclickListener onTipOnclickListener) {
        this.tipOnclickListener = onTipOnclickListener;
    }

    /**
     * Stored only; it reaches the view when onCreate runs.
     */
    public void setMessage(String message) {
        this.messageStr = message;
    }
}
