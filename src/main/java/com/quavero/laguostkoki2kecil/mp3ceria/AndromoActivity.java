package com.quavero.laguostkoki2kecil.mp3ceria;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * The base of the app's screens: the screen's content view, its toolbar as the action bar and the
 * hooks that the screens override.
 */
public abstract class AndromoActivity extends Activity {
	/**
	 * The ad hook runs this long after onCreate: 1000 ms, one second.
	 */
	private static final long AD_LOAD_DELAY_MILLISECS = 1000;

	/**
	 * Its pending ad load is removed in onDestroy.
	 */
	private final Handler handler = new Handler();

	/** A screen's parent screen is reachable when one of its parent classes is in the app. */
	public static class ParentChecker {
		/**
		 * True as soon as one listed parent class loads. False for a screen that is not an
		 * AndromoActivity, and for an empty list, which is the default.
		 */
		public boolean isReachable(Activity activity, String themeName) {
			if (activity instanceof AndromoActivity) {
				for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// Not part of this app.
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(AppThemeHelper.getThemeColor(this));
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && (toolbar != null)) {
			setActionBar(toolbar);
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
		// The run checks isFinishing and isDestroyed because the screen may be closing by the time
		// the delay ends.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && !isDestroyed()) {
					onDelayedAdLoad();
				}
			}
		}, AD_LOAD_DELAY_MILLISECS);
	}

	/** Once the screen's own views exist, hands it the toolbar's colour and text colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// -1 is passed on when the toolbar_theme attribute resolves to 0.
			int textColor = -1;
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, theme));
			}
			onToolbarSwatchReady(AppThemeHelper.getThemeColor(this), textColor);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending ad load, so onDelayedAdLoad never runs after destroy.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/**
	 * Sets the activity title and also the action bar title. The action bar is null when the
	 * toolbar is off.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** The menu shows when it has items, or always when showEmpty is set. */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showEmpty) {
		return showEmpty || menu.hasVisibleItems();
	}

	/** Called a moment after the screen is created, when an ad may be loaded. */
	public void onDelayedAdLoad() {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Final, so screens override onRetainCustomNonConfigurationInstance instead.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	protected void onToolbarSwatchReady(int color, int textColor) {
	}
}
