/*
 * Launches a screen the way a launcher would and prints its title, its list rows and the player's
 * title and times to standard output. The screen name comes from the system property screen,
 * defaulting to Audio283364, and is matched against the end of each launcher activity's class
 * name. An AndroidHost supplies the services the screen binds to. settle() runs after setup and
 * again after destruction, so queued service starts finish before shutdown.
 */
package com.evnotro.kulbirjhinjer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher would: mvn -B -q test -Dtest=AppStart -Dscreen=Audio283364
 * It finds the manifest's launcher entries, starts the chosen screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		String screen = System.getProperty("screen", "Audio283364");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		Intent chosen = null;
		for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			System.out.println("launcher entry: " + entry.activityInfo.name);
			// Matching on "." plus the name means a class whose name merely ends with the same
			// letters does not match. If several match, the last one wins.
			if (entry.activityInfo.name.endsWith("." + screen)) {
				chosen = new Intent(launcher).setClassName(host.app, entry.activityInfo.name);
			}
		}
		// An unknown screen name fails the run after the found entries have been printed.
		if (chosen == null) {
			throw new IllegalArgumentException("No launcher entry " + screen);
		}
		// setup() takes the activity through create, start, resume and becoming visible.
		ActivityController<Activity> controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(chosen.getComponent().getClassName()), chosen).setup();
		host.settle();
		print((AppCompatActivity) controller.get());
		controller.pause().stop().destroy();
		host.settle();
		host.shutdown();
	}

	static void print(AppCompatActivity screen) {
		System.out.println("title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Both measure specs are 0, which means UNSPECIFIED. The fixed 1080x4000 layout then makes
		// the RecyclerView create its rows so they can be read.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		// Only the rows created by that layout are printed, which means those that fit in 4000
		// pixels of height.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.audio_row_title);
			TextView description = list.getChildAt(i).findViewById(R.id.audio_row_description);
			System.out.println("row " + i + ": " + title.getText() + " - " + description.getText());
		}
		System.out.println("player: " + ((TextView) screen.findViewById(R.id.track_title)).getText() + "  "
				+ ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
				+ ((TextView) screen.findViewById(R.id.time_total)).getText());
	}
}
