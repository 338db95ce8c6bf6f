package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The part of a device's system that Robolectric leaves to its host: a service that the app starts
 * or binds runs, one instance a class, and each track has a decoder.
 */
public final class Host {
	/**
	 * Every registered decoder reports this length, 3000 ms, whatever the real file holds.
	 */
	public static final int TRACK_MILLISECS = 3000;

	/**
	 * Keyed by class name, so a service class has at most one instance until the app changes.
	 */
	private static final Map<String, Service> services = new HashMap<>();
	private static Application servedApp;
	/**
	 * Never reset, so each delivered start gets an id one above the last, across tests; the first
	 * is 1.
	 */
	private static int startId;
	/**
	 * Intents here are compared by action, data, type, component and categories, not by extras.
	 */
	private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

	/**
	 * The app of the running test. A new one is a new process: no service runs yet, and the local
	 * broadcasts of the last one's background work no longer reach it.
	 */
	public static synchronized Application app() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != servedApp) {
			services.clear();
			servedApp = app;
			try {
				// Drops the broadcast manager's single instance, so the next getInstance builds
				// one for this app rather than reusing the last test's receivers.
				field("mInstance").set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return app;
	}

	/**
	 * The app of each test: at the test's end its process is gone, so its screens no longer hear
	 * the broadcasts that its background work still sends.
	 */
	public static class HostApplication extends AudioApplication implements TestLifecycleApplication {
		@Override
		public void beforeTest(Method method) {
		}

		@Override
		public void prepareTest(Object test) {
		}

		@Override
		public void afterTest(Method method) {
			try {
				// Nothing to clear when no screen or service asked for the broadcast manager in
				// this test.
				Object broadcasts = field("mInstance").get(null);
				if (broadcasts != null) {
					Map<?, ?> receivers = (Map<?, ?>) field("mReceivers").get(broadcasts);
					// The three collections are cleared under the receivers map's lock, so
					// background work that still sends does not meet receivers whose actions are
					// gone.
					synchronized (receivers) {
						receivers.clear();
						((Map<?, ?>) field("mActions").get(broadcasts)).clear();
						((List<?>) field("mPendingBroadcasts").get(broadcasts)).clear();
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = LocalBroadcastManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Service> T service(Class<T> serviceClass) {
		// Called first so a new process has dropped the last test's services before the lookup.
		app();
		// setupService creates the service once; later calls return that same instance.
		return (T) services.computeIfAbsent(serviceClass.getName(), name -> Robolectric.setupService(serviceClass));
	}

	/** Answers the binds that the screens make, to the audio and cache services, with their binders. */
	public static void serveBinds() {
		// Cleared so that the last test's bind intents do not hide this test's starts.
		bindOnly.clear();
		// START only binds, so its listed start is skipped; PLAY is also delivered as a start.
		serveBind(AudioService.class, "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.START", true);
		serveBind(AudioService.class, "com.quavero.laguostkoki2kecil.mp3ceria.audio.action.PLAY", false);
		// No action: this entry matches a cache-service intent that has none.
		serveBind(AudioCacheService.class, null, true);
	}

	/** Robolectric lists a bind among the started services; an intent that only binds is not delivered. */
	private static void serveBind(Class<? extends Service> serviceClass, String action, boolean onlyBinds) {
		Application app = app();
		Intent intent = new Intent(action, null, app, serviceClass);
		// Any bind with an equal intent gets the binder of the one running instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(serviceClass).onBind(intent));
		if (onlyBinds) {
			bindOnly.add(new Intent.FilterComparison(intent));
		}
	}

	/** Gives each asset of the folder, and each web address given, a decoder of a short track. */
	public static void registerTracks(String assetFolder, String... webUris) throws IOException {
		AssetManager assets = app().getAssets();
		// No preparation delay, so each prepare completes at once.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0);
		// Only .wav assets get a decoder; other files in the folder are left without one.
		for (String name : assets.list(assetFolder)) {
			if (name.endsWith(".wav")) {
				try (AssetFileDescriptor file = assets.openFd(assetFolder + "/" + name)) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), info);
				}
			}
		}
		for (String uri : webUris) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
		}
	}

	/** Delivers the intents that the app started to their services. */
	public static void deliverStartedServices() {
		Application app = app();
		// Each listed intent is taken off the queue, so it is delivered at most once.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (bindOnly.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Flags are always 0; the start id comes from the shared counter.
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper, the started services and their background work until done holds. */
	public static void runUntil(BooleanSupplier done) {
		// The limit is on wall-clock time, 20 s, because background work runs on real threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			deliverStartedServices();
			// Started services and the first idle can post more main-thread work; this idle runs
			// it before done is checked.
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the app");
			}
			try {
				// Gives background threads time between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
