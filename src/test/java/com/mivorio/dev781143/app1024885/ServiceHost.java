/*
 * Keeps one created instance per service class and shares it between bind, awaitingPlaylist and
 * settle, so a bound service and the one that receives start intents are the same object. bind
 * must run before an activity binds, because it registers the binder with the shadow application.
 * settle then drains queued startService intents into onStartCommand and idles the main looper.
 * Every onStartCommand call made here takes its start id from one counter shared by all services.
 */
package com.mivorio.dev781143.app1024885;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test host: runs the app's services under Robolectric as Android would. bind() lets bindService reach the real
 * service; settle() delivers startService intents to the real services and runs the main thread's queue.
 * Media sources all read as 60 s long tracks.
 */
final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name and filled lazily by service(), so each class is created and onCreate'd
	 * once per host.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Incremented before each use, so the first start id passed is 1.
	 */
	private int startId;

	ServiceHost() {
		// The provider answers for every data source, so any media a service prepares reports a
		// 60000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The running instance of a service class, created on first use. */
	<T extends Service> T service(final Class<T> cls) {
		Service s = services.get(cls.getName());
		if (s == null) {
			// create() runs onCreate once; later calls return this same instance from the map.
			s = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), s);
		}
		return cls.cast(s);
	}

	/** Makes every bindService of the app connect to the real service cls. */
	ServiceHost bind(final Class<? extends Service> cls) {
		// onBind is called once, here; every later bindService to this component receives that
		// same binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service(cls).onBind(new Intent(app, cls)));
		return this;
	}

	/** The AudioService after a PLAY of track index in a playlist it does not hold yet: it plays once a manager brings it. */
	AudioService awaitingPlaylist(final String playlistId, final int index) {
		AudioService audio = service(AudioService.class);
		// Called directly on onStartCommand rather than through startService, so it takes effect
		// without waiting for settle().
		audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_ID", playlistId)
				.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", index), 0, ++startId);
		return audio;
	}

	/** A playlist manager's EXPAND request for the track arrays of screen, as the screen sends it. */
	static Intent expandIntent(final String screen) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.mivorio.dev781143.app1024885." + screen + ".PlaylistManager.action.EXPAND");
		for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// For FILES this gives screen_track_files; for TRACK_TYPES, lowercasing gives
			// track_types and dropping "track_" leaves types, so the name is screen_track_types.
			String array = screen + "_track_" + part.toLowerCase(Locale.ROOT).replace("track_", "");
			// getIdentifier gives 0 when no such array exists, so a screen without one of the
			// arrays sends 0 for that extra.
			intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra." + part + "_RES_ID",
					app.getResources().getIdentifier(array, "array", app.getPackageName()));
		}
		return intent;
	}

	/** Delivers started-service intents and runs the main looper until all is quiet for a second, at most ms. */
	void settle(final long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// quiet counts 100 ms rounds in which no started intent arrived; ten in a row (about one
		// second) ends the loop, as does passing the deadline.
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; quiet++) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// An intent without an explicit component is resolved against the manifest's
				// services to find the class to run.
				ComponentName name = intent.getComponent() != null ? intent.getComponent()
						: app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
				service(Class.forName(name.getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
				// Any delivered intent restarts the quiet count, since handling it may queue more
				// work.
				quiet = 0;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
