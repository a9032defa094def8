/*
 * Shows the about screen on top of the shared base activity setup. onCreate replaces the layout,
 * titles the header, and wires two taps. One tap opens a company site in an external browser
 * through an ACTION_VIEW intent; the other starts the in-app web view that shows the user
 * agreement.
 */
package com.vellavel.ok.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vellavel.ok.R;

public class AboutUsActivity extends BaseActivity {

	TextView comp_id;
	TextView close_text;
	TextView protocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the public_top layout that BaseActivity.onCreate set, so every view looked up
		// below must exist in about_us or findViewById returns null.
		setContentView(R.layout.about_us);

		close_text = (TextView) findViewById(R.id.close_text);
		close_text.setText("关于");

		comp_id = (TextView) findViewById(R.id.comp_id);
		comp_id.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openBrowser();
			}
		});
		
		protocol = (TextView) findViewById(R.id.protocol);
		protocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AboutUsActivity.this, AboutUsWebViewActivity.class);
				startActivity(intent);
			}
		});
	}

	public void setClipboard(String text){
		// Uses the system clipboard service, and setText replaces whatever the clipboard held
		// before.
		ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clip.setText(text);
	}

	protected void openBrowser(){
		Uri uri = Uri.parse("http://www.company.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}
	
	protected void openBrowserProtocol(){
		Uri uri = Uri.parse("http://www.app.example/files/static/useragreement.html");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}
}
