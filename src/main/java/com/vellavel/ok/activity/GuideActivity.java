/*
 * Guide screen shown at first launch: its start button stores isFirstIn as false in the first_pref
 * preferences, then opens RegisterActivity1 and finishes, so back does not return here.
 * MobclickAgent session tracking follows onResume and onPause.
 */
package com.vellavel.ok.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;

/**
 * 引导页：只在第一次启动时显示，离开后不再出现，进入注册
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		MobclickAgent.onError(this);
		findViewById(R.id.start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before the next screen starts.
		preferences.edit().putBoolean("isFirstIn", false).commit();
		Intent intent = new Intent(GuideActivity.this, RegisterActivity1.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
