/*
 * Grid adapter for one folder's photo paths: each cell loads its file through ImageLoader and
 * shows a check mark when its path is in the selection list. setUI and canUI change the mark of a
 * visible cell at once. getView applies the mark again from selectList whenever a cell is bound.
 */
package com.vellavel.ok.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vellavel.ok.R;

import java.util.List;

/**
 *	@function ShowImageActivity的照片格子，已勾选的照片显示勾选标记
 *	@package com.vellavel.ok.adapter
 */
public class ChildAdapter extends BaseAdapter {

	private List<String> list;
	private GridView mGridView;
	private LayoutInflater mInflater;
	/**
	 * Holds the same list object passed to the last setUI call, so later changes the caller makes
	 * to it show on rebinding; null until then, which means no marks.
	 */
	private List<String> selectList;

	public ChildAdapter(Context context, List<String> list, GridView mGridView) {
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
	}

	/** 勾选position处的照片，selectList是已勾选照片的路径 */
	public void setUI(int position, List<String> selectList) {
		this.selectList = selectList;
		showMark(position, true);
	}

	/** 取消position处照片的勾选 */
	public void canUI(int position) {
		showMark(position, false);
	}

	private void showMark(int position, boolean selected) {
		// The grid's children are only the visible cells, so the index is relative: position 25
		// with the first visible position at 20 is child 5. An off-screen cell gives null and is
		// left to getView.
		View view = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
		if (view != null) {
			((ViewHolder) view.getTag()).mCheck.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.child_item, parent, false);
			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.child_image);
			holder.mCheck = convertView.findViewById(R.id.child_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String path = list.get(position);
		// Storing the path as the tag skips reloading when a recycled cell is bound to the same
		// photo again.
		if (!path.equals(holder.mImage.getTag())) {
			holder.mImage.setTag(path);
			ImageLoader.getInstance().displayImage("file://" + path, holder.mImage);
		}
		// Every bind sets the mark explicitly, so a recycled cell never keeps an earlier photo's
		// mark.
		holder.mCheck.setVisibility(selectList != null && selectList.contains(path) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class ViewHolder {
		ImageView mImage;
		View mCheck;
	}
}
