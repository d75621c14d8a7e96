/*
 * Runs a checkout screen: it validates the launch extras, asks the server for the channels open to
 * this product and price, and lists them as a single-choice checklist whose selected code goes out
 * with the order when the pay button is pressed. The order reply decides whether a web page, an
 * external URI or nothing is launched, and the outcome then comes back through onActivityResult, a
 * local broadcast or delayed server queries. Each path ends in sendCallbackMessage, which posts to
 * mHandler; mHandler forwards the status to YdPay and finishes on "9000". The static ctx, dialog,
 * dialogHandler and queryHandler are set up in onCreate, and the "pay_order" preference counts
 * queries per order.
 */
package com.bravitor.account.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravitor.account.YDAccount;
import com.bravitor.account.net.HttpResponseHandler;
import com.bravitor.account.net.YdPayHttpUsage;
import com.bravitor.account.ui.InfoDialog;
import com.bravitor.account.ui.TipsDialog;
import com.bravitor.account.util.AmountUtils;
import com.bravitor.account.util.PayResult;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class YdCheckoutActivity extends Activity implements View.OnClickListener {
    private TextView titleTv;
    private ListView paylist;
    /**
     * orderId, orderName, userId and productNo are read by checkExtra; submitOrder and the JSON
     * summary built by sendCallbackMessage both use them.
     */
    private String orderId;
    private String orderName;
    private String userId;
    private String productNo;
    /**
     * Starts as the "price" extra, then getAllChannelListener replaces it with the server's
     * "amount", so the order is submitted with the server's value.
     */
    private int price = 0;
    private TextView priceTv;
    private TextView orderNameTv;
    private Button payButton;
    /**
     * Raw JSON array text from the channel-list reply's "content" field, parsed by buildData.
     */
    private String channel;
    private TextView noticeTv;
    /**
     * Code of the selected channel, set by MyAdapter's preselection or a row click, sent with
     * submitOrder and saved as "pay_pcode".
     */
    private String pcode;
    private MyAdapter adapter;
    /**
     * Static so the static dialogHandler can check whether the current activity is finishing;
     * onCreate sets it to the newest instance.
     */
    private static Context ctx;
    // what of the pay result message
    private static final int SDK_PAY_FLAG = 1;

    // Request codes of the pay channels
    private static final int REQ_PAY_WX = 0x4;
    private static final int REQ_PAY_ZFB = 0x2;

    private static final int REQ_PAY_QQ = 0x8;
    private static final int REQ_PAY_CUP = 0x10;

    private static final int REQ_PAY_WX_NATIVE_ACTIVITY = 0x20;
    private static final int REQ_PAY_WX_GL = 0x40;
    /**
     * Request code of the agreement page, whose result onActivityResult ignores.
     */
    private static final int REQ_AGREE = 0x80;

    /**
     * statusCode of the channel-list reply; 805 makes the notice dialog's dismissal call
     * goRealName.
     */
    private int code;
    private String userpara;
    /**
     * Each message carries an order number in obj and triggers one result query whose reply
     * reaches glWXHandler.
     */
    private static Handler queryHandler;
    // Progress dialog and the handler that shows or dismisses it
    private static ProgressDialog dialog;
    private static Handler dialogHandler;

    /**
     * Turns the three results of YdPay.PAY_RESULT_ACTION into status strings: "WX_OK" to "9000",
     * "WX_FAIL" to "7000", "WX_CANCEL" to "6001"; any other value sends nothing. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver payResultBroadcastReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(YdPay.PAY_RESULT_ACTION)) {
                String result = intent.getStringExtra("PAY_RESULT");
                if (result.equals("WX_OK")) {
                    sendCallbackMessage("9000", codeToPayWayName(REQ_PAY_WX));
                } else if (result.equals("WX_FAIL")) {
                    sendCallbackMessage("7000", codeToPayWayName(REQ_PAY_WX));
                } else if (result.equals("WX_CANCEL")) {
                    sendCallbackMessage("6001", codeToPayWayName(REQ_PAY_WX));
                }
            }
        }
    };


    /**
     * Any exception while parsing channel, including a null value, is caught and gives null.
     */
    private JSONArray buildData() {
        JSONArray arr = null;
        try {
            arr = new JSONArray(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arr;
    }

    /**
     * Checks the extras in order and stops at the first empty string. A missing price reads as 0
     * and passes, while a negative one fails. userpara is optional and may stay null.
     */
    private boolean checkExtra() {
        Intent intent = getIntent();

        orderId = intent.getStringExtra("orderId");
        if (TextUtils.isEmpty(orderId))
            return false;

        orderName = intent.getStringExtra("orderName");
        if (TextUtils.isEmpty(orderName))
            return false;

        userId = intent.getStringExtra("userId");
        if (TextUtils.isEmpty(userId))
            return false;

        productNo = intent.getStringExtra("productNo");
        if (TextUtils.isEmpty(productNo))
            return false;

        price = intent.getIntExtra("price", 0);
        if (price < 0)
            return false;

        userpara = intent.getStringExtra("userpara");
        return true;
    }

    /**
     * @param payWay request code of the pay channel
     * @return display name of the pay way from the application resources, empty for unknown codes
     */
    private String codeToPayWayName(int payWay) {
        // Codes without a name, such as REQ_PAY_WX_GL, give an empty string.
        String codePayName = "";
        if (payWay == REQ_PAY_ZFB) {
            codePayName = getApplicationContext().getResources().getString(ResUtils.getString("ydpay_sdk_checkout_activity_zhifubao"));
        } else if (payWay == REQ_PAY_WX) {
            codePayName = getApplicationContext().getResources().getString(ResUtils.getString("ydpay_sdk_checkout_activity_weixin"));
        } else if (payWay == REQ_PAY_QQ) {
            codePayName = getApplicationContext().getResources().getString(ResUtils.getString("ydpay_sdk_checkout_activity_qqphone"));
        } else if (payWay == REQ_PAY_CUP) {
            codePayName = getApplicationContext().getResources().getString(ResUtils.getString("ydpay_sdk_checkout_activity_yinlian"));
        }
        return codePayName;
    }

    /**
     * what 0 dismisses the dialog; what 1 shows it with the "dialogMsg" string from the bundle.
     * Both check that ctx is not finishing, because showing or dismissing a dialog on a finishing
     * activity's window can throw. Any exception is only logged.
     */
    private static void initDialogHandler() {
        dialogHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case DIALOG_WHAT_DISMISS:
                            if (ctx != null && !((Activity) ctx).isFinishing()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            break;
                        // Show request, sent by getAllChannelListener.onStart; nothing happens if
                        // onCreate has not created the dialog.
                        case 1:
                            if (dialog == null)
                                break;
                            Bundle b = msg.getData();
                            if (b != null) {
                                String dialogMsg = b.getString("dialogMsg");
                                if (ctx != null && !((Activity) ctx).isFinishing()) {
                                    if (dialog != null) {
                                        dialog.setMessage(dialogMsg);
                                        dialog.show();
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("hz", "dialogHandler showDialog or dismissDialog is failure!");
                }
            }
        };
    }

    /**
     * Bound to the main looper; onActivityResult posts to it with a 10 s delay and
     * dealWithPayResult with 30 s and 120 s delays.
     */
    private void initResultQueryHandler() {
        queryHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String orderNo = (String) msg.obj;
                try {
                    Log.e("hz", "Start Query :" + orderNo);
                    YdPayHttpUsage.orderResultQuery(YdPay.APPID, YdPay.DEVELOPER_KEY, orderNo, glWXHandler);
                } catch (Exception e) {
                    Log.e("hz", "orderResultQuery error:" + e);
                }
            }
        };
    }

    /**
     * Runs only after a channel-list reply with status 200 and a positive amount, so the layout is
     * set here rather than in onCreate.
     */
    private void initView() {
        setContentView(ResUtils.getLayout("yd_pay"));
        titleTv = (TextView) findViewById(ResUtils.getId("yd_pay_title"));// 标题
        payButton = (Button) findViewById(ResUtils.getId("yd_pay_button"));//支付按钮
        priceTv = (TextView) findViewById(ResUtils.getId("yd_pay_order_price"));// 显示金额
        try {
            priceTv.setText(AmountUtils.changeF2Y(Long.valueOf(price)) + getString(ResUtils.getString("ydpay_rmb_unit")));//价钱转换单位
        } catch (Exception e) {
            priceTv.setText(ResUtils.getString("ydpay_rmb_exception_notice"));
        }

        orderNameTv = (TextView) findViewById(ResUtils.getId("yd_pay_order_name"));// 订单名称
        orderNameTv.setText("" + orderName);

        noticeTv = (TextView) findViewById(ResUtils.getId("yd_pay_agreement_info"));
        noticeTv.setOnClickListener(this);

        JSONArray arr = buildData();//支付方式列表数据

        paylist = (ListView) findViewById(ResUtils.getId("yd_pay_list"));// 支付方式列表
        //设置MyAdapter
        adapter = new MyAdapter(this, arr);
        paylist.setAdapter(adapter);

        paylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resets every row, then marks the clicked one, so at most one row stays checked;
                // append on an existing key replaces its value.
                for (int i = 0; i < adapter.stateCheckedMap.size(); i++) {
                    adapter.stateCheckedMap.append(i, false); //取消所有选中
                }
                adapter.stateCheckedMap.append(position, true);//选中点击的项
                try {
                    // If the row's JSON cannot be read, pcode keeps its previous value.
                    JSONObject d = adapter.channels.getJSONObject(position);
                    pcode = d.getString("pcode");
                } catch (Exception e) {

                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();

            }

        });


        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // Sends the selected pcode with the server-confirmed price as a string. Saving
                    // pcode afterwards makes the next checkout preselect the same channel.
                    YdPayHttpUsage.submitOrder(YdPay.APPID, YdPay.DEVELOPER_KEY, orderId, userId, productNo, orderName, price + "", pcode, userpara, submitOrderHandler);
                    PreferenceUtils.setPrefString("pay_pcode", pcode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Letters are matched ignoring case; an unknown code gives -1, which getView treats as an
     * error.
     */
    private int selectImage(String pcode) {
        int drawable = -1;
        if (pcode.equalsIgnoreCase("Z")) {// 支付宝
            drawable = ResUtils.getDrawable("ydpay_alipay");
        } else if (pcode.equalsIgnoreCase("W")) { // 微信
            drawable = ResUtils.getDrawable("ydpay_wechatpay");
        } else if (pcode.equalsIgnoreCase("U")) { // 银联
            drawable = ResUtils.getDrawable("ydpay_app");
        } else if (pcode.equalsIgnoreCase("B")) { // 网银
            drawable = ResUtils.getDrawable("ydpay_bankpay");
        } else if (pcode.equalsIgnoreCase("Q")) { // QQ支付
            drawable = ResUtils.getDrawable("ydpay_qqpay");
        } else if (pcode.equalsIgnoreCase("C")) { // 充值卡
            drawable = ResUtils.getDrawable("ydpay_czkpay");
        }
        return drawable;
    }

    /**
     * stateCheckedMap holds a checked flag per row position, filled in the constructor and by row
     * clicks; getView only reads it.
     */
    public class MyAdapter extends BaseAdapter {

        private Context mContext;

        JSONArray channels = null;

        ViewHolder holder = null;

        private boolean isShowCheckBox = false;
        private SparseBooleanArray stateCheckedMap = new SparseBooleanArray();

        public MyAdapter(Context context, JSONArray arr) {// 初始化

            channels = arr;

            mContext = context;
            //初始化每个item的选择状态
            for (int i = 0; i < channels.length(); i++) {
                try {
                    JSONObject d = channels.getJSONObject(i);
                    String spcode = d.getString("pcode");
                    String present_pcode = PreferenceUtils.getPrefString("pay_pcode", "");
                    if (!TextUtils.isEmpty(present_pcode)) {
                        if (present_pcode.equals(spcode)) {
                            pcode = spcode;
                            stateCheckedMap.append(i, true);
                        } else {
                            stateCheckedMap.append(i, false);
                        }
                    } else {
                        if (i == 0) {
                            pcode = spcode;
                            stateCheckedMap.append(i, true);
                        } else {
                            stateCheckedMap.append(i, false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return channels.length();
        }

        @Override
        public Object getItem(int arg0) {
            // Rows are read straight from channels, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row brings its holder back through the view tag; the child views are
            // looked up again on every call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, ResUtils.getLayout("ydpay_item_checkout_channel"), null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.imgIv = (ImageView) convertView.findViewById(ResUtils.getId("yd_pay_channel_item_icon"));
            holder.nameTv = (TextView) convertView.findViewById(ResUtils.getId("yd_pay_channel_item_name"));
            holder.checkBox = (CheckBox) convertView.findViewById(ResUtils.getId("yd_pay_right_checkbox"));

            // A position with no entry in the map reads as false.
            if (stateCheckedMap.get(position)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            try {
                JSONObject data = channels.getJSONObject(position);
                holder.pcode = data.getString("pcode");
                int imgResId = selectImage(holder.pcode);
                // Throwing skips setting the icon and name; the catch below only prints the trace.
                if (imgResId == -1)
                    throw new Exception(getString(ResUtils.getString("ydpay_launch_checkout_failure_pic")));
                holder.imgIv.setBackgroundResource(imgResId);
                String title = data.getString("name");
                holder.nameTv.setText(title);
                holder.nameTv.setTextColor(Color.BLACK);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView imgIv;

            public TextView nameTv;
            public CheckBox checkBox;
            public String pcode;
        }

    }

    /**
     * @param status        Only string format  like 9000,6001 e.g.
     * @param payWayChinese display name of the pay way
     */
    private void sendCallbackMessage(String status, final String payWayChinese) {
        Message msg = new Message();
        Map<String, String> data = new HashMap<String, String>();
        data.put("resultStatus", status);
        // 将解析的结果封装成一个json对象传递出去
        JSONObject objectResult = new JSONObject();
        try {
            objectResult.put("price", price);
            objectResult.put("productNo", productNo);
            objectResult.put("orderId", orderId);
            objectResult.put("userId", userId);
            objectResult.put("payWay", payWayChinese);
        } catch (JSONException e) {
            Log.e("hz", "YdCheckoutActivity onActivityResult JSONObject Failure!");
        }

        data.put("result", objectResult.toString());
        msg.what = SDK_PAY_FLAG;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_AGREE) {
            return;
        }

        // This local channel shadows the field and holds a display name, not channel JSON.
        String channel = codeToPayWayName(requestCode);
        PreferenceUtils.setPrefJson("pay_order", orderId, 1);
        Message msg = new Message();
        msg.obj = orderId;
        queryHandler.sendMessageDelayed(msg, 10000);
        Log.e("hz", "Query sendMessageDelayed :10000" + orderId);

        //Weixin WAP just finish and return
        if (requestCode == REQ_PAY_WX_GL) {
            finish();
            return;
        }
        if (requestCode == REQ_PAY_ZFB || requestCode == REQ_PAY_WX || requestCode == REQ_PAY_QQ || requestCode == REQ_PAY_CUP) {
            // For these four request codes, a result code equal to REQ_AGREE's value is reported
            // as "9000".
            if (resultCode == REQ_AGREE) {
                sendCallbackMessage("9000", channel);
            }
        }
        // With no result intent, the activity finishes without a message; the query or broadcast
        // reports the result.
        if (data == null) {
            finish();
            return;
        }
        // "success" in any case gives "9000"; any other value, or none, gives "6001".
        String resultString = data.getExtras().getString("resultCode");
        if (!TextUtils.isEmpty(resultString) && resultString.equalsIgnoreCase("success")) {
            // 支付成功
            sendCallbackMessage("9000", channel);

        } else {
            // 支付失败
            sendCallbackMessage("6001", channel);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sendCallbackMessage("6001", "");

    }

    @Override
    public void onClick(View view) {
        // Only the agreement text uses this listener; it opens the agreement page with REQ_AGREE
        // so its result is ignored.
        if (view.getId() == ResUtils.getId("yd_pay_agreement_info")) {
            Intent it = new Intent(this, YdWebPayActivity.class);
            it.putExtra("action", "agreement");
            it.putExtra("url", "https://portal.example/help/payment-agreement.html");
            startActivityForResult(it, REQ_AGREE);
        }
    }

    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        // Set the package name before any resource is looked up
        ResUtils.setPkgName(this, "com.bravitor.pay");
        ctx = this;
        PreferenceUtils.initPreferenceUtils(this);
        if (!YdPay.checkSdkInit()) {
            Toast.makeText(this, ResUtils.getString("ydpay_launch_checkout_failure_init_notice"), Toast.LENGTH_SHORT).show();
            finish();
        }
        if (!checkExtra()) {
            Toast.makeText(this, ResUtils.getString("ydpay_launch_checkout_failure_param_notice"), Toast.LENGTH_SHORT).show();
            finish();
        }

        YdCheckoutActivity.dialog = new ProgressDialog(ctx);

        initDialogHandler();
        initResultQueryHandler();
        Log.e("hz", "getAllPayWay");
        try {
            // Reply goes to getAllChannelListener, which builds the view or finishes.
            YdPayHttpUsage.getAllPayWay(YdPay.APPID, productNo, price, YdPay.DEVELOPER_KEY, getAllChannelListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(YdPay.PAY_RESULT_ACTION);
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(payResultBroadcastReciver, myFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(payResultBroadcastReciver, myFilter);
        }

    }

    @Override
    public void onDestroy() {
        if (YdCheckoutActivity.dialog != null && YdCheckoutActivity.dialog.isShowing()) {
            YdCheckoutActivity.dialog.dismiss();
        }
        YdCheckoutActivity.dialog = null;
        if (YdCheckoutActivity.dialogHandler != null) {
            YdCheckoutActivity.dialogHandler.removeCallbacksAndMessages(null);
            YdCheckoutActivity.dialogHandler = null;
        }
        this.unregisterReceiver(payResultBroadcastReciver);
        super.onDestroy();
    }

    /**
     * Hides the status bar.
     */
    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Custom Dialog for notice
     *
     * @param str
     */
    public void noticeDialog(final String str) {
        // 自定义Dialog
        InfoDialog myDialog = new InfoDialog(ctx);
        // 获取Dialog的window窗口
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 设置Dialog位置居于屏幕中间
        window.setGravity(Gravity.CENTER);
        // 设置Dialong显示在window的位置，或者宽高
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setMessage(str);
        // 触摸边界是否关闭
        myDialog.setCanceledOnTouchOutside(true);

        // 绑定确定事件，并设置确定字符串
        myDialog.setYesOnclickListener("确  认", new InfoDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                myDialog.dismiss();
            }
        });

        // dismiss事件
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                YdCheckoutActivity.this.finish();
                if (code == 805) {
                    YDAccount.getInstance().goRealName(null);
                }
            }
        });

        // set实名认证的提示
        myDialog.setTipOnclickListener(new InfoDialog.onTipOnclickListener() {

            @Override
            public void onTipOnclick() {
                showTipDialog(ctx.getResources().getString(
                        ResUtils.getString("yd_realname_notice")));
            }
        });

        // 显示dialog
        myDialog.show();

    }

    // 显示实名注册提示
    public void showTipDialog(final String str) {
        // 自定义Dialog
        TipsDialog myDialog = new TipsDialog(ctx);
        // 获取Dialog的window窗口
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 设置Dialog位置居于屏幕中间
        window.setGravity(Gravity.CENTER);
        // 设置Dialong显示在window的位置，或者宽高
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setMessage(str);

        // 绑定关闭事件
        myDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });

        // dismiss事件
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                myDialog.dismiss();
            }
        });

        // 显示dialog
        myDialog.show();

    }

    /**
     * 处理支付渠道回调
     */
    @SuppressLint("HandlerLeak")
    HttpResponseHandler getAllChannelListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onStart() {
            if (dialogHandler != null) {
                Message msg = dialogHandler.obtainMessage();
                msg.what = 1;
                Bundle b = new Bundle();
                b.putString("dialogMsg", getString(ResUtils.getString("ydpay_checkout_launching_notice")));
                msg.setData(b);
                dialogHandler.sendMessage(msg);
            }

        }

        @Override
        public void onSuccess(String content) {
            try {
                JSONObject j = new JSONObject(content);
                // Stored in the field so noticeDialog can check for 805 after it is dismissed.
                code = j.getInt("statusCode");
                if (code != 200) {
                    String message = j.getString("statusInfo");
                    if (!TextUtils.isEmpty(message)) {
                        // 实名认证提示框
                        noticeDialog(message);
                    }
                } else {
                    price = j.optInt("amount", 0);
                    if (price > 0) {
                        channel = j.getString("content");
                        initView();
                    }
                }
            } catch (Exception e) {
                // the dialog is dismissed in finally
                Toast.makeText(ctx, ResUtils.getString("ydpay_launch_checkout_failure_notice"), Toast.LENGTH_SHORT).show();
                // Any parse error shows a toast and finishes; in every case the finally block then
                // sends the dismiss message.
                finish();
            } finally {
                if (dialogHandler != null) {
                    dialogHandler.sendEmptyMessage(DIALOG_WHAT_DISMISS);
                }
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Toast.makeText(ctx, ResUtils.getString("ydpay_launch_checkout_failure_notice"), Toast.LENGTH_SHORT).show();
            if (dialogHandler != null) {
                dialogHandler.sendEmptyMessage(DIALOG_WHAT_DISMISS);
            }
            finish();
        }
    };

    /**
     * Handles the order-result query: with status 200 only the first entry of "orders" goes to
     * dealWithPayResult, and other replies or parse errors are only logged.
     */
    final HttpResponseHandler glWXHandler = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onSuccess(String content) {
            Log.e("hz", "glWXHandler response : " + content);
            try {
                JSONObject jsonobject = new JSONObject(content);
                int retcode = jsonobject.getInt("statusCode");
                if (retcode == 200) {
                    JSONArray array = jsonobject.getJSONArray("orders");
                    if (array.length() > 0) {
                        jsonobject = array.getJSONObject(0);
                        dealWithPayResult(jsonobject);
                    }
                } else {
                    Log.e("hz", "GL WX Query Pay Result Failure!");
                }
            } catch (Exception e) {
                Log.e("hz", "GL WX Query Pay Result Failure! e:" + e);
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("hz", "glWXHandler onFailure errorCode:" + errorCode);
        }

        @Override
        public void onStart() {

        }
    };

    //////////////////提交订单/////////////////////////
    final HttpResponseHandler submitOrderHandler = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(String content) {
            String url = "";
            try {
                JSONObject j = new JSONObject(content);
                // This local code shadows the field read by noticeDialog.
                int code = j.getInt("statusCode");
                if (code != 200) {
                    String message = j.getString("statusInfo");
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(YdCheckoutActivity.this, "错误码:" + code + "  " + message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String pay_channel = j.getString("pay_channel");
                    String payWay = j.getString("payWay");
                    String wapOrApp = j.getString("wapOrApp");
                    if (wapOrApp.equalsIgnoreCase("APP")) { // app 支付
                        if (payWay.equalsIgnoreCase("Z")) {// 支付宝
                            String tn = j.getString("reqParam");
                            doAliPayV2(tn);
                        } else if (payWay.equalsIgnoreCase("W")) { // Not Supported now
                        }
                    } else if (wapOrApp.equalsIgnoreCase("WAP")) {// wap支付
                        if (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("B")) {//wap 支付宝 ,wap 网银
                            url = j.getString("url");
                            Intent it = new Intent(YdCheckoutActivity.this, YdWebPayActivity.class);
                            it.putExtra("url", url);
                            it.putExtra("payWay", payWay);
                            it.putExtra("action", "pay");
                            startActivityForResult(it, REQ_PAY_ZFB);
                        }
                    } else if (wapOrApp.equalsIgnoreCase("QR")) { // 扫码支付
                        if (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("W")) { //支付宝  微信

                        } else if (payWay.equalsIgnoreCase("Q")) { // QQ 支付


                        }
                    } else if (wapOrApp.equalsIgnoreCase("WXAPP")) {

                    } else if (wapOrApp.equalsIgnoreCase("WXWAP")) {
                        url = j.getString("url");
                        // A URL with this scheme prefix goes to an external app; if no app handles
                        // it, the exception is swallowed and the method still returns.
                        if (url.startsWith("weixin://wap/pay")) {
                            try {
                                Intent it2 = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivityForResult(it2, REQ_PAY_WX);
                            } catch (Exception e) {
                            }
                            return;
                        }
                        Intent it = new Intent(YdCheckoutActivity.this, YdWebPayActivity.class);
                        it.putExtra("url", url);

                        it.putExtra("payWay", payWay);
                        it.putExtra("action", "pay");
                        // "GLWX" uses REQ_PAY_WX_GL, so onActivityResult finishes without an
                        // immediate callback and the query reports the result.
                        if (pay_channel.equals("GLWX")) {
                            startActivityForResult(it, REQ_PAY_WX_GL);
                        } else {
                            startActivityForResult(it, REQ_PAY_WX);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(YdCheckoutActivity.this, ResUtils.getString("ydpay_goto_pay_failure_notice"), Toast.LENGTH_SHORT).show();// 数据异常
            }
        }

        @Override
        public void onFailure(int errorCode) {

        }
    };

    //支付宝支付
    public void doAliPayV2(final String orderInfo) {
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    YdPay.getInstance().onPayResult(Integer.parseInt(resultStatus), resultInfo);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        finish();
                        return;
                    } else {
                        if (TextUtils.equals(resultStatus, "6001")) {
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Value for dismissing the progress dialog; the show message uses the literal 1.
     */
    private static final int DIALOG_WHAT_DISMISS = 0;

    /**
     * Handles the queried result of an order.
     *
     * @param jsonMessage
     */
    public void dealWithPayResult(JSONObject jsonMessage) {
        int status = jsonMessage.optInt("status");
        String orderNo = jsonMessage.optString("outTradeNo");
        int needCallBall = jsonMessage.optInt("needCallBall");
        int amount = jsonMessage.optInt("amount");

        if (status == 0) {
            sendCallbackMessage("6001", codeToPayWayName(REQ_PAY_WX));
            String orderInfo = PreferenceUtils.getPrefString("pay_order", "{}");

            try {
                JSONObject jsonObject = new JSONObject(orderInfo);
                // An order missing from "pay_order" makes getInt throw, which is logged and stops
                // further retries.
                int orderState = jsonObject.getInt(orderNo);
                Message msg = new Message();
                msg.obj = orderNo;
                if (orderState == 1) {
                    PreferenceUtils.setPrefJson("pay_order", orderNo, orderState + 1);
                    queryHandler.sendMessageDelayed(msg, 30 * 1000);
                    Log.e("hz", "Query sendMessageDelayed 30000 :" + orderNo);
                } else if (orderState == 2) {
                    PreferenceUtils.setPrefJson("pay_order", orderNo, orderState + 1);
                    queryHandler.sendMessageDelayed(msg, 2 * 60 * 1000);
                    Log.e("hz", "Query sendMessageDelayed 120000 :" + orderNo);
                }
            } catch (Exception e) {
                Log.e("hz", "dealWithPayResult error :" + e);
            }
        } else if (status == 1) {
            sendCallbackMessage("9000", codeToPayWayName(REQ_PAY_WX));
            if (needCallBall == 1) {
                // Amount is scaled by 0.01 and only logged, e.g. 199 gives 1.99.
                float realPrice = (float) (amount * 0.01);
                Log.e("hz", "Tracking.setPayment price = " + realPrice);
            }
            deleteOrder(orderNo);
        } else if (status == 2) {
            sendCallbackMessage("7000", codeToPayWayName(REQ_PAY_WX));
        }
    }

    /**
     * Removes the order's retry counter from the "pay_order" JSON preference.
     */
    public void deleteOrder(String orderNo) {
        PreferenceUtils.removeJsonKey("pay_order", orderNo);
    }

}
