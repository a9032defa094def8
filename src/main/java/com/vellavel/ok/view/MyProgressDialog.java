/*
 * Creates a progress dialog with a fixed wait message and shows it before returning, so the caller
 * owns the dialog and must dismiss it.
 */
package com.vellavel.ok.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 *	@function 加载中的进度对话框，返回时已显示
 *	@package com.vellavel.ok.view
 */
public class MyProgressDialog {

	public static ProgressDialog getProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("请稍候...");
		// This dialog keeps the default cancelable setting.
		dialog.show();
		return dialog;
	}

	/** 返回键和点击外部都不能取消 */
	public static ProgressDialog getNoCancelProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("请稍候...");
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
