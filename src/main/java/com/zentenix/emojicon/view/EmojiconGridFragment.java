/*
 * Shows one page of emojis from an array passed in the argument bundle, so newInstance must be
 * used for onCreateView to find it. Each cell's text comes from that array, and a tap is forwarded
 * to the hosting activity only when it implements the listener.
 */
package com.zentenix.emojicon.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.vellavel.ok.R;

/**
 * One page of the face panel: a grid of emojis. A tap hands the emoji to the activity, which
 * implements OnEmojiconClickedListener.
 */
public class EmojiconGridFragment extends Fragment {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public static EmojiconGridFragment newInstance(Emojicon[] emojicons) {
		EmojiconGridFragment fragment = new EmojiconGridFragment();
		Bundle args = new Bundle();
		// Kept in the arguments rather than a field, so the array is still there when the
		// framework recreates the fragment.
		args.putSerializable("emojicons", emojicons);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.emojicon_grid, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.emoji_grid);
		final Emojicon[] emojicons = (Emojicon[]) getArguments().getSerializable("emojicons");
		gridView.setAdapter(new ArrayAdapter<Emojicon>(getActivity(),
				R.layout.emojicon_item, emojicons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The inflated emojicon_item must be a TextView at its root for this cast; its
				// text is replaced because ArrayAdapter would otherwise show toString of the
				// Emojicon.
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setText(emojicons[position].getEmoji());
				return textView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The host is checked on every tap, so a host without the listener simply ignores
				// taps.
				if (getActivity() instanceof OnEmojiconClickedListener) {
					((OnEmojiconClickedListener) getActivity())
							.onEmojiconClicked(emojicons[position]);
				}
			}
		});
		return view;
	}
}
