/*
 * Lists the gallery's image folders with their photo counts, and tapping a row opens
 * ShowImageActivity on that folder's paths. loadImages fills groups once in onCreate, before the
 * list is built. Row order, the folder order in groups and the names list all line up by position.
 */
package com.vellavel.ok.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavel.ok.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 选择照片：按相册列出图库中的图片，点开一个相册进入ShowImageActivity勾选，结果(13)交回聊天界面
 */
public class SelectPhotoActivty extends BaseActivity {
	private static final int SHOW_IMAGE = 1;
	TextView close_text;
	ListView listView;
	/**
	 * Maps a folder path to its image paths; LinkedHashMap keeps folders in the order first met,
	 * so the folder holding the newest image comes first.
	 */
	LinkedHashMap<String, ArrayList<String>> groups = new LinkedHashMap<String, ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_photo);
		close_text = (TextView) findViewById(R.id.close_text);
		close_text.setText("相册");
		listView = (ListView) findViewById(R.id.photo_groups);
		loadImages();
		// A copy of the keys in that same order, so a tapped position maps back to its folder by
		// index.
		final List<String> names = new ArrayList<String>(groups.keySet());
		List<String> rows = new ArrayList<String>();
		for (String name : names) {
			// A row reads like "Camera (12)": the folder's last path segment, then its image
			// count.
			rows.add(new File(name).getName() + " (" + groups.get(name).size() + ")");
		}
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SelectPhotoActivty.this, ShowImageActivity.class);
				intent.putStringArrayListExtra("data", groups.get(names.get(position)));
				// no photo chosen yet: ShowImageActivity allows 8
				intent.putExtra("photoSize", 0);
				startActivityForResult(intent, SHOW_IMAGE);
			}
		});
	}

	/** The gallery's images, newest first, grouped by folder. */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// A null cursor leaves groups empty and the list blank.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Images with the same parent directory share one group, and within each group the
				// cursor's newest-first order is kept.
				String dir = new File(path).getParent();
				if (!groups.containsKey(dir)) {
					groups.put(dir, new ArrayList<String>());
				}
				groups.get(dir).add(path);
			}
		} finally {
			cursor.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as the cancel from a back press, leaves this screen open.
		if (resultCode == 13) {
			setResult(13, data);
			finish();
		}
	}
}
