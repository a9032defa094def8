package com.vellavel.ok;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.vellavel.ok.service.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Lets the screens' bindService reach a real MessageService (Robolectric otherwise hands them a null binder). */
public class BoundService {

	public static MessageService bind() {
		Application app = RuntimeEnvironment.getApplication();
		MessageService service = Robolectric.buildService(MessageService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageService.class), service.onBind(new Intent()));
		return service;
	}
}
