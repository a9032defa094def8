/*
 * Shows a grid of the image paths passed in the "data" extra, lets the user tick images, and
 * returns the chosen paths to the caller under "select_image" with result code 13. The caller
 * supplies either photoSize or carPhotoSize. Whichever one is left at its -1 default decides which
 * count the cap of 8 is measured against, and both the grid-tap handler and the OK button apply
 * this cap. selectList holds the ticked paths, and ChildAdapter is told of each change through
 * setUI and canUI.
 */
package com.vellavel.ok.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.vellavel.ok.R;
import com.vellavel.ok.adapter.ChildAdapter;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 *	@function 显示照片界面
 *	@package com.vellavel.ok.activity
 */
public  class ShowImageActivity extends BaseActivity implements View.OnClickListener{

	private 	GridView	mGridView;  // 显示图片的GridView
	private 	ChildAdapter  adapter;

	private List<String> list;
	/**
	 * Static, so it is shared by all instances. onClick shows it when a selection is returned, and
	 * onActivityResult dismisses it if it is showing.
	 */
	public static 	ProgressDialog      dialog;
	 int photoSize;
	 int carPhotoSize;  
	 ImageView okImageView;
	private ArrayList<String> selectList = new ArrayList<String>();
	private Button button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		selectList.clear();
		// A value of -1 means the extra was not supplied. The branches below pick their limit
		// based on which of the two counts is -1.
		photoSize = getIntent().getIntExtra("photoSize", -1);
		carPhotoSize = getIntent().getIntExtra("carPhotoSize", -1);
		setContentView(R.layout.show_image_activity);
		mGridView = (GridView) findViewById(R.id.child_grid);
		
		list = getIntent().getStringArrayListExtra("data");
		
		adapter = new ChildAdapter(this, list, mGridView);
		mGridView.setAdapter(adapter);
		okImageView = (ImageView)findViewById(R.id.ok);
		okImageView.setOnClickListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first tick is always accepted, without checking the cap.
				if(selectList.size()==0){
					selectList.add(list.get(position));
					adapter.setUI(position, selectList);;
				}else if(selectList.contains(list.get(position))){
					selectList.remove(list.get(position));
					adapter.canUI(position);
				}else{
					if(photoSize==-1){
						// Ticks are allowed while the ticked count plus the existing count stays
						// below 8. For example, with carPhotoSize 5, at most 3 can be ticked, and
						// a fourth tap shows 8 - 5 = 3.
						if((selectList.size()+carPhotoSize)>=8){
							int selectPhoto = 8-carPhotoSize;
							MyInfo.showToast(ShowImageActivity.this, "最多允许在勾选"+selectPhoto+"张");
						}else{
							selectList.add(list.get(position));
							adapter.setUI(position, selectList);;
						}
					}else if(carPhotoSize==-1){
						if((selectList.size()+photoSize)>=8){
							int selectPhoto = 8-photoSize;
							MyInfo.showToast(ShowImageActivity.this, "最多允许在勾选"+selectPhoto+"张");
						}else{
							selectList.add(list.get(position));
							adapter.setUI(position, selectList);;
						}
					}
				}
			}
		});
	}

	/**
	 * Whatever result comes back, the shared dialog is closed and this screen finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		finish();
	}
		public void onBackPressed() {
			super.onBackPressed();
		};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok:
			if(photoSize==-1){
				if(selectList.size()>0){
					// The confirm check uses > 8 rather than >= 8. For example, with carPhotoSize
					// 6 and 3 ticked, 9 > 8, so the toast asks for 8 - 6 = 2.
					if((selectList.size()+carPhotoSize)>8){
						int selectPhoto=8-carPhotoSize;
						MyInfo.showToast(ShowImageActivity.this, "超过上传张数，请选择"+selectPhoto+"张");
					}else{
						dialog = MyProgressDialog.getProgressDialog(ShowImageActivity.this);
						Intent intent = new Intent();
						intent.putStringArrayListExtra("select_image", selectList);
						// The caller recognises the returned list by result code 13 and the
						// "select_image" extra.
						setResult(13,intent);
						finish();
					}
				}else{
					MyInfo.showToast(ShowImageActivity.this, "请选择照片");
				}
			}else if(carPhotoSize==-1){
				if(selectList.size()>0){
					// The same rule, measured against photoSize when carPhotoSize was not
					// supplied.
					if((selectList.size()+photoSize)>8){
						int selectPhoto=8-photoSize;
						MyInfo.showToast(ShowImageActivity.this, "超过上传张数，请选择"+selectPhoto+"张");
					}else{
						dialog = MyProgressDialog.getProgressDialog(ShowImageActivity.this);
						Intent intent = new Intent();
						intent.putStringArrayListExtra("select_image", selectList);
						setResult(13,intent);
						finish();
					}
				}else{
					MyInfo.showToast(ShowImageActivity.this, "请选择照片");
				}
			}
		}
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
