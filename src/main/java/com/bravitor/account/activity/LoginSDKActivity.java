/*
 * Runs an account SDK's login screen and routes the server responses that come back to it. The
 * static entry points `login` and `realNameAuthentication` store the caller's activity,
 * application context and callback in static fields, then launch this activity. `initView` sizes
 * the window, creates the shared `UserCenterWebView` and `LoginServiceProxy` with `mainHandler`,
 * and sends a device activation request; `initEvent` then picks the first fragment. Network
 * results reach `mainHandler` as `what` 6 and pass through `httpServerCallback`, which updates
 * preferences, swaps fragments and reports to the stored `YDAccountCallback`. Nearly all state is
 * static, so the static helpers need an entry point and `initView` to have run first.
 */
package com.bravitor.account.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.account.jsbridge.MarshallableString;
import com.bravitor.account.jsbridge.ServerCallback;
import com.bravitor.account.listener.OnLoginFragmentListener;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.listener.YDAccountModel;
import com.bravitor.account.listener.YDAccountSwitchCallback;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.net.LoginServiceProxy;
import com.bravitor.account.net.YdPayHttpUsage;
import com.bravitor.account.ui.AuthenticationNoticeFragment;
import com.bravitor.account.ui.BaseFragment;
import com.bravitor.account.ui.BindingFragment;
import com.bravitor.account.ui.FloatView;
import com.bravitor.account.ui.LoginFragment;
import com.bravitor.account.ui.MoregameFragment;
import com.bravitor.account.ui.RealNameFragment;
import com.bravitor.account.ui.RetrieveFragment;
import com.bravitor.account.ui.ShareFloatView;
import com.bravitor.account.ui.UserCenterWebView;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.DimenUtils;
import com.bravitor.account.util.GlobalUtils;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;
import com.bravitor.account.util.ScreenUtils;
import com.bravitor.account.util.ToastUtils;
import com.bravitor.account.util.UserInfoUtils;
import com.bravitor.account.util.security.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every login-flow screen in one container view. It implements the fragment listener so that
 * the fragments can ask it to switch screens or to exit.
 */
public class LoginSDKActivity extends BaseActivity implements OnLoginFragmentListener {

	/**
	 * This and the next two fields cache the fragments that `startFragment` creates, so navigating
	 * back to a screen reuses the same instance.
	 */
	private LoginFragment mLoginFragment;
	private BindingFragment mBindingFragment;
	private MoregameFragment mMoregameFragment;
	/**
	 * The fragment most recently placed in the container by `startFragment` or a `go*` method.
	 * `onBackPressed`, `exit` and the service proxy's current-fragment hook all read it.
	 */
	private BaseFragment currentFragment;
	/**
	 * The type codes 0 to 3 are also the `resultType` values passed to `onSuccess` and `onError`.
	 * A quick registration arrives with server type 4 but is reported as 3.
	 */
	public static final int CALLBACK_TYPE_LOGIN = 0;
	public static final int CALLBACK_TYPE_REGISTER = 1;
	public static final int CALLBACK_TYPE_RETRIEVE = 2;
	public static final int CALLBACK_TYPE_QUICK_REGISTER = 3;
	/**
	 * `initView` sets this from the real configuration. `login` and `realNameAuthentication` reset
	 * it to 0, which is the platform's `SCREEN_ORIENTATION_LANDSCAPE` value, before the activity
	 * starts.
	 */
	public static int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	protected static final String TAG = "LoginSDKActivity";
	/**
	 * Set in `initView`. `httpServerCallback`, the `go*` methods and `getOrientation` dereference
	 * it, so they need this activity to have been created.
	 */
	private static LoginSDKActivity loginActivity;
	/**
	 * The caller's activity, not this one. It is handed to the web view, the service proxy, the
	 * float views and the announcement dialog.
	 */
	private static Activity mActivity = null;
	private static Context mContext = null;
	private static YDAccountCallback mYDAccountCallback = null;
	private static YDAccountSwitchCallback mYDAccountSwitchCallback;
	/**
	 * Set only in `initView` and never cleared in this class. The bind methods return early while
	 * it is false, because `mServiceProxy` does not exist yet.
	 */
	private static boolean isInitSuccess=false;
	public static LoginServiceProxy mServiceProxy= null;
	/**
	 * Becomes true on each successful login, registration or real-name path. `onDestroy` reports
	 * `onCancel` while it is still false, then resets it for the next launch.
	 */
	private static boolean login_flag = false;
	private static FloatView mFloatViewInstance;
	private static ShareFloatView mShareFloatViewInstance;
	private static UserCenterWebView mUserCenterWebView;
	/**
	 * Makes `initEvent` open the real-name screen instead of the login screen.
	 * `realNameAuthentication` sets it and `login` clears it.
	 */
	private static boolean authentication_flag = false;

	private RetrieveFragment mRetrieveFragment;
	private AuthenticationNoticeFragment mAuthenticationNoticeFragment;

