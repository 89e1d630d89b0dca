/*
 * Gives every screen one creation sequence: the subclass sets its layout, then, when it enables
 * the toolbar, the layout's toolbar becomes the support action bar, the up arrow follows
 * isParentReachable, and onToolbarSwatchReady receives the toolbar theme's text color. Subclasses
 * change this path by overriding the boolean and string hooks. ParentChecker decides up-navigation
 * by looking for a sibling activity class in the app's package.
 */
package com.zalveto.afra;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through setContentView(), makes the layout's
 * toolbar the action bar, and holds the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent classes, other than itself, is an activity of
         * this app. The type names the kind of navigation asking.
         */
        public boolean isReachable(AndromoActivity activity, String type) {
            // Each parent name is relative to the package: with package com.zalveto.afra and
            // parent Home, the class looked up is com.zalveto.afra.Home. A null array is treated
            // as empty.
            final String[] parents = activity.getParentClassNamesArray();
            for (String parent : parents != null ? parents : new String[0]) {
                final String name = activity.getPackageName() + '.' + parent;
                // A parent that names the activity's own class is skipped, so a screen never
                // counts as its own parent.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // A name that loads but is not an Activity, or one that does not load at
                        // all, is passed over and the next parent is tried.
                        if (Activity.class.isAssignableFrom(Class.forName(name))) {
                            return true;
                        }
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById, or the toolbar lookup below finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // getSupportActionBar returns this toolbar's bar only after setSupportActionBar,
                // so the up arrow is set after it.
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                // No palette is taken from artwork, so there is no vibrant color; the primary
                // color is the toolbar theme's text color.
                final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
                // A zero attribute id is taken as no toolbar theme, and the primary color passed
                // is then -1 as well.
                onToolbarSwatchReady(-1, toolbarTheme != 0
                        ? ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme)) : -1);
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Falls back to the activity's own title when getSupportActionBar returns null.
     */
    protected void setToolbarTitle(int titleResId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called once the toolbar's colors are known; vibrantColor is -1 when there is none.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
    }

    /**
     * Ends a screen's onCreateOptionsMenu; the screen has inflated its menu, so the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may load after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    /**
     * The default empty array gives ParentChecker nothing to find, so it answers false.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Drives the up arrow in onCreate; it is false by default, so no up arrow shows.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
