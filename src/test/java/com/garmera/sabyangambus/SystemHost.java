package com.garmera.sabyangambus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays the part of the Android system that Robolectric leaves out: it creates the services that
 * the app starts or binds (one instance a class, as the system keeps them), hands the screens
 * their binders and delivers every started intent; an IntentService that stopped itself with its
 * work done is destroyed, as the system does. Each SystemHost starts as a new process: the static
 * state that the app and the support library keep is cleared. Shared by the tests and the launcher.
 */
public final class SystemHost {
	private final Application app;
	/**
	 * Keyed by class name, so each service class has at most one controller.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * For each IntentService: a mark posted on its worker looper. It turns true once everything
	 * queued before it has run.
	 */
	private final Map<Service, AtomicBoolean> idleMarks = new HashMap<>();
	/**
	 * The start id last delivered to each service. A stopSelf counts only when it names this id.
	 */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	/**
	 * Start ids run across all services, starting at 1.
	 */
	private int startId;

	public SystemHost(Application app) {
		this.app = app;
		// Clearing LocalBroadcastManager's instance drops receivers registered before this point.
		// Tests register theirs after constructing this.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
		ReflectionHelpers.setStaticField(Audio557471_PlaylistManager.class, "cachedPlaylist", null);
		ReflectionHelpers.setStaticField(Audio557473_PlaylistManager.class, "currentPlaylist", null);
		// Robolectric's player stands for the device's: every track it is given lasts three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Any bind goes to AudioService but for the cache service's own intent.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
		// Only a bind with this exact intent, action included, gets the cache service's binder.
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

	/** Destroys the service, as the system does when it stops or kills it. */
	public void destroy(Class<? extends Service> serviceClass) {
		// The service must have been created through service() first; for any other class,
		// controller is null.
		ServiceController<? extends Service> controller = services.remove(serviceClass.getName());
		idleMarks.remove(controller.get());
		lastStartIds.remove(controller.get());
		controller.destroy();
	}

	/** Delivers the started intents that wait; true when there was one. */
	public boolean deliverStartedServices() {
		boolean delivered = false;
		Intent intent;
		// getNextStartedService removes each intent, so every intent is delivered once. Intents
		// queued during delivery are picked up in the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> serviceClass =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Service service = service(serviceClass);
				// For example, a first intent gets 1 and a second gets 2, even when it goes to
				// another service.
				lastStartIds.put(service, ++startId);
				service.onStartCommand(intent, 0, startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			delivered = true;
		}
		return delivered;
	}

	/**
	 * True while an IntentService still works through its intents: a mark posted behind them on
	 * its worker thread has not run yet. One that stopped itself and is idle is destroyed.
	 */
	private boolean intentServicesBusy() {
		boolean busy = false;
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> controller = it.next();
			Service service = controller.get();
			if (!(service instanceof IntentService)) {
				continue;
			}
			AtomicBoolean mark = idleMarks.get(service);
			// The mark has not run, so the worker thread still has earlier intents to handle.
			if (mark != null && !mark.get()) {
				busy = true;
			} else if (mark != null && shadowOf(service).isStoppedBySelf()
					&& shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
				controller.destroy();
				idleMarks.remove(service);
				lastStartIds.remove(service);
				// Removed from the map, so a later start creates a new instance, as after a real
				// destroy.
				it.remove();
			} else {
				// No mark yet, or an idle service that has not stopped itself: a fresh mark is
				// posted and the service counts as busy. settle stays busy while any IntentService
				// remains.
				AtomicBoolean newMark = new AtomicBoolean();
				idleMarks.put(service, newMark);
				// IntentService's private worker looper; posting there queues behind the intents
				// still waiting.
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				new Handler(looper).post(() -> newMark.set(true));
				busy = true;
			}
		}
		return busy;
	}

	/**
	 * Runs the main looper and the started services until nothing has happened for quietMillis
	 * (background threads, such as downloads and playlist managers, post back to the main looper).
	 */
	public void settle(long quietMillis, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			// The non-short-circuit | makes deliverStartedServices run every round, even when the
			// looper is already busy.
			boolean busy = deliverStartedServices() | !shadowOf(Looper.getMainLooper()).isIdle();
			busy |= intentServicesBusy();
			shadowOf(Looper.getMainLooper()).idle();
			if (busy) {
				// Any activity restarts the quiet window.
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMillis) {
				return;
			}
			try {
				// The short sleep gives background threads time to post back to the main looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops settling early.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void settle() {
		// By default settle waits for 400 ms of quiet and gives up after 10 s.
		settle(400, 10000);
	}
}
