/*
 * Shows the user agreement page inside a WebView. With a connection it shows a progress dialog,
 * loads the page, and dismisses the dialog once the page finishes loading; without one it only
 * shows a toast.
 */
package com.vellavel.ok.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellavel.ok.R;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.view.MyProgressDialog;

public class AboutUsWebViewActivity extends BaseActivity {

	WebView webView;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_web_view);
		int network = NetUtil.getNetworkState(this);
		// A state of 0 is treated as no connection, and in that branch webView is never assigned.
		if (network != 0) {
			webView = (WebView) findViewById(R.id.web_view);
			progressDialog = MyProgressDialog.getProgressDialog(this);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					super.onPageFinished(view, url);
				}
			});

			openBrowser();
		} else {
			MyInfo.showToast(this, getResources().getString(R.string.no_network));
		}
	}

	/**
	 * Precondition: webView must already have been assigned in onCreate's connected branch.
	 */
	public void openBrowser() {
		webView.loadUrl("http://www.app.example/files/static/useragreement.html");
	}

}
