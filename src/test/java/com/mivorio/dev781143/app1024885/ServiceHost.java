package com.mivorio.dev781143.app1024885;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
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
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	ServiceHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The running instance of a service class, created on first use. */
	<T extends Service> T service(final Class<T> cls) {
		Service s = services.get(cls.getName());
		if (s == null) {
			s = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), s);
		}
		return cls.cast(s);
	}

	/** Makes every bindService of the app connect to the real service cls. */
	ServiceHost bind(final Class<? extends Service> cls) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service(cls).onBind(new Intent(app, cls)));
		return this;
	}

	/** Delivers started-service intents and runs the main looper until all is quiet for a second, at most ms. */
	void settle(final long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; quiet++) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				ComponentName name = intent.getComponent() != null ? intent.getComponent()
						: app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
				service(Class.forName(name.getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
				quiet = 0;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
