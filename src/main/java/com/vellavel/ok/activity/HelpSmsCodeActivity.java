/*
 * A plain help screen for verification codes, which only shows the sms_code_help layout.
 */
package com.vellavel.ok.activity;

import android.os.Bundle;

import com.vellavel.ok.R;

/**
 * 验证码帮助
 */
public class HelpSmsCodeActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_code_help);
	}
}
