/*
 * Screen that edits the user's nickname and saves it to the server. onCreate fills the field from
 * the "nick_name" extra, caps input at 12 characters and shows a clear button only while there is
 * text. Tapping save checks for non-blank text and a network, shows a progress dialog, and calls
 * updateInfoPost to send a signed POST. On an accepted reply the name is stored through MyInfo and
 * returned under result code 40. The dialog field is shared between onClick and the response
 * callbacks, which cancel it on every outcome.
 */
package com.vellavel.ok.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vellavel.ok.R;
import com.vellavel.ok.entity.JsonValues;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.NetUtil;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.RandomStringGenerator;
import com.vellavel.ok.tool.Signature;
import com.vellavel.ok.tool.Tool;
import com.vellavel.ok.view.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class UpdateNickNameActivity extends BaseActivity implements
		View.OnClickListener {

	EditText editText;
	ImageView closeEditView;
	TextView saveTextView;
	String nickName;
	/**
	 * Set in onClick just before updateInfoPost; each callback checks it for null and visibility
	 * before cancelling.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_nickname);
		Intent intent = getIntent();
		nickName = intent.getStringExtra("nick_name");
		editText = (EditText) findViewById(R.id.nick_name);
		saveTextView = (TextView) findViewById(R.id.save);
		closeEditView = (ImageView) findViewById(R.id.close_nick_name);
		closeEditView.setOnClickListener(this);
		saveTextView.setOnClickListener(this);
		if (nickName != null) {
			editText.setText(nickName);
			// Puts the cursor after the existing name.
			editText.setSelection(editText.getText().toString().length());
		}
		// The filter blocks typed or pasted input past 12 characters. A longer name from the extra
		// is already set by now, so it is not cut.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				12) });
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button shows while the field has at least one character; using it
				// empties the field and hides the button.
				if (editText.getText().toString().length() > 0) {
					closeEditView.setVisibility(View.VISIBLE);
				} else {
					closeEditView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Sign is computed over a map with the same six pairs as params and the key from Tool.getKey.
	 * A parameter added to only one of them makes the signature cover different data than the
	 * request.
	 */
	private void updateInfoPost() {
		AsyncHttpClient client = new AsyncHttpClient();
		// Endpoint path appended to the "api_url" preference, or to the built-in default.
		String path = PreferenceUtils.getPrefString(this, "api_url", "http://203.0.113.10:8081/") + "okws/user/modNickName/V1?";
		RequestParams params = new RequestParams();
		params.put("userNo", MyInfo.getNo(this));
		params.put("ver", 1);
		params.put("platVer", Tool.getVersionCode(this));
		params.put("plat", 1);
		params.put("nickName", editText.getText().toString());
		String nonce = RandomStringGenerator.getRandomStringByLength(32);
		params.put("nonce", nonce);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userNo", MyInfo.getNo(this));
		map.put("ver", 1);
		map.put("platVer", Tool.getVersionCode(this));
		map.put("plat", 1);
		map.put("nickName", editText.getText().toString());
		map.put("nonce", nonce);
		String sign = Signature.getSign(map, Tool.getKey(getApplicationContext()));
		params.put("sign", sign);

		client.post(path, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] _response) {
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					// api comes from BaseActivity; it parses the body, and a parse error lands in
					// the catch below, which shows the generic failure toast.
					JsonValues jsonValues = api.getPublic(new String(_response));
					// Success needs both code and eCode to be 0; any other value shows the
					// server's msg and leaves the screen open.
					if (jsonValues.getCode() == 0 && jsonValues.geteCode() == 0) {
						MyInfo.updateUserNickName(UpdateNickNameActivity.this,
								MyInfo.getNo(UpdateNickNameActivity.this),
								editText.getText().toString());
						Intent intent = new Intent();
						intent.putExtra("nickname", editText.getText()
								.toString());
						// Caller gets result code 40 and the new name under "nickname", a
						// different key from the "nick_name" extra read in onCreate.
						setResult(40, intent);
						finish();
					} else {
						MyInfo.showToast(UpdateNickNameActivity.this,
								jsonValues.getMsg());
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					Toast.makeText(UpdateNickNameActivity.this, "修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				Toast.makeText(UpdateNickNameActivity.this, "修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's handler runs first for every click.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.save:
			// The blank check trims, but the request and the saved value use the untrimmed text,
			// so "  ab" is sent with its leading spaces.
			if (editText.getText().toString().trim().length() > 0) {
				int status = NetUtil.getNetworkState(this);
				// A network state of 0 counts as offline.
				if (status != 0) {
					dialog = MyProgressDialog.getProgressDialog(this);
					updateInfoPost();
				} else {
					MyInfo.showToast(this,
							getResources().getString(R.string.no_network));
				}
			} else {
				MyInfo.showToast(this, "昵称不能为空");
			}

			break;
		case R.id.close_nick_name:
			// Clearing the text triggers onTextChanged, which hides the clear button.
			editText.setText("");
			break;
		default:
			break;
		}

	}
}
