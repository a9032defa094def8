// Stand-in for the QQ SDK's IUiListener, which no registry serves: told how a QQ request ended.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
