/*
 * Base AppCompatActivity for the app's screens. onCreate calls the subclass's setContentView()
 * hook and then sets up the action bar: it is hidden when isToolbarEnabled() is false, and shows
 * an Up arrow when the screen is a detail screen or a parent screen can be found.
 * onOptionsItemSelected resolves that parent again through ParentChecker.findParent, which walks
 * getParentClassNamesArray() in order. onPostCreate reads the toolbar colours from the theme and
 * posts onDelayedAdLoad to the decor view's queue, skipping it when the screen is already
 * finishing.
 */
package com.mivorio.dev781143.app1024885;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, runs the action bar as the
 * toolbar (title, Up to a parent screen) and hands the toolbar colours to the screen once its views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether an activity has a parent screen that Up can reach. */
	public static class ParentChecker {
		/** True when Up in the given style ("material": the action bar's arrow) leads to a parent of this app. */
		public boolean check(final MivorioActivity activity, final String style) {
			// Any style other than "material" returns false without looking for a parent.
			return "material".equals(style) && findParent(activity) != null;
		}

		static ComponentName findParent(final MivorioActivity activity) {
			// Names are tried in array order, and the first one the PackageManager knows as an
			// activity wins.
			for (String name : activity.getParentClassNamesArray()) {
				ComponentName parent = new ComponentName(activity, name);
				// The screen's own class is skipped, so Up never leads back to itself.
				if (name.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					// getActivityInfo throws NameNotFoundException for a component not declared in
					// this package, which moves the loop on to the next name.
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app: try the next name
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// With the default isDetailActivity and an empty parent array, the Up arrow stays off.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// setStatusBarColor exists only from API 21, hence the version check.
		if (!getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// resolveAttr gives 0 when the theme has no toolbar_theme, and the title colour passed on
		// is then -1.
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
				themeId != 0 ? ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, themeId)) : -1);
		// The runnable runs only after messages already queued on the main thread. The isFinishing
		// check skips the ad load when the screen has closed meanwhile.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Sets the screen's layout; called from onCreate before the screen's own onCreate code. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected void setToolbarTitle(final int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/** Called once the toolbar colours are known; -1 means no colour. */
	protected void onToolbarSwatchReady(final int toolbarColor, final int titleColor) {
	}

	/** Finishes a screen's options menu; the base adds no items of its own. */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addBaseItems) {
		// The inflater and addBaseItems are not used here; the result is the framework's
		// onCreateOptionsMenu for menu.
		return super.onCreateOptionsMenu(menu);
	}

	/** Called after the screen is shown, for ads that load late. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// android.R.id.home is the Up arrow. A found parent is started with
		// FLAG_ACTIVITY_CLEAR_TOP, which reuses an instance already in the task and closes the
		// screens above it. This screen finishes whether or not a parent was found.
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = ParentChecker.findParent(this);
			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Class names of the screens Up may lead to, first reachable one wins. */
	public String[] getParentClassNamesArray() {
		// An empty array means no parent, so isParentReachable is false and the Up arrow shows
		// only when isDetailActivity says so.
		return new String[0];
	}

	/** True when the screen colours the window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// Builds a new ParentChecker on each call, so the PackageManager lookup runs every time.
		return new ParentChecker().check(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
}
