package com.welvilin.elvis.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric, and no more: one running instance of each
 * service, the real binders handed to bindService, each started intent delivered to its service
 * (an IntentService's worker is waited for), and the main looper run in between.
 */
final class AppHost {
	private final Application app;
	/**
	 * One controller per service class. Removing the entry makes the next service() call create a
	 * fresh instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final Set<Class<?>> bound = new HashSet<>();
	/**
	 * Shared by all services. Each delivery gets the next id, starting at 1.
	 */
	private int startId;

	/** A new host is a new process: the support library's broadcast manager starts anew too. */
	AppHost(Application app) {
		this.app = app;
		try {
			// The broadcast manager's single instance lives in a static field that outlives a
			// test. Clearing it drops the receivers and queued broadcasts of earlier hosts.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e) {
			// A missing field fails the test at once rather than letting state from another test
			// leak in.
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service, created as Android creates it on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running.get(serviceClass);
		if (controller == null) {
			// create() runs onCreate only. onStartCommand and onBind come later, through deliver
			// and bind.
			controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Hands the real service's binder to bindService for an intent to the class with no action,
	 * or with one of the given actions (Robolectric matches a bind intent by its filter).
	 */
	void bind(Class<? extends Service> serviceClass, String... actions) {
		Service service = service(serviceClass);
		// A bound class is never destroyed by deliver, even after it stops itself.
		bound.add(serviceClass);
		ComponentName name = new ComponentName(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass), name,
				service.onBind(new Intent(app, serviceClass)));
		// Each action needs its own entry, since the plain intent above matches only bind intents
		// without an action.
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
	}

	/** Binds AudioService and AudioCacheService as the screen binds them. */
	void bindAppServices() {
		bind(AudioService.class, "com.welvilin.elvis.ringtones.audio.action.START", "com.welvilin.elvis.ringtones.audio.action.PLAY");
		bind(AudioCacheService.class, "com.welvilin.elvis.ringtones.AudioCache.action.START");
	}

	/** Delivers every started intent to its service until none is left; returns how many. */
	int deliverStartedServices() throws Exception {
		int delivered = 0;
		// Posted work runs first, because it may start services.
		idleMain();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			deliver(intent);
			delivered++;
			// A delivery can post work that starts further services, and the loop then picks those
			// up.
			idleMain();
		}
		return delivered;
	}

	/** Delivers one intent to its service as Android would. */
	void deliver(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service service = service(serviceClass);
		// Flags are 0, and every delivery gets a new start id.
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService) {
			// An IntentService handles intents on its own looper. Idling that looper runs
			// onHandleIntent here and now, so its results are visible on return.
			Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
			looperField.setAccessible(true);
			shadowOf((Looper) looperField.get(service)).idle();
		}
		// A service that stopped itself is destroyed unless a client is bound to it.
		if (shadowOf(service).isStoppedBySelf() && !bound.contains(serviceClass)) {
			// The instance is dropped and destroyed, as Android would do. The next intent creates
			// a new one.
			running.remove(serviceClass).destroy();
		}
	}

	/** Runs the main looper and delivers started services until the condition holds (10 s at most). */
	void await(Callable<Boolean> condition) throws Exception {
		// Wall-clock time, because the condition may wait on real threads such as the HTTP server
		// or worker threads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			// Gives background threads time to post their results before the next delivery round.
			Thread.sleep(20);
			deliverStartedServices();
		}
	}

	static void idleMain() {
		// Runs the tasks due now on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
