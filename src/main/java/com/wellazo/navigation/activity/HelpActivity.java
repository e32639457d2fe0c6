/*
 * Shows a help page fetched from the configured server in an X5 WebView, with a back control that
 * closes the screen. onCreate inflates the untitled layout and keeps the shared
 * LocationApplication for its server address and project name. findView then wires the views,
 * configures the WebView and starts the load.
 */
package com.wellazo.navigation.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wellazo.navigation.application.LocationApplication;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/** 
* 帮助界面
 */
public class HelpActivity  extends Activity {
	
	private WebView web_test;
	private ProgressBar progressBar;
	private LinearLayout title_back;
	private LocationApplication agentApp;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		agentApp = (LocationApplication) this.getApplicationContext();
		findView();
	}

	public void findView() {
		title_back = (LinearLayout) findViewById(R.id.title_back);
		title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		web_test = (WebView) findViewById(R.id.web_test);
		WebSettings setting = web_test.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setAppCacheEnabled(true);
		setting.setDomStorageEnabled(true);
		// 服务器页面不读本地文件
		setting.setAllowFileAccess(false);
		setting.setAllowFileAccessFromFileURLs(false);

		web_test.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Progress 100 hides the bar; a lower value such as 35 shows it at 35, so each new
				// load brings it back.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);//加载完网页进度条消失
				} else {
					progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
					progressBar.setProgress(newProgress);//设置进度值
				}

			}
		});
		// With server "host" and project "DHGL" this requests "http:host/DHGL/version/help.html";
		// both values are read each time the screen opens.
		web_test.loadUrl("http:"+agentApp.getServerip()+"/"+agentApp.getProjectname()+"/version/help.html");// 加载该网页
		
		web_test.setWebViewClient(new ViewClient());
	}

    // Web视图
    private class ViewClient extends WebViewClient {
        /**
         * Loading the tapped URL here and returning true keeps followed links inside this view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
