// Stand-in for the QQ SDK's QQShare, which no registry serves.
// There is no QQ app on this device: a share is kept in lastParams, where a run can read it, and
// its listener, if any, is told of the error.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQShare {

	/** What the last share to QQ was given. */
	public static volatile Bundle lastParams;

	private final QQToken token;

	public QQShare(Context context, QQToken token) {
		this.token = token;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastParams = params;
		if (listener != null) {
			listener.onError(new UiError(-1, "QQ is not installed", "app " + token.getAppId() + " cannot share to QQ"));
		}
	}
}
