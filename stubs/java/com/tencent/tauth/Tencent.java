// Stand-in for the QQ SDK's Tencent, which no registry serves.
// There is no QQ app on this device: a QZone share is kept in lastQzoneParams, where a run can
// read it, and its listener is told of the error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	/** What the last QZone share was given. */
	public static volatile Bundle lastQzoneParams;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		lastQzoneParams = params;
		if (listener != null) {
			listener.onError(new UiError(-1, "QQ is not installed", "app " + appId + " cannot share to QZone"));
		}
	}
}
