/*
 * Shows a draggable floating button in an activity's application window that docks to a screen
 * edge and opens a share dialog which copies a stored download link to the clipboard. One instance
 * is built through getInstance, whose init attaches the view to the WindowManager and starts a
 * one-shot timer; the timer posts to a main-thread handler that dims the button to 70% opacity and
 * aligns its image to the nearer side. Touch events cancel that timer, move the window while the
 * finger moves, snap it to the left or right edge on release and restart the timer; a release that
 * moved under 3 px lets the click open the dialog. Image URLs, dialog text and the download link
 * come from stored preference strings, with bundled drawables and text used when they are missing.
 * destroy removes the view, stops the timer and clears the instance so the next getInstance builds
 * a new one.
 */
package com.bravitor.account.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.account.net.LoadImagesTask;
import com.bravitor.account.util.DimenUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ScreenUtils;
import com.bravitor.account.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFloatView implements View.OnTouchListener {
    private Context mContext;
    private WindowManager mWindowManager;
    //定时器
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Message codes for mTimerHandler; the timer task only ever sends HANDLER_TYPE_HIDE_LOGO.
     */
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    /**
     * Replaced on every getInstance call, so the dialog and clipboard use the activity passed
     * last, while the window stays with the WindowManager taken from the activity current at init.
     */
    private static Activity mCurActivity;
    /**
     * Gates the dimming in mTimerHandler; timerForHide sets it to true before scheduling.
     */
    private boolean mCanHide = true;
    //最外层容器
    private LinearLayout mContentLayout;
    private ImageView mIvFloatLogo;
    private WindowManager.LayoutParams mWmParams;
    //屏幕宽高
    private int mScreenHeight;
    private int mScreenWidth;
    private boolean mIsRight;
    //触摸事件
    private boolean isClick = false;
    private float mStartX, mStartY, mStopX, mStopY;
    private float mTouchStartX, mTouchStartY, mTouchCurrentX, mTouchCurrentY;
    /**
     * Reset at ACTION_DOWN and set at ACTION_UP when the finger moved 3 px or more; the click
     * listener runs after onTouch returns false for the up event, so it reads the value set for
     * that same gesture.
     */
    private boolean mDraging;
    private Bitmap inviteBg;
    private Bitmap inviteImg;

    private static ShareFloatView mShareFloatViewInstance;

    private boolean isInitSuccess = false;

    /**
     * Builds and attaches the view only on the first call after startup or after destroy; later
     * calls just swap mCurActivity.
     */
    public static synchronized ShareFloatView getInstance(Context context, Activity activity) {
        mCurActivity = activity;
        if (null == mShareFloatViewInstance) {
            mShareFloatViewInstance = new ShareFloatView(context);
            mShareFloatViewInstance.init(context);
        }
        return mShareFloatViewInstance;
    }

    /**
     * Screen size from ScreenUtils is what the half-width snapping and side detection compare
     * against.
     */
    private ShareFloatView(Context context) {
        mContext = context;
        mScreenHeight = ScreenUtils.getScreenHeight(context);
        mScreenWidth = ScreenUtils.getScreenWidth(context);
        mTimer = new Timer();
    }

    private void init(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mCurActivity.getSystemService(Context.WINDOW_SERVICE);
        mWmParams = new WindowManager.LayoutParams();
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mWmParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so focus and key input stay with the activity window underneath.
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        // Starts at the right edge a tenth of the way down, e.g. a 1080 x 1920 display gives x =
        // 1080, y = 192.
        mWmParams.y = screenHeight / 10;
        mWmParams.x = screenWidth;
        mContentLayout = (LinearLayout) LayoutInflater.from(mCurActivity).inflate(ResUtils.getLayout("yd_share_menu_view"), null);
        mIvFloatLogo = (ImageView) mContentLayout.findViewById(ResUtils.getId("yd_share_float_manu"));
        mContentLayout.setOnTouchListener(this);
        mContentLayout.setOnClickListener(mClickListener);
        mWindowManager.addView(mContentLayout, mWmParams);

        if (null == mTimer) {
            mTimer = new Timer();
        }
        //标识初始化成功
        isInitSuccess = true;
        // Schedules the first dimming six seconds after the view appears.
        timerForHide();
        try {
            // A stored string that is not valid JSON or lacks inviteImgUrl throws JSONException
            // and falls back to the bundled drawable, as an empty URL does.
            String str = PreferenceUtils.getPrefString("backgroud_url", "");
            JSONObject jobj = new JSONObject(str);
            String inviteImgUrl = jobj.getString("inviteImgUrl");
            if (!TextUtils.isEmpty(inviteImgUrl)) {
                new LoadImagesTask(mIvFloatLogo).execute(inviteImgUrl);
            } else {
                mIvFloatLogo.setBackgroundResource(ResUtils.getDrawable("yd_invite_bg"));
            }
        } catch (JSONException e) {
            mIvFloatLogo.setBackgroundResource(ResUtils.getDrawable("yd_invite_bg"));
        }
    }


    private void removeFloatView() {
        // Makes a repeated destroy a no-op once the view is gone or hidden.
        if (null == mContentLayout || mContentLayout.getVisibility() == View.GONE) {
            return;
        }
        try {
            mContentLayout.setVisibility(View.GONE);
            mWindowManager.removeView(mContentLayout);
            // Clearing the reference makes mTimerHandler ignore any message still queued.
            mContentLayout = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeTimerTask() {
        if (null == mTimerTask) {
            return;
        }
        mTimerTask.cancel();
        mTimerTask = null;
    }

    final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before init finishes or after removal are dropped.
            if (!isInitSuccess) {
                return;
            }
            if (mContentLayout == null) {
                return;
            }
            // The switch only logs; the dimming below runs for any message that passes the guards.
            switch (msg.what) {
                case HANDLER_TYPE_HIDE_LOGO:
                    Log.e("hz", "HANDLER_TYPE_HIDE_LOGO");
                    break;
            }
            if (mCanHide) {
                // Side is judged by the window x against half the width, e.g. width 1080 and x =
                // 1080 gives right, so the image is pinned to the right of its FrameLayout parent.
                mIsRight = mWmParams.x >= mScreenWidth / 2;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
                if (mIsRight) {
                    params.gravity = Gravity.RIGHT;
                } else {
                    params.gravity = Gravity.LEFT;
                }
                mIvFloatLogo.setLayoutParams(params);
                mWmParams.alpha = 0.7f;
                // Skips the layout update when the view is no longer attached, where
                // updateViewLayout would fail.
                if (mContentLayout.isAttachedToWindow()) {
                    mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                }
            }
        }
    };

    private void timerForHide() {
        mCanHide = true;
        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        try {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = mTimerHandler.obtainMessage();
                    msg.what = HANDLER_TYPE_HIDE_LOGO;
                    mTimerHandler.sendMessage(msg);
                    // The task cancels itself after its first run, so the three-second period is
                    // not repeated and the view dims once per schedule. It leaves mTimerTask to the
                    // main thread, which may already hold a newer task there.
                    cancel();
                }
            };
            if (mCanHide) {
                // First run after 6 s; the task cancels itself in run, so the 3 s period never
                // fires again.
                mTimer.schedule(mTimerTask, 6 * 1000, 3 * 1000);
            }
        } catch (Exception ignored) {
        }
    }

    private void createAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCurActivity);
        // The dialog is shown with its default content, then the window is resized, centred and
        // given this inflated view as its content.
        View view = LayoutInflater.from(mCurActivity).inflate(ResUtils.getLayout("yd_share"), null);
        View view_copy = view.findViewById(ResUtils.getId("yd_share_copy_btn"));
        CheckBox cancel = (CheckBox) view.findViewById(ResUtils.getId("yd_share_check_box"));
        ImageView bgImage = (ImageView) view.findViewById(ResUtils.getId("yd_share_layout"));
        TextView textView = (TextView) view.findViewById(ResUtils.getId("yd_share_copy_text"));
        final AlertDialog dialog = builder.create();
        dialog.show();
        view_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipBoard();
                dialog.cancel();
            }
        });
        // Ticking the check box closes the dialog and tears down the floating view and timer
        // through destroy.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                destroy();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 300 x 200 dp, converted to pixels for the current activity's density.
        lp.width = DimenUtils.dp2px(mCurActivity, 300);
        lp.height = DimenUtils.dp2px(mCurActivity, 200);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setContentView(view);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The same stored JSON supplies the background URL and the message text; each lookup falls
        // back separately when its key is missing or empty.
        String str = PreferenceUtils.getPrefString("backgroud_url", "");
        try {
            JSONObject jobj = new JSONObject(str);
            String inviteBgUrl = jobj.getString("inviteBgUrl");
            if (!TextUtils.isEmpty(inviteBgUrl)) {
                new LoadImagesTask(bgImage).execute(inviteBgUrl);
            } else {
                bgImage.setBackgroundResource(ResUtils.getDrawable("yd_share_bg"));
            }
        } catch (JSONException e) {
            bgImage.setBackgroundResource(ResUtils.getDrawable("yd_share_bg"));
        }

        try {
            JSONObject jobj = new JSONObject(str);
            String content = jobj.getString("inviteContent");
            if (!TextUtils.isEmpty(content)) {
                textView.setText(content);
            } else {
                textView.setText("亲爱的玩家，点击复制按钮，即可获得本游戏的下载地址，要分享给好友哦，备注：链接需在浏览器中打开");
            }
        } catch (JSONException e) {
            textView.setText("亲爱的玩家，点击复制按钮，即可获得本游戏的下载地址，要分享给好友哦，备注：链接需在浏览器中打开");
        }
    }

    private void copyToClipBoard() {
        // Preferences are initialised with the current activity before reading download_url.
        PreferenceUtils.initPreferenceUtils(mCurActivity);
        String url = PreferenceUtils.getPrefString("download_url", "");
        // With no stored link nothing is copied and a failure toast is shown.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showLong(mContext, "复制失败");
            return;
        }
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) mCurActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("Label", url);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);
        ToastUtils.showLong(mContext, "复制成功");
    }

    public void destroy() {
        removeFloatView();
        // A cancelled Timer cannot schedule again, so the instance is also cleared and the next
        // getInstance creates a new Timer in the constructor.
        mTimer.cancel();
        mShareFloatViewInstance = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event cancels a pending dim, so the button stays fully visible while being
        // handled.
        removeTimerTask();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDraging = false;
                mTouchStartX = (int) event.getRawX();
                mTouchStartY = (int) event.getRawY();
                mStartX = (int) event.getRawX();
                mStartY = (int) event.getRawY();
                isClick = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchCurrentX = (int) event.getRawX();
                mTouchCurrentY = (int) event.getRawY();
                // Moves by the change since the last event, e.g. a finger going from 500 to 520
                // adds 20 to x; the start point is then reset so the next move adds only new
                // movement.
                mWmParams.x += (mTouchCurrentX - mTouchStartX);
                mWmParams.y += (mTouchCurrentY - mTouchStartY);
                mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                mTouchStartX = mTouchCurrentX;
                mTouchStartY = mTouchCurrentY;
                isClick = true;
                break;
            case MotionEvent.ACTION_UP:
                timerForHide();
                mStopX = event.getRawX();
                mStopY = event.getRawY();
                // Snaps to the nearer edge, e.g. width 1080 and a release at x = 600 gives 600 >=
                // 540, so x becomes 1080; a release at 400 sets x to 0.
                if (mWmParams.x >= mScreenWidth / 2) {
                    mWmParams.x = mScreenWidth;
                    mIsRight = true;
                } else {
                    mIsRight = false;
                    mWmParams.x = 0;
                }
                // Restores full opacity after a dimming; the restarted timer dims again six
                // seconds later.
                mWmParams.alpha = 1.0f;
                mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                // A change of 3 px or more in the screen position between down and up counts
                // as a drag, which blocks the click.
                if (Math.abs(mStartX - mStopX) >= 3 || Math.abs(mStartY - mStopY) >= 3) {
                    mDraging = true;
                }
                break;
        }
        // Returning false lets the view's own handling run, which delivers the click to
        // mClickListener.
        return false;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only when the clicked view's id matches yd_share_float, and only if the gesture
            // was not a drag.
            if (v.getId() == ResUtils.getId("yd_share_float")) {
                if (!mDraging) {
                    createAlertDialog();
                }
            }
        }
    };
}
