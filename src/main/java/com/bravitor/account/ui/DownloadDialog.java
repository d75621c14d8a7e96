/*
 * Fixes isMustUpdate at construction. That value decides whether back presses and touches outside
 * can cancel the dialog, and whether the "no" button is hidden. Title, message and progress text
 * are kept in fields, so values set before onCreate appear when the views are built. reSetTitle
 * and setDownloadProgress also write straight into the views once they exist. Pressing "yes"
 * switches the dialog to its progress state for good. From then on the progress text is the only
 * control left, and tapping it calls the install listener.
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
 * The update dialog. "Update now" hides both buttons and shows the progress text, which the
 * caller fills through setDownloadProgress; a tap on that text calls the install listener.
 * With isMustUpdate 1 the dialog cannot be dismissed and has no "later" button.
 */
public class DownloadDialog extends Dialog {

    /**
     * Only the value 1 changes behaviour; it is read in the constructor and again in initView.
     */
    private final int isMustUpdate;
    private String titleStr;
    private String messageStr;
    /**
     * Kept so that progress set before onCreate still shows once initData runs.
     */
    private String progressStr;

    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;
    private onInstallListener installListener;
    private TextView titleTV;
    private TextView message;
    private Button yes;
    private Button no;
    private TextView progress;

    public DownloadDialog(@NonNull Context context, int isMustUpdate) {
        super(context);
        this.isMustUpdate = isMustUpdate;
        // Disabling both ways of cancelling leaves no built-in way to close the dialog; any other
        // value keeps the Dialog defaults.
        if (isMustUpdate == 1) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayout("yd_download_dialog"));

        initView();
        initData();
        initEvent();
    }

    private void initView() {
        titleTV = (TextView) findViewById(ResUtils.getId("yd_download_dialog_title"));
        message = (TextView) findViewById(ResUtils.getId("yd_download_dialog_message"));
        yes = (Button) findViewById(ResUtils.getId("yd_download_dialog_yes"));
        no = (Button) findViewById(ResUtils.getId("yd_download_dialog_no"));
        progress = (TextView) findViewById(ResUtils.getId("yd_download_dialog_progress"));
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Hidden as well as non-cancelable, so with 1 the user can only press "yes".
        if (isMustUpdate == 1) {
            no.setVisibility(View.GONE);
        }
    }

    private void initData() {
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        if (messageStr != null) {
            message.setText(messageStr);
        }
        if (progressStr != null) {
            progress.setText(progressStr);
        }
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are hidden before the listener runs, so the progress line shows even
                // when no listener is set; nothing here brings the buttons back.
                yes.setVisibility(View.GONE);
                no.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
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
        // The only control left after "yes", so install or any retry must go through this
        // listener.
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (installListener != null) {
                    installListener.onInstallOnclick();
                }
            }
        });
    }

    //立即更新按钮被点击的接口
    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    //稍后再说按钮被点击的接口
    public interface onNoOnclickListener {
        void onNoClick();
    }

    //进度文字被点击的接口（安装或重试）
    public interface onInstallListener {
        void onInstallOnclick();
    }

    public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
        this.noOnclickListener = onNoOnclickListener;
    }

    public void setOnInstallListener(onInstallListener onInstallListener) {
        this.installListener = onInstallListener;
    }

    /**
     * Stores the title only; on a dialog that is already showing, use reSetTitle instead.
     */
    public void setTitle(String title) {
        this.titleStr = title;
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    // Unlike setTitle, also updates a dialog that is already showing.
    public void reSetTitle(String title) {
        this.titleStr = title;
        if (titleTV != null) {
            titleTV.setText(title);
        }
    }

    /**
     * Before onCreate the view is null, and the text waits for initData. Afterwards it is set
     * directly, which must happen on the main thread like any view update.
     */
    public void setDownloadProgress(String text) {
        this.progressStr = text;
        if (progress != null) {
            progress.setText(text);
        }
    }
}
