package com.bravitor.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bravitor.account.net.YdPayHttpUsage;
import com.bravitor.account.util.ResUtils;

/**
 * Shows the page of the extra "url": a web pay page (action "pay", extra "payWay") or an
 * agreement (action "agreement"). When a pay page goes to the pay server's return address the
 * screen finishes with RESULT_OK and "resultCode" = that address's "status" parameter. The close
 * control finishes without a result.
 */
public class YdWebPayActivity extends Activity {

    private String action;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the package name before any resource is looked up
        ResUtils.setPkgName(this, getPackageName());
        setContentView(ResUtils.getLayout("yd_web_pay"));

        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        String url = intent.getStringExtra("url");
        String payWay = intent.getStringExtra("payWay");

        TextView title = (TextView) findViewById(ResUtils.getId("yd_web_pay_title"));
        title.setText(ResUtils.getString(titleName(payWay)));
        findViewById(ResUtils.getId("yd_web_pay_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(ResUtils.getId("yd_web_pay_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("pay".equals(action) && url.startsWith(YdPayHttpUsage.PAY_SERVER + "/pay/return")) {
                    String status = Uri.parse(url).getQueryParameter("status");
                    Log.e("hz", "YdWebPayActivity pay return, status: " + status);
                    setResult(RESULT_OK, new Intent().putExtra("resultCode", status));
                    finish();
                    return true;
                }
                return false;
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        } else {
            Log.e("hz", "YdWebPayActivity: no url");
        }
    }

    private String titleName(String payWay) {
        if ("agreement".equals(action)) {
            return "yd_web_pay_title_agreement";
        }
        if ("Z".equalsIgnoreCase(payWay)) {
            return "yd_web_pay_title_alipay";
        }
        if ("W".equalsIgnoreCase(payWay)) {
            return "yd_web_pay_title_wechat";
        }
        if ("B".equalsIgnoreCase(payWay)) {
            return "yd_web_pay_title_bank";
        }
        return "yd_web_pay_title_pay";
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
