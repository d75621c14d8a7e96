/*
 * Shows a title and a scrollable, left-aligned message from the yd_tip_dialog layout, with a close
 * button that calls back a listener. setTitle and setMessage only store strings that onCreate
 * copies into the views, so they take effect only if called before the dialog is first created.
 * The close button does not dismiss the dialog itself; that is left to the listener.
 */
package com.bravitor.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.account.util.ResUtils;

public class TipsDialog extends Dialog {

    private String titleStr;
    private String messageStr;

    /**
     * Null until setNoOnclickListener is called; the close button then does nothing and the dialog
     * stays open.
     */
    private onNoOnclickListener noOnclickListener;
    private Button close;
    private TextView titleTV;
    private TextView message;

    public TipsDialog(@NonNull Context context) {
        super(context);
    }

    public TipsDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayout("yd_tip_dialog"));
        //按空白处不能取消对话框
        setCanceledOnTouchOutside(false);

        // initView must run first because initData and initEvent use the views it looks up.
        initView();
        initData();
        initEvent();
    }

    //初始化界面控件
    private void initView() {
        close = (Button) findViewById(ResUtils.getId("yd_tip_dialog_close"));
        titleTV = (TextView) findViewById(ResUtils.getId("yd_tip_dialog_atitle"));
        message = (TextView) findViewById(ResUtils.getId("yd_tip_dialog_message"));
        // Lets long messages scroll inside the fixed text view.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        message.setGravity(Gravity.LEFT);
    }

    private void initData() {
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        if (messageStr != null) {
            message.setText(messageStr);
        }
    }

    private void initEvent() {
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    //关闭按钮被点击的接口
    public interface onNoOnclickListener {
        void onNoClick();
    }


    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
        this.noOnclickListener = onNoOnclickListener;
    }

    //设置Theme标题提示
    public void setTitle(String title) {
        this.titleStr = title;
    }

    //设置Content提示
    public void setMessage(String message) {
        this.messageStr = message;
    }
}
