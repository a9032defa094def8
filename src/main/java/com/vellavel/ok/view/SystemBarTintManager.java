/*
 * Colors the status bar area by placing a view of the bar's height at the top of the window's
 * decor view. The view starts hidden; call setStatusBarTintEnabled(true) and setTintColor to show
 * it.
 */
package com.vellavel.ok.view;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 *	@function 给状态栏着色：在窗口顶部状态栏的位置放一块有颜色的View，
 *	只在状态栏可以透明(API 19 起，BaseActivity设置了FLAG_TRANSLUCENT_STATUS)时生效
 *	@package com.vellavel.ok.view
 */
public class SystemBarTintManager {

	private View mStatusBarTintView;

	public SystemBarTintManager(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The height stays 0 if the system dimension is not found, so the view then takes no
			// space.
			int height = 0;
			int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resId > 0) {
				height = activity.getResources().getDimensionPixelSize(resId);
			}
			mStatusBarTintView = new View(activity);
			mStatusBarTintView.setVisibility(View.GONE);
			((ViewGroup) activity.getWindow().getDecorView()).addView(mStatusBarTintView,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		}
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		// Below API 19 no view exists, so both setters do nothing.
		if (mStatusBarTintView != null) {
			mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	public void setTintColor(int color) {
		if (mStatusBarTintView != null) {
			mStatusBarTintView.setBackgroundColor(color);
		}
	}
}
