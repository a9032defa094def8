/*
 * Stops MessageService when the device broadcasts shutdown. Any other action this receiver gets is
 * ignored.
 */
package com.vellavel.ok.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellavel.ok.service.MessageService;

/** 
 * @ClassName: BootShutDownReceiver  
 * @Description: 处理手机关机的广播，停止服务  
 */
public class BootShutDownReceiver extends BroadcastReceiver {
	public BootShutDownReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// stopService matches on the component alone, so this intent need not equal the one that
		// started the service.
		Intent i = new Intent(context, MessageService.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			context.stopService(i);
		}
	}

}
