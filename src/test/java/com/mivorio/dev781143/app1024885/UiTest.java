/*
 * Checks that PlaylistAdapter fills its rows from a Playlist, marks the current track and passes
 * taps and long presses to its callbacks with the row position, and that BlinkController keeps one
 * tick pace across repeated starts and stops ticking after stop(), plus one TimeFormatter case.
 */
package com.mivorio.dev781143.app1024885;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
	@Test
	public void rowsShowTracksAndPassTapsAndLongPresses() {
		Playlist playlist = new Playlist("id", "list", Arrays.asList(
				new AudioItem("a.mp3", AudioItem.Source.ASSET, "First", "One"),
				new AudioItem("b.mp3", AudioItem.Source.ASSET, "Second", "")));
		// Index 1 is current, so only the second row's playing marker should show.
		playlist.setCurrentIndex(1);
		final List<String> calls = new ArrayList<String>();
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("tap " + position),
				(menu, position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audioplayer_1590725232_ddd205b034));
		activity.setContentView(list);
		// Idling lets the RecyclerView lay out its rows before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();

		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals("First", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		assertEquals("One", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
		// An empty description hides the whole view (GONE), not just its text.
		assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
		// The non-current row's marker is INVISIBLE, so it still takes its space.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.row_playing).getVisibility());

		second.performClick();
		// Both callbacks write to one list, so the expected order also checks that each got its
		// own row's position.
		first.performLongClick();
		assertEquals(Arrays.asList("tap 1", "menu 0"), calls);
	}

	@Test
	public void blinkTicksAtOnePaceUntilStopped() {
		final int[] ticks = new int[1];
		BlinkController blink = new BlinkController(() -> ticks[0]++);
		blink.start();
		// The second start() must not begin a second tick chain: one second of looper time still
		// gives 2 ticks rather than doubling.
		blink.start();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, ticks[0]);
		blink.stop();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, ticks[0]);
		// 75999 ms holds 75 whole seconds; the remaining 999 ms is dropped, giving 1:15.
		assertEquals("1:15", TimeFormatter.format(75999));
	}
}
