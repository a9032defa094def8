/*
 * Shows a list of example spoken requests. Each row takes the title, info and image at the same
 * index of three parallel arrays, and SimpleAdapter binds the map keys title, info and img to
 * R.id.title, R.id.info and R.id.img. onBack takes a View so it can serve as a click handler, and
 * it closes the screen.
 */
package com.vellavel.ok.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.vellavel.ok.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends ListActivity {
	/**
	 * The three arrays must stay the same length and in the same order. getData loops over
	 * titles.length, so a shorter infos or imgs array would throw ArrayIndexOutOfBoundsException.
	 */
	String[] titles = { "订机票", "火车票", "叫快递", "订餐", "送花", "家政", "预约挂号", "门票" };
	String[] infos = { "“一张6月6日上午深圳到北京的机票”", "“两张6月8日下午深圳到武汉的高铁”",
			"“上午10点前到我家取快递，寄往北京”", "“给我送一个必胜客的披萨”", "“明天上午帮我买12支红色玫瑰送给我老婆”",
			"“帮我预约家政，明天上午到我家收拾一下”", "“预约6月8日港大深圳医院眼科的专家号”",
			"“一张6月20号深圳周杰伦演唱会门票”", };
	int[] imgs = { R.drawable.example_airplane, R.drawable.example_train,
			R.drawable.example_express, R.drawable.example_food,
			R.drawable.example_flower, R.drawable.example_clean,
			R.drawable.example_hospital, R.drawable.example_music, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		SimpleAdapter adapter = new SimpleAdapter(this, getData(),
				R.layout.help_item, new String[] { "title", "info", "img" },
				new int[] { R.id.title, R.id.info, R.id.img });
		setListAdapter(adapter);
	}

	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", titles[i]);
			map.put("info", infos[i]);
			// The image is stored as an int resource id, which SimpleAdapter binds to the row's
			// image view.
			map.put("img", imgs[i]);
			list.add(map);
		}
		return list;
	}

	public void onBack(View v) {
		finish();
	}
}
