// Stand-in for the Umeng analytics SDK (MobclickAgent), which no registry serves.
// No analytics service is reachable here: it keeps nothing and sends nothing, so the screens run.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	/** Would report the screen's uncaught errors to the analytics service. */
	public static void onError(Context context) {
	}

	/** Would start timing the screen's session. */
	public static void onResume(Context context) {
	}

	/** Would end timing the screen's session. */
	public static void onPause(Context context) {
	}
}
