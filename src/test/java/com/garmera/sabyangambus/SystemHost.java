package com.garmera.sabyangambus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system that Robolectric leaves out: it creates the services that
 * the app starts or binds (one instance a class, as the system keeps them), hands the screens
 * their binders and delivers every started intent. Shared by the tests and the launcher.
 */
public final class SystemHost {
	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public SystemHost(Application app) {
		this.app = app;
		// Robolectric's player stands for the device's: every track it is given lasts three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Any bind goes to AudioService but for the cache service's own intent.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
		Intent cacheIntent = new Intent("com.garmera.sabyangambus.AudioCache.action.START", null, app,
				AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Delivers the started intents that wait; true when there was one. */
	public boolean deliverStartedServices() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> serviceClass =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			delivered = true;
		}
		return delivered;
	}

	/**
	 * Runs the main looper and the started services until nothing has happened for quietMillis
	 * (background threads, such as downloads and playlist managers, post back to the main looper).
	 */
	public void settle(long quietMillis, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			boolean busy = deliverStartedServices() | !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMillis) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void settle() {
		settle(400, 10000);
	}
}