	@Override
	public void initView() {
		// `requestWindowFeature` has to run before `setContentView`; the platform rejects window
		// features requested after content is added.
		Configuration configuration = getResources().getConfiguration();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		loginActivity=this;

		// Maps the current configuration to an `ActivityInfo` constant. For example, a landscape
		// device gives `SCREEN_ORIENTATION_LANDSCAPE`, and `initView` then applies the 0.85 by
		// 0.65 window size.
		if (configuration.orientation==Configuration.ORIENTATION_LANDSCAPE){
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}else{
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		GlobalUtils.setScreenOrientation(this, orientation);
		setContentView(ResUtils.getLayout("yd_activity_login"));
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			GlobalUtils.setDisplayPartams(this, 0.85, 0.65);
		} else if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			GlobalUtils.setDisplayPartams(this, 0.9);
		}else{
			GlobalUtils.setDisplayPartams(this);
		}
		// Both singletons take `mainHandler`, which is how their asynchronous results come back to
		// `httpServerCallback`.
		mUserCenterWebView = UserCenterWebView.getInstance(mActivity, mainHandler);
		mUserCenterWebView.setmOrientation(orientation);
		mServiceProxy = LoginServiceProxy.getInstance(mActivity, mainHandler);
		isInitSuccess = true;
		// Sends platform 2, the package name and the package signature for device activation. The
		// `callbackType` 7 branch, which logs `DEVICE_ACTIVE`, sets `YdPay.isInitSucc` from the
		// result.
		String sign = PackageUtils.getSign(loginActivity);
		String packageName = PackageUtils.getPackageName(loginActivity);
		try {
			JSONObject js = new JSONObject();			
			js.put("platform", 2);
			js.put("packageName", packageName);
			js.put("sign", sign);
			mServiceProxy.deviceActive(js.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Stops any running heartbeat countdown and sets its timer to 2000. `onDestroy` calls
		// `HeartBeatReport.toGetTimeInterval` when the screen goes away.
		if (HeartBeatReport.countDownTimer != null){
			HeartBeatReport.countDownTimer.cancel();
			Log.e("hz", "countDownTimer.cancel");
		}
		HeartBeatReport.timer = 2000;
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void initEvent() {
		// Also reached through `mainHandler` `what` 13 from `exit(false)`, which sends the user
		// back to the first screen. `TIMEOUT_FLAG` is consumed once: it opens the real-name screen
		// with 1, then is cleared so later entries pass 0.
		if (authentication_flag){
			if (HeartBeatReport.TIMEOUT_FLAG){
				goRealNameFragment(1);
				HeartBeatReport.TIMEOUT_FLAG = false;
			}else
				goRealNameFragment(0);			
		}else
			startFragment(LoginFragment.newInstance(orientation));
	}

	/**
	 * Clears the real-name mode and sets up resource lookup, app id, open key, preferences and
	 * screen metrics before the activity starts. If a previous session is still marked
	 * `login_status`, it sends a logout event. `startActivity` returns at once, so that check runs
	 * before the new activity's `initView`.
	 */
	public static void login(Activity activity, String appid, String openkey, YDAccountCallback callback) {
		authentication_flag = false;
		ResUtils.setPkgName(activity, activity
				.getPackageName());
		
		Intent intent = new Intent(activity, LoginSDKActivity.class);
		intent.setComponent(new ComponentName(activity.getPackageName(),
				"com.bravitor.account.activity.LoginSDKActivity"));
		orientation = 0;
		intent.putExtra("orientation", orientation);
		AccountUtils.setAPPID(appid);
		AccountUtils.setOpenKey(openkey);
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mYDAccountCallback = callback;
		PreferenceUtils.initPreferenceUtils(mContext);
		ScreenUtils.initScreenUtils(mContext);		
		activity.startActivity(intent);
		if(PreferenceUtils.getPrefBoolean("login_status", false)){
			YdPayHttpUsage.onEventLogout();
		}
	}
	
	/**
	 * Uses the stored context when an entry point has run, otherwise the given activity's. Message
	 * 7 then destroys the float view and sets `login_status` to false on the main thread.
	 */
	public static void logout(Activity activity) {

		if (mContext == null) {
			PreferenceUtils.initPreferenceUtils(activity.getApplicationContext());
		}else {
			PreferenceUtils.initPreferenceUtils(mContext);
		}		
		String cur_account = PreferenceUtils.getPrefString("cur_account", "{}");
		try {
			JSONObject curAccount = new JSONObject(cur_account);
			String uid = curAccount.optString("uid");
			//取消自动登录
			PreferenceUtils.setPrefBoolean("auto_logined_"+ uid, false);				
		} catch (JSONException e) {
			e.printStackTrace();
		}
					
		//调用注销
		YdPayHttpUsage.onEventLogout();	
		HeartBeatReport.timer = 2000;
		mainHandler.sendEmptyMessage(7);
	}
	
	//绑定GameUserId
	public static boolean bindGameUserId(String gameuserid){
		// Returns true only when the request was sent: the SDK is initialised, `login_status` is
		// set and `cur_account` is non-empty. The server's answer arrives later in `callbackType`
		// 6, which caches the request on failure.
		if(!isInitSuccess){
			return false;
		}
		boolean result = false;
		try {
			if(PreferenceUtils.getPrefBoolean("login_status", false)){
				String cur_account = PreferenceUtils.getPrefString("cur_account", "");
				if(!cur_account.equals("")){
					JSONObject curAccount = new JSONObject(cur_account);	
					String userName = curAccount.optString("userName");
					String uid = curAccount.optString("uid");
					JSONObject js = new JSONObject();
					js.put("userName", userName);
					js.put("uid", uid);
					js.put("gameUid", gameuserid);
					mServiceProxy.bindGameUserId(js.toString());
					result = true;
				}
			}			
		} catch (JSONException e) {
			result = false;
		}
		return result;
	}

	/**
	 * 再次绑定缓存中未绑定成功的GameUserId
	 */
	public static void reBindGameUserId(){
		// `bind_game_info` holds the whole JSON request of a failed bind, so it is sent again
		// as-is. It is called after every successful login.
		if(!isInitSuccess){
			return;
		}
		String gameuserid = PreferenceUtils.getPrefString("bind_game_info", "");
		if(!gameuserid.equals("")){
			mServiceProxy.bindGameUserId(gameuserid);
		}

	}

	/**
	 * Consumed once: the first call returns true (the default) and stores false, so every later
	 * call returns false. The login branch calls it only when the account has no phone number,
	 * because of short-circuit evaluation.
	 */
	private static boolean needBindingPhoneFragment() {
		boolean needBindingPhoneFragment = PreferenceUtils.getPrefBoolean("is_show_bindphone", true);
		if (needBindingPhoneFragment) {
			PreferenceUtils.setPrefBoolean("is_show_bindphone", false);
		}
		return needBindingPhoneFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the login fragment. If none exists yet, one is made here, and
		// `startFragment` later reuses it because the field is then non-null.
		if (mLoginFragment == null){
			mLoginFragment = LoginFragment.newInstance(orientation);
		}
		mLoginFragment.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		// Back does nothing on the login, real-name and binding screens. On any other screen it
		// returns to the cached login fragment.
		if (currentFragment instanceof LoginFragment) {
			return;
		}
		if (currentFragment instanceof RealNameFragment){
			return;
		}
		if (currentFragment instanceof BindingFragment){
			return;
		}
		else {
			startFragment(mLoginFragment);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, whether the screen closed after a success or was cancelled.
		HeartBeatReport.toGetTimeInterval();
		if (login_flag == false)
			mYDAccountCallback.onCancel();
		login_flag = false;
	}

	public void toShowFloat(){
		// Replaces any existing float view rather than stacking a second one. The share and
		// announcement results are read by the invitation (12) and notice (13) branches of
		// `httpServerCallback`.
		if (mFloatViewInstance != null)
		{
			mFloatViewInstance.destroy();
			mFloatViewInstance = null;
		}
		mFloatViewInstance = FloatView.getInstance(mContext, mActivity, mainHandler);
		
		//调用邀请好友
		mServiceProxy.toShare();
		//调用获取公告
		mServiceProxy.getAnnouncement();
	}

	/**
	 * 根据CallbackType值区分几个接口 包括：0登录、1注册、2找回密码、4快速注册（回调时按3上报）
	 */

	private static void httpServerCallback(Message msg){
		// Types 6, 7, 9, 10, 11, 12 and 13 handle their own result and return early. Types 0 to 4
		// and any unlisted type fall through to the shared block at the end, which reports
		// `onSuccess` or `onError`; unlisted types are reported as a login.
		if (msg.obj instanceof JsonResult) {	
			JsonResult jsonResult = (JsonResult) msg.obj;
			int callbackType = jsonResult.getType();
			String caller = jsonResult.getCaller();
			String responseJsonString = jsonResult.getData();
			try {
				int resultType;
				if (callbackType == CALLBACK_TYPE_LOGIN) {
					if (jsonResult.isSuccess() && responseJsonString != null && !responseJsonString.equals("")) {
						// Saves the account before anything else, so that `cur_account` and
						// `login_status` are set for the float view and the rebind that follow.
						saveUserInfoInLogin(jsonResult);
						loginActivity.toShowFloat();
						JSONObject loginInf = new JSONObject(responseJsonString);
						Log.e("hz", "loginInfo : " + loginInf);
						String tel = loginInf.optString("tel");
						String userName = loginInf.optString("userName");

						//上报心跳参数
						HeartBeatReport.age = loginInf.optInt("age");
						//身份认证参数
						int authState = loginInf.optInt("authState");
						boolean identitySwitch = loginInf.optBoolean("identitySwitch");
						int antiAddictionSwitch = loginInf.optInt("antiAddictionSwitch");
						PreferenceUtils.setPrefBoolean("identitySwitch",identitySwitch);
						PreferenceUtils.setPrefInt("authState",authState);
						PreferenceUtils.setPrefInt("antiAddictionSwitch",antiAddictionSwitch);
						int identityBoxSwitch = loginInf.optInt("identityBoxSwitch");
						// The welcome toast appears only for a direct login. Logins started by the
						// register or quick-register branches use their own toasts.
						if (caller.equals("login")){
							String welcome = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_welcome"));
							String comeback = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_comeback"));
							ToastUtils.showLong(mContext, welcome + userName + comeback);
						}
						login_flag = true;

						// Both alternatives reduce to `identitySwitch` and `authState` 0 with
						// `identityBoxSwitch` 0 or 1. For example, switch on, box 2 and state 0
						// skips the notice and goes on to the phone check.
						if ((identitySwitch&&identityBoxSwitch == 1&&authState == 0)||
								(identitySwitch&&identityBoxSwitch == 0&&authState == 0)){
							goAuthenticationNoticeFragment(responseJsonString);
						}else if((tel != null && !tel.equals(""))||!needBindingPhoneFragment()){
							// The fragment that sent the request travels in the message bundle
							// under "activity". Finishing its activity closes the login screen
							// once no notice or binding step is needed.
							BaseFragment sourceFragment = (BaseFragment) msg.getData().getSerializable("activity");
							if (sourceFragment != null && sourceFragment.getActivity() != null) {
								sourceFragment.getActivity().finish();
							}
						}else{								
							goBindFragment();
						}
						reBindGameUserId();//绑定GameUserId
					} else {
						if (caller.equals("login")){
							String hint = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_login"));
							String msg_login = parseErrorMsg(jsonResult, hint);
							ToastUtils.showLong(mContext, msg_login);
						}
						
						// A failed login stops any auto-login in progress, so it is not retried
						// silently.
						PreferenceUtils.setPrefBoolean("auto_logining", false);
					}
					resultType = CALLBACK_TYPE_LOGIN;
				} else if (callbackType == CALLBACK_TYPE_REGISTER) {
					if (jsonResult.isSuccess()) {
						// On success it logs in at once with the submitted user name and password,
						// using caller "register". `saveUserInfoInLogin` treats that caller as a
						// password update.
						JSONObject reqJson = jsonResult.getRequestData();
						JSONObject js = new JSONObject();
						js.put("userName", reqJson.optString("userName"));
						js.put("passwd", reqJson.optString("passwd"));
						String hint = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_registing"));
						ToastUtils.showLong(mContext, hint);
						mServiceProxy.login(js.toString(), "register");
						String userNameFieldText = "账号："
								+ reqJson.getString("userName");
						String passwordFieldText = "恢复码："
								+ reqJson.getString("passwd");
						// `getInt` throws if `loginType` is missing. The catch at the end then
						// ends handling before `onSuccess` or `onError` is called.
						int loginType = reqJson.getInt("loginType");
						if (loginType != 0){
							UserInfoUtils.saveUserInfoBitmap(mActivity, userNameFieldText, passwordFieldText);
						}						
						login_flag = true;
					} else {
						String hint = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_regist"));
						String msg_register = parseErrorMsg(jsonResult, hint);
						ToastUtils.showLong(mContext, msg_register);
					}
					resultType = CALLBACK_TYPE_REGISTER;
				} else if (callbackType == CALLBACK_TYPE_RETRIEVE) {
					if (jsonResult.isSuccess()) {
						// After the toast it clears `cur_account` to an empty object.
						// `exit(false)` then restarts the first screen through `initEvent`, unless
						// the login screen is already showing, in which case the activity
						// finishes.
						JSONObject reqJson = jsonResult.getRequestData();
						JSONObject js = new JSONObject();
						js.put("userName", reqJson.getString("tel"));
						js.put("passwd", reqJson.getString("passwd"));
						String hint = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_retrieving"));
						ToastUtils.showLong(mContext, hint);
						PreferenceUtils.setPrefString("cur_account", "{}");
						loginActivity.exit(false);
					} else {
						String hint = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_retrieve"));
						String msg_retrieve = parseErrorMsg(jsonResult, hint);
						ToastUtils.showLong(mContext, msg_retrieve);
					}
					resultType = CALLBACK_TYPE_RETRIEVE;
				} else if (callbackType == 4) {
					// The quick-login control is re-enabled before the result is checked, so it
					// comes back after both success and failure.
					BaseFragment sourceFragment = (BaseFragment) msg.getData().getSerializable("activity");
					// 重新激活快速注册功能
					if (sourceFragment instanceof LoginFragment) {
						((LoginFragment) sourceFragment).enableQuickLogin();

					}
					resultType = CALLBACK_TYPE_QUICK_REGISTER;
					// The generated name and password are logged in at once with caller
					// "quickRegist". They are always saved as an image, while a normal
					// registration saves the image only for a non-zero `loginType`.
					if (jsonResult.isSuccess() && responseJsonString != null && !responseJsonString.equals("")) {
						JSONObject loginInf = new JSONObject(responseJsonString);
						JSONObject js = new JSONObject();
						js.put("userName", loginInf.getString("userName"));
						js.put("passwd", loginInf.getString("passwd"));
						String hint = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_quick_registing"));
						ToastUtils.showLong(mContext, hint);

						// 标记是否为快速注册
						PreferenceUtils.setPrefBoolean("is_quick_register", true);

						mServiceProxy.login(js.toString(), "quickRegist");
						String userNameFieldText = "账号："
								+ loginInf.getString("userName");
						String passwordFieldText = "恢复码："
								+ loginInf.getString("passwd");
						UserInfoUtils.saveUserInfoBitmap(mActivity, userNameFieldText, passwordFieldText);
						login_flag = true;
					} else {
						String hint = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_quick_regist"));
						String msg_quickRegister = parseErrorMsg(jsonResult, hint);
						ToastUtils.showLong(mContext, msg_quickRegister);
					}
				}else if(callbackType == 6){
					// A success clears the cached bind. A failure stores the request for
					// `reBindGameUserId`; the game's callback is not told in either case.
					if (jsonResult.isSuccess()){
						PreferenceUtils.setPrefString("bind_game_info", "");
					}else{
						parseErrorMsg(jsonResult, "Bind GameuserId Fail!");
						//若绑定失败，则缓存，待下次心跳上报绑定
						JSONObject reqJson = jsonResult.getRequestData();
						if (reqJson != null)
							PreferenceUtils.setPrefString("bind_game_info", reqJson.toString());
					}
					return;
				}else if(callbackType == 9){
					// On success the raw response goes to `onResult` first. `age` and the `result`
					// auth state are stored only when the response contains `age`, and then the
					// screen is finished.
					if(jsonResult.isSuccess()){
						Log.e("hz", "rsponseJson:"+responseJsonString);
						BaseFragment sourceFragment = (BaseFragment) msg.getData().getSerializable("activity");
						mYDAccountCallback.onResult(responseJsonString);
						if (responseJsonString != null && !responseJsonString.equals("")) {
							JSONObject responseJson = new JSONObject(responseJsonString);
							if (responseJson.has("age")) {
								HeartBeatReport.age = responseJson.getInt("age");
								PreferenceUtils.setPrefInt("authState", responseJson.getInt("result"));
							}
						}
						login_flag = true;
						if (sourceFragment != null && sourceFragment.getActivity() != null) {
							sourceFragment.getActivity().finish();
						}
					}else{
						String errorMsg = jsonResult.getMessage();
						ToastUtils.showLong(mContext, errorMsg);						
					}
					return;
				}else if(callbackType == 10){
						// Shows the server's message whether the request succeeded or not; an
						// empty response gets the fixed fallback text.
						if(responseJsonString != null && !responseJsonString.equals("")){
							JSONObject js = new JSONObject(responseJsonString);							
							String message = js.getString("message");
							ToastUtils.showLong(mContext, message);
							Log.e("hz", "message:" + message);
						}else{
							ToastUtils.showLong(mContext, "获取验证码异常");
						}
						return;
				}else if(callbackType == 11){
					// Works like quick registration but logs in with caller "telRegist", and saves
					// the credential image only when `loginType` is non-zero.
					if (jsonResult.isSuccess() && responseJsonString != null && !responseJsonString.equals("")) {
						JSONObject loginInf = new JSONObject(responseJsonString);
						JSONObject js = new JSONObject();
						js.put("userName", loginInf.getString("userName"));
						js.put("passwd", loginInf.getString("passwd"));											
						String userNameFieldText = "账号："
								+ loginInf.getString("userName");
						String passwordFieldText = "恢复码："
								+ loginInf.getString("passwd");
						if(loginInf.getInt("loginType")!=0)
							UserInfoUtils.saveUserInfoBitmap(mActivity, userNameFieldText, passwordFieldText);
						mServiceProxy.login(js.toString(), "telRegist");
						login_flag = true;
					}else{
						String message = new JSONObject(responseJsonString).getString("message");
						ToastUtils.showLong(mContext, message);
					}
					return;
				}else if(callbackType == 7){
					if (jsonResult.isSuccess()) {
						YdPay.isInitSucc = true;						
						Log.e("hz", "DEVICE_ACTIVE:" + jsonResult.getCode());
					}else{
						YdPay.isInitSucc = false;
						Log.e("hz", "签名校验失败:"+ jsonResult.getCode());
					}
					return;
				}else if(callbackType == 12){
					// The invitation URL is stored only when it is non-empty. Switch value 1
					// stores the whole response for `ShareFloatView` and shows it; any other value
					// removes an existing share view.
					if (jsonResult.isSuccess()) {
						JSONObject jsonObject =new JSONObject(responseJsonString);
						String invitationUrl = jsonObject.getString("invitationUrl");
						int invitationSwitch = jsonObject.getInt("invitationSwitch");
						if (!TextUtils.isEmpty(invitationUrl))
							PreferenceUtils.setPrefString("download_url", invitationUrl);
						if (invitationSwitch == 1) {
							PreferenceUtils.setPrefString("backgroud_url", responseJsonString);
							mShareFloatViewInstance = ShareFloatView.getInstance(mContext, mActivity);
						} else {
							if (mShareFloatViewInstance != null) {
								mShareFloatViewInstance.destroy();
								mShareFloatViewInstance = null;
							}
						}
					}
					return;
				}else if(callbackType == 13){
					// A dialog appears only when the notice has content; an empty body is ignored
					// even if the request succeeded.
					if(jsonResult.isSuccess() && responseJsonString != null && !responseJsonString.isEmpty()){
							JSONObject js = new JSONObject(responseJsonString);							
							String noticeTitle = js.getString("noticeTitle");
							String noticeContent = js.getString("noticeContent");
							Log.e("hz", "noticeContent:"+ noticeContent);
							if (!TextUtils.isEmpty(noticeContent)) {
								createAlertDialog(noticeTitle,noticeContent);
							}
					}else{
						Log.e("hz", "callResultData:"+responseJsonString);
					}
					return;
				}else{
					resultType = CALLBACK_TYPE_LOGIN;
				}

				// Builds the account model from the response. `openId` falls back to "yd" when it
				// is absent or empty. `onSuccess` is called only for `loginType` 0, so a success
				// with another `loginType` sends no callback.
				if (jsonResult.isSuccess() && responseJsonString != null && !responseJsonString.equals("")) {
					JSONObject resultJson = new JSONObject(responseJsonString);
					YDAccountModel ydAccountModel = new YDAccountModel();
					String uid = resultJson.optString("uid");
					String userName = resultJson.optString("userName");
					String tel = resultJson.optString("tel");
					String password = resultJson.optString("password");
					int authState = resultJson.optInt("authState");
					String birthday = resultJson.optString("birthday");
					int loginType = resultJson.optInt("loginType");
					ydAccountModel.setAccountName(userName);
					ydAccountModel.setPhoneNumber(tel);
					ydAccountModel.setPassword(password);
					ydAccountModel.setUid(uid);
					ydAccountModel.setAuthState(authState);
					ydAccountModel.setBirthday(birthday);
					ydAccountModel.setToken(resultJson.optString("token"));
					if (resultJson.has("openId")&&!TextUtils.isEmpty(resultJson.optString("openId"))){
						ydAccountModel.setOpenId(resultJson.optString("openId"));
					}else{
						ydAccountModel.setOpenId("yd");
					}

					if (loginType == 0)
						mYDAccountCallback.onSuccess(resultType, ydAccountModel);
				}else{
					// Any failure in types 0 to 4 reports the server's code and message with the
					// mapped `resultType`.
					mYDAccountCallback.onError(resultType, jsonResult.getCode(), jsonResult.getMessage());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public static void createAlertDialog(String title,String content){
		// Uses the caller's activity as the dialog context. The close button cancels the dialog,
		// and the notice body is loaded into a `WebView` as HTML with no base URL.
		AlertDialog.Builder builder  = new AlertDialog.Builder(mActivity);
		  View view= LayoutInflater.from(mActivity).inflate(ResUtils.getLayout("yd_announcement"), null);
		  final Dialog dialog = builder.create();		 
		  ((TextView) view.findViewById(ResUtils.getId("yd_announcement_title"))).setText(title);
		  Button close=(Button)view.findViewById(ResUtils.getId("yd_announcement_close"));
		  close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();				
			}
		});
		  WebView web_content=(WebView)view.findViewById(ResUtils.getId("yd_announcement_page"));
		  web_content.loadDataWithBaseURL(null, ""+content, "text/html", "utf-8", null);
		  // The window is set up after `show()`: a fixed 500 dp height, converted to pixels,
		  // centred, with the inflated view as content and a transparent background.
		  dialog.show();
		  Window window= dialog.getWindow();
		  
			WindowManager.LayoutParams params =  window.getAttributes();
			int height=DimenUtils.dp2px(mActivity, 500);		 
			params.height=height;
			window.setGravity(Gravity.CENTER);
			window.setAttributes(params);
			window.setContentView(view);
			window.setBackgroundDrawableResource(android.R.color.transparent);
				
	}

	private static String parseErrorMsg(JsonResult jsonResult, String hint) {
		String finalMsg;
		// Returns the server message for a failed result when it is non-empty, otherwise the hint.
		// For example, a failure with message "" gives the hint, and a success always gives the
		// hint.
		if (jsonResult.isSuccess() == false) {
			String msg = jsonResult.getMessage();
			if (msg == null || msg.equals("")) {
				finalMsg = hint;
			}else {
				finalMsg = msg;
			}
		}else {
			finalMsg = hint;
		}
		return finalMsg;
	}

	/**
	 * Merges the logged-in account into the `account_password` map keyed by `uid`, and makes it
	 * the current account. The full map is then written to the user-info file even when no request
	 * data is attached.
	 */
	private static void saveUserInfoInLogin(JsonResult jsonResult) {
		try {			
			JSONObject requestData = jsonResult.getRequestData();
			JSONObject responseData = new JSONObject(jsonResult.getData());
			String userName = responseData.optString("userName");
			String tel = responseData.optString("tel");
			String token = responseData .optString("token");
			String uid = responseData .optString("uid");
			String caller = jsonResult.getCaller();
			if (requestData != null) {
				String accountPasswordInJson = PreferenceUtils.getPrefString("account_password", "{}");
				JSONObject curAccount = new JSONObject(accountPasswordInJson);
				JSONObject accountInfo = curAccount.optJSONObject(uid);
				String password = requestData.optString("passwd");
				long currentTime = System.currentTimeMillis();
				// A first login for this `uid` creates the entry and records `isQR` 1 only for
				// caller "quickRegist", otherwise 0.
				if (accountInfo == null) {
					accountInfo = new JSONObject();
					accountInfo.put("passwd", password);
					accountInfo.put("tel", tel);
					accountInfo.put("token", token);
					accountInfo.put("userName", userName);
					accountInfo.put("uid", uid);
					accountInfo.put("loginTime", currentTime);						

					//标记是否为快速注册
					if (caller != null && caller.equals("quickRegist")) {
						accountInfo.put("isQR", 1);
					}else {
						accountInfo.put("isQR", 0);
					}
					accountInfo.put("caller", caller);
					curAccount.put(uid, accountInfo);
					PreferenceUtils.setPrefString("cur_account", accountInfo.toString());
				}else {
					if (caller != null && (caller.equals("quickRegist") 
							|| caller.equals("register") || caller.equals("retrieve"))) {
						accountInfo.put("passwd", password);
					}else if (caller != null && caller.equals("login")){
						String accountPassword = accountInfo.optString("passwd");
						if (!password.equals(accountPassword) //md5
								&& !accountPassword.equals(MD5Utils.md5(password))){
							accountInfo.put("passwd", password);
						}
					}
					accountInfo.put("userName", userName);
					accountInfo.put("tel", tel);
					accountInfo.put("token", token);
					accountInfo.put("loginTime", currentTime);
					curAccount.put(uid, accountInfo);
					PreferenceUtils.setPrefString("cur_account", accountInfo.toString());
				}
				// Stores the entry under `uid` in the persisted `account_password` map.
				PreferenceUtils.setPrefJsonNoWriteOver("account_password", uid, accountInfo);
				//登陆状态，用于退出时发送logout的http请求
				PreferenceUtils.setPrefBoolean("login_status", true);
			}
			
			UserInfoUtils.writeTxtToFile(PreferenceUtils.getPrefString("account_password", "{}"), UserInfoUtils.getUserInfoPath(mActivity), "y_uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike `startFragment`, each `go*` method builds a new fragment every call, wires the
	 * listener and handler, and updates `currentFragment` and the proxy before replacing the
	 * content. This one passes the login response to the notice screen.
	 */
	public static void goAuthenticationNoticeFragment(String responseJsonString){
		FragmentManager fm = loginActivity.getSupportFragmentManager();
		FragmentTransaction transaction = fm
				.beginTransaction();
		AuthenticationNoticeFragment fragment = AuthenticationNoticeFragment.newInstance(responseJsonString);

		fragment
				.setOnLoginFragmentListener(loginActivity);
		fragment.setMainHandler(mainHandler);
		loginActivity.currentFragment = fragment;
		mServiceProxy.setCurFragment(fragment);
		transaction.replace(ResUtils.getId("yd_activity_login_content"),
				fragment).commit();
	}

	/**
	 * Not cached in `mBindingFragment`, so this binding screen is separate from the one
	 * `startFragment` creates.
	 */
	public static void goBindFragment(){
		FragmentManager fm = loginActivity.getSupportFragmentManager();
		FragmentTransaction transaction = fm
				.beginTransaction();
		BindingFragment fragment = BindingFragment.newInstance(
				orientation);				

		fragment
				.setOnLoginFragmentListener(loginActivity);
		fragment.setMainHandler(mainHandler);
		loginActivity.currentFragment = fragment;
		mServiceProxy.setCurFragment(fragment);
		transaction.replace(ResUtils.getId("yd_activity_login_content"),
				fragment).commit();
	}

	/**
	 * The argument becomes the real-name fragment's mode: 1 after a heartbeat timeout, 0
	 * otherwise, as chosen in `initEvent`.
	 */
	public static void goRealNameFragment(int identityBoxSwitch){
		FragmentManager fm = loginActivity.getSupportFragmentManager();
		FragmentTransaction transaction = fm
				.beginTransaction();
		RealNameFragment fragment = RealNameFragment.newInstance(identityBoxSwitch);

		fragment
				.setOnLoginFragmentListener(loginActivity);
		fragment.setMainHandler(mainHandler);
		loginActivity.currentFragment = fragment;
		mServiceProxy.setCurFragment(fragment);
		transaction.replace(ResUtils.getId("yd_activity_login_content"),
				fragment).commit();
	}


	/**
	 * Returns a `Configuration.ORIENTATION_*` value, not the `ActivityInfo` constant kept in the
	 * `orientation` field.
	 */
	public static int getOrientation(){
		return loginActivity.getResources().getConfiguration().orientation; //获取屏幕方向
	}

	/**
	 * Only the argument's type matters: it is swapped for the cached instance of that type,
	 * created and wired on first use. An argument of any other type is shown unchanged, but
	 * `currentFragment` keeps its previous value.
	 */
	@Override
	public void startFragment(Fragment newFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		if (newFragment instanceof LoginFragment) {
			if (mLoginFragment == null) {
				mLoginFragment = LoginFragment.newInstance(orientation);
				mLoginFragment.setOnLoginFragmentListener(this);
				mLoginFragment.setMainHandler(mainHandler);
			}
			newFragment = mLoginFragment;
			currentFragment = mLoginFragment;
		} else if (newFragment instanceof BindingFragment) {
			if (mBindingFragment == null) {
				mBindingFragment = BindingFragment.newInstance(orientation);			
				mBindingFragment.setOnLoginFragmentListener(this);
				mBindingFragment.setMainHandler(mainHandler);
			}
			newFragment = mBindingFragment;
			currentFragment = mBindingFragment;
		} else if (newFragment instanceof MoregameFragment) {
			if (mMoregameFragment == null) {
				mMoregameFragment = MoregameFragment.newInstance(orientation);
				mMoregameFragment.setOnLoginFragmentListener(this);
				mMoregameFragment.setMainHandler(mainHandler);
			}
			newFragment = mMoregameFragment;
			currentFragment = mMoregameFragment;
		} else if (newFragment instanceof RetrieveFragment) {
			if (mRetrieveFragment == null) {
				mRetrieveFragment = RetrieveFragment.newInstance(orientation);
				mRetrieveFragment.setOnLoginFragmentListener(this);
				mRetrieveFragment.setMainHandler(mainHandler);
			}
			newFragment = mRetrieveFragment;
			currentFragment = mRetrieveFragment;
		}else if (newFragment instanceof AuthenticationNoticeFragment){
			if (mAuthenticationNoticeFragment == null){
				mAuthenticationNoticeFragment =  AuthenticationNoticeFragment.newInstance("");
				mAuthenticationNoticeFragment.setOnLoginFragmentListener(this);
				mAuthenticationNoticeFragment.setMainHandler(mainHandler);
			}
			newFragment = mAuthenticationNoticeFragment;
			currentFragment = mAuthenticationNoticeFragment;
		}

		mServiceProxy.setCurFragment(currentFragment);
		transaction.replace(ResUtils.getId("yd_activity_login_content"),
				newFragment).commit();
	}

	@Override
	public void exit(boolean isAllExit) {
		// A full exit, or any exit from the login screen, closes the activity. Otherwise message
		// 13 reruns `initEvent` to show the first screen again.
		if (isAllExit || currentFragment instanceof LoginFragment){
			finish();
		}else {
			mainHandler.sendEmptyMessage(13);
		}

	}
	
	public static void pause(Activity activity) {
		
	}
	
	public static void resume(Activity activity) {
		
	}
	
	public static void gameActivityResult(int requestCode, int resultCode, Intent data){		
			
	}
	
	public static YDAccountCallback getLoginCallback() {
		return mYDAccountCallback;
	}

	public static YDAccountSwitchCallback getSwitchUserCallback() {
		return mYDAccountSwitchCallback;
	}

	public static void registerSwitchUserCallback(YDAccountSwitchCallback callback){
		mYDAccountSwitchCallback = callback;
	}

	/**
	 * Same setup as `login`, except that it sets the real-name flag. It also skips
	 * `ResUtils.setPkgName`, the app id and open key, and the logout event.
	 */
	public static void realNameAuthentication(Activity context,YDAccountCallback callback){
		authentication_flag = true;
		Intent intent = new Intent(context, LoginSDKActivity.class);
		intent.setComponent(new ComponentName(context.getPackageName(),
				"com.bravitor.account.activity.LoginSDKActivity"));
		orientation = 0;
		intent.putExtra("orientation", orientation);
		mActivity = context;
		mContext = context.getApplicationContext();
		mYDAccountCallback = callback;
		PreferenceUtils.initPreferenceUtils(mContext);
		ScreenUtils.initScreenUtils(mContext);
		context.startActivity(intent);
	}
	//mainHandler
	public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {			
			if(msg.what == 0){
				mUserCenterWebView.removePoppedView();
			}else if(msg.what == 8){	
			}else if(msg.what == 1){
				String url = msg.getData().getString("url");
				mUserCenterWebView.show(url);
			}else if(msg.what == 4){
				ServerCallback serverCallback = (ServerCallback)msg.obj;
				Bundle data = msg.getData();
				String callbackMethod = data.getString("callbackMethod");
				String callbackJson = data.getString("param");
				// The callback name and the JSON argument come from the message bundle under
				// "callbackMethod" and "param".
				serverCallback.invoke(callbackMethod, new MarshallableString(callbackJson));
			}else if(msg.what == 6){
				// Only `JsonResult` objects are passed on, because `httpServerCallback` casts
				// `msg.obj` to that type.
				if (msg.obj instanceof JsonResult) {
					httpServerCallback(msg);
				}
			}else if(msg.what == 7){	
				if (mFloatViewInstance != null){
					mFloatViewInstance.destroy();
					mFloatViewInstance = null;
				}
				PreferenceUtils.setPrefBoolean("login_status", false);
			}else if(msg.what == 11){
				String result = msg.getData().getString("birthday");
				mYDAccountCallback.onResult(result);
			}else if (msg.what == 12){
				if (mFloatViewInstance != null){
					mFloatViewInstance.destroy();
					mFloatViewInstance = null;
				}
			}else if (msg.what == 13){
				loginActivity.initEvent();
			}
		};
	};
	
}
