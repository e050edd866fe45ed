/*
 * Starts the HTTP server in StandInServer, then for every launcher activity the manifest lists for
 * this package builds the activity with its own ServiceHost bound to AudioService, and lets
 * started services and the main looper settle for up to 10 s. It then renders the decor view into
 * a PNG and prints the title, the visible texts of each RecyclerView row and the track_title text.
 * The fixed w360dp-h640dp configuration and native graphics mode give every screenshot the same
 * size and real pixels.
 */
package com.mivorio.dev781143.app1024885;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; run by `mvn -B -q test -Pstart`): with the stand-in server up, starts each launcher activity
 * of the manifest as Android would, saves a PNG of it under target/screens/ and prints its title, rows and track line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreens {
	@Test
	public void start() throws Exception {
		// start() returns the base URL even when another process already holds the port.
		System.out.println("stand-in server: " + StandInServer.start());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// Answered from the manifest Robolectric loads, so only activities declaring MAIN with
		// LAUNCHER appear.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			String name = info.activityInfo.name;
			Class<? extends Activity> cls;
			try {
				// An entry whose class cannot be loaded is reported and skipped rather than
				// failing the whole run.
				cls = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println(name + ": not in the build yet");
				continue;
			}
			// A fresh host per activity, so service instances and start ids are not carried from
			// one screen to the next.
			ServiceHost host = new ServiceHost();
			try {
				// AudioService is loaded by name; if that fails, the activity is still started,
				// just without the binding.
				host.bind(Class.forName(getClass().getPackage().getName() + ".AudioService").asSubclass(android.app.Service.class));
			} catch (ClassNotFoundException e) {
				System.out.println("(AudioService not in the build yet)");
			}
			// setup() drives the activity through create, start, resume and visible; the intent
			// keeps the launcher action and category so the activity sees what a launcher would
			// send.
			Activity activity = Robolectric.buildActivity(cls, new Intent(main).setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
			// Delivers the intents the activity queued with startService during setup, so the
			// screen reflects the services' replies.
			host.settle(10000);
			View root = activity.getWindow().getDecorView();
			// Sizes come from the laid-out decor view; createBitmap throws if either is 0.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(dir, cls.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== " + name + " -> " + png);
			System.out.println("title: " + (activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle()));
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// Only attached children are printed, that is the rows laid out on screen, not every
			// adapter position.
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				System.out.println("row " + i + ": " + texts(list.getChildAt(i), new ArrayList<String>()));
			}
			TextView track = (TextView) activity.findViewById(R.id.track_title);
			System.out.println("track line: " + (track != null ? track.getText() : "(none)"));
		}
	}

	/**
	 * Collects texts depth-first in view order. Visibility is tested only on TextViews, so a
	 * TextView inside a hidden group is still collected if it is itself VISIBLE.
	 */
	private static List<String> texts(final View view, final List<String> out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}
}
