/*
 * Full-screen picture viewer: it loads the pictureUrl extra into the image through the shared
 * ImageLoader, which MyApplication sets up, and a tap on the picture closes the screen.
 */
package com.vellavel.ok.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vellavel.ok.R;

/**
 * 查看大图：整屏显示聊天中的图片，点击关闭
 */
public class PictureDetailActivity extends BaseActivity {
	ImageView picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_detail);
		picture = (ImageView) findViewById(R.id.picture);
		picture.setOnClickListener(this);
		ImageLoader.getInstance().displayImage(
				getIntent().getStringExtra("pictureUrl"), picture);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.picture) {
			finish();
		}
	}
}
