/*
 * Keeps the title, message and button texts given through the setters in fields until onCreate
 * builds the views. onCreate then copies every non-null text into the views and wires both
 * buttons. Texts set after the views exist change only the fields, not what is on screen. A text
 * left null keeps the layout's own default.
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
 * A question with a yes and a no button. Both buttons only call their listeners; closing the
 * dialog is up to them.
 */
public class BoxDialog extends Dialog {

    private String titleStr;
    private String messageStr;
    private String yesStr;
    private String noStr;

    /**
     * Either listener may be null; its button then does nothing, and the dialog stays open.
     */
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;
    private TextView titleTV;
    private TextView message;
    private Button yes;
    private Button no;

    public BoxDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayout("yd_box_dialog"));

        initView();
        // Texts and listeners set before show() are put into the views here.
        initData();
        initEvent();
    }

    private void initView() {
        titleTV = (TextView) findViewById(ResUtils.getId("yd_box_dialog_title"));
        message = (TextView) findViewById(ResUtils.getId("yd_box_dialog_message"));
        yes = (Button) findViewById(ResUtils.getId("yd_box_dialog_yes"));
        no = (Button) findViewById(ResUtils.getId("yd_box_dialog_no"));
        // Lets a long message scroll inside its view.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void initData() {
        // A null field leaves the text from the layout in place.
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        if (messageStr != null) {
            message.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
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
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    //确定按钮被点击的接口
    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    //取消按钮被点击的接口
    public interface onNoOnclickListener {
        void onNoClick();
    }

    /**
     * A null str keeps the earlier or default text, while the listener is replaced in every case.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        if (str != null) {
            noStr = str;
        }
        this.noOnclickListener = onNoOnclickListener;
    }

    /**
     * Overloads Dialog.setTitle for String arguments. It only stores the text for initData and
     * leaves the window title untouched.
     */
    public void setTitle(String title) {
        this.titleStr = title;
    }

    /**
     * Stored only; it reaches the view when onCreate runs.
     */
    public void setMessage(String message) {
        this.messageStr = message;
    }
}
