/*
 * Base activity for the app's screens, which customise it by overriding its hooks. onCreate calls
 * setContentView() first, then installs R.id.toolbar as the action bar only when
 * isToolbarEnabled() is true and the view exists, and shows the Up arrow only when
 * isParentReachable() is true. Up goes to the first class from getParentClassNamesArray() that
 * loads, is an Activity and is not the current class. onPostCreate then hands the theme's primary
 * colour to onToolbarSwatchReady, with -1 as the text colour, and calls onDelayedAdLoad.
 */
package com.evnotro.kulbirjhinjer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content view and toolbar, offers Up to a
 * parent screen when one can be reached, and calls the hooks the screens override.
 */
public class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen it can go up to. */
	public static class ParentChecker {
		/**
		 * The navigation style argument is not consulted; reachability depends only on whether
		 * parentClass finds a class.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			return parentClass(activity) != null;
		}
	}

	/** The first loadable screen of the parent list that is not the screen itself. */
	static Class<?> parentClass(Activity activity) {
		if (activity instanceof AndromoActivity) {
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					Class<?> parent = Class.forName(name);
					// Skipping the screen's own class keeps Up from relaunching the same screen,
					// and the Activity check keeps a name of some other class out of the Intent.
					if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// Not a screen of this app; try the next one.
				}
			}
		}
		// A screen that is not this base type, an empty name list, or names that all fail to load
		// give null.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		onDelayedAdLoad();
	}

	/** Sets the screen's layout; called by onCreate. */
	protected void setContentView() {
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	/** Inflates the screen's options menu; the screens call it from onCreateOptionsMenu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = parentClass(this);
			if (parent != null) {
				// CLEAR_TOP with SINGLE_TOP returns to a parent instance already in the task
				// instead of stacking a new one, and finish() then removes this screen.
				startActivity(new Intent(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		// Home with no parent found also returns false, and super is never called, so every other
		// item is left unhandled here.
		return false;
	}

	/** Called once the screen is built, for a banner that loads late. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's colours; -1 for a colour that is not known. */
	protected void onToolbarSwatchReady(int barColor, int textColor) {
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}
}
