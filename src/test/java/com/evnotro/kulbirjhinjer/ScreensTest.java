package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The other screens open from the launcher, list their expanded playlist and play a row. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { Audio283372.class, "Kulbir Jhinjer Bhangra", 3 },
				{ Audio283379.class, "Kulbir Jhinjer Live", 3 }, { Audio283391.class, "Kulbir Jhinjer Duets", 3 },
				{ Audio283393.class, "Kulbir Jhinjer Classics", 3 },
				{ Audio283394.class, "Kulbir Jhinjer Radio", 4 } });
	}

	private final Class<? extends AppCompatActivity> screen;
	private final String title;
	private final int rows;

	public ScreensTest(Class<? extends AppCompatActivity> screen, String title, int rows) {
		this.screen = screen;
		this.title = title;
		this.rows = rows;
	}

	@Test
	public void opensListsSavesAndPlaysARow() {
		AndroidHost host = new AndroidHost();
		ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screen,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		host.settle();
		AppCompatActivity activity = controller.get();
		assertEquals(title, activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		assertEquals(rows, list.getChildCount());
		assertTrue(activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());

		list.getChildAt(1).performClick();
		host.settle();
		assertEquals("second song", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertTrue(host.service(AudioService.class).get().isPlaying());
		controller.pause().stop().destroy();
		host.shutdown();
	}
}
