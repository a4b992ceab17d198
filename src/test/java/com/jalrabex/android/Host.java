package com.jalrabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.jalrabex.android.core.BABTService;
import com.jalrabex.android.core.IBABTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part that Robolectric leaves out: binding BABTService hands out the real service.
 */
public class Host {
	public static ServiceController<BABTService> bindRealService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, BABTService.class).setAction(IBABTService.class.getName());
		ServiceController<BABTService> service = Robolectric.buildService(BABTService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, BABTService.class), service.get().onBind(bind));
		return service;
	}

	/** Runs each start that the app asked of the service since the last call. */
	public static void runStartedServices(ServiceController<BABTService> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (BABTService.class.getName().equals(started.getComponent().getClassName())) {
				service.withIntent(started).startCommand(0, ++startId);
			}
		}
	}

	private static int startId = 0;
}
