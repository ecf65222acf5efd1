/*
 * Gives every screen the same start-up steps. onCreate lets the subclass set its layout first. If
 * the subclass enables the toolbar, onCreate then finds it by id, installs it as the support
 * action bar and shows the up arrow when a parent is reachable. onPostCreate runs after the
 * subclass's own onCreate. It reports the toolbar's plain background colour through
 * onToolbarSwatchReady and posts onDelayedAdLoad to the decor view. ParentChecker uses the
 * subclass's parent class names to decide whether navigating up can reach a screen.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's content through the setContentView() hook,
 * makes the layout's toolbar the action bar, and tells the screen the toolbar colour once it is
 * set up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen can go up to one of its parent screens.
	 */
	public static class ParentChecker {
		/**
		 * True when one of the screen's parent classes exists in the app. The style names the
		 * app's look and does not change the answer.
		 */
		public boolean canReach(Activity activity, String style) {
			// Screens outside this base class have no parent list, so they never count as
			// reachable.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					// Loading by name only checks that the class is present. The first name that
					// loads answers true without trying the rest.
					Class.forName(className);
					return true;
				} catch (ClassNotFoundException e) {
					// not a screen of this app
				}
			}
			return false;
		}
	}

	/**
	 * Stays null when the toolbar is disabled or the layout has no view with that id. onPostCreate
	 * reports a colour only when it is set.
	 */
	private Toolbar toolbar;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; called from onCreate before anything else looks up a view.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the toolbar is set up, with its background colour (-1 when it has none) and the
	 * app's accent colour (-1: the app sets none of its own).
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// The lookup has to follow setContentView(), since before that call the window has no
			// views to search.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The screen's own onCreate has built its views by now, so they can take the toolbar's
	 * colours; ads load once the screen is laid out.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a ColorDrawable background gives a single colour. A gradient, an image or no
			// background reports -1, and the accent is always passed as -1 here.
			onToolbarSwatchReady((background instanceof ColorDrawable)
					? ((ColorDrawable) background).getColor() : -1, -1);
		}
		// The call runs on the main thread after the work already queued there. The base class's
		// onDelayedAdLoad does nothing.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		// Without an enabled, present toolbar there is no support action bar, so the title goes on
		// the window instead.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/**
	 * Finishes a screen's options menu; the base adds no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShared) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Empty here; a screen overrides it to start its own ads.
	 */
	public void onDelayedAdLoad() {
	}
}
