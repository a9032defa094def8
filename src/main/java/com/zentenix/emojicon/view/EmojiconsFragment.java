/*
 * Builds the face panel: a ViewPager whose adapter makes one grid page per array in PAGES, and a
 * backspace view whose clicks reach the activity if it implements the listener. The static helpers
 * input and backspace let that activity apply what the panel reports to its own text field.
 */
package com.zentenix.emojicon.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vellavel.ok.R;

/**
 * The face panel: the People1-People9 pages in a ViewPager and a backspace key, which the
 * activity handles through OnEmojiconBackspaceClickedListener.
 */
public class EmojiconsFragment extends Fragment {

	/**
	 * Pager position n shows PAGES[n], and getCount follows this array's length.
	 */
	private static final Emojicon[][] PAGES = { People1.DATA, People2.DATA,
			People3.DATA, People4.DATA, People5.DATA, People6.DATA,
			People7.DATA, People8.DATA, People9.DATA };

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.emojicons, container, false);
		// support-v4 r7 has no child fragment manager, so the pages live in the activity's one.
		ViewPager pager = (ViewPager) view.findViewById(R.id.emojis_pager);
		// FragmentPagerAdapter tags each page with the pager id and position, which is how a page
		// can be found again in the activity's fragment manager.
		pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return EmojiconGridFragment.newInstance(PAGES[position]);
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}
		});
		view.findViewById(R.id.emojis_backspace).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
							((OnEmojiconBackspaceClickedListener) getActivity())
									.onEmojiconBackspaceClicked(v);
						}
					}
				});
		return view;
	}

	/** Puts the emoji in place of the selection (or at the cursor) of the given input. */
	public static void input(EditText editText, Emojicon emojicon) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		// A negative start means the field has no cursor, so the emoji is added at the end.
		if (start < 0) {
			editText.append(emojicon.getEmoji());
		} else {
			// min and max order the bounds, since a backward selection has start after end; for
			// start 5 and end 2, chars 2 to 5 are replaced.
			editText.getText().replace(Math.min(start, end), Math.max(start, end),
					emojicon.getEmoji());
		}
	}

	/** Deletes as the keyboard's delete key does: the selection, or what is before the cursor. */
	public static void backspace(EditText editText) {
		// Only a key-down for the delete key is dispatched to the field.
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
				KeyEvent.KEYCODE_ENDCALL);
		editText.dispatchKeyEvent(event);
	}
}
