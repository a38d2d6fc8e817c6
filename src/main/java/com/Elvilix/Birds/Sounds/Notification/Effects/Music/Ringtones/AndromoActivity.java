/*
 * Gives the app's screens one shared creation path. onCreate lets the subclass set its layout,
 * then shows the action bar's Up arrow only when the subclass says a parent can be reached.
 * Pressing Up finishes the screen instead of starting the parent. Subclasses answer the abstract
 * questions about their layout, title, type, parent classes and toolbar. ParentChecker can answer
 * isParentReachable by looking up those parent class names in the package manager.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, titles the action bar and offers Up only
 * when a parent screen can be reached.
 */
public abstract class AndromoActivity extends FragmentActivity {

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int bodyBackgroundFallback);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched. When the window has no action bar
        // the value is null, and Up is left off.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The title comes from a string resource through Activity.setTitle; nothing here touches a
     * toolbar view.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The inflater and inflateDefaultMenu are not used; the answer is the base class's default for
     * the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateDefaultMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, which returns to whatever lies below it in the back stack
        // rather than opening a new parent. Returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A parent is reachable when one of the screen's parent classes, other than the screen
     * itself, is an activity of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            // Any other kind of activity has no parent list, so it counts as having no reachable
            // parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Each name is made absolute with the package name, e.g. "MainActivity" becomes
                // the package name plus ".MainActivity". The first name that resolves to a
                // declared activity answers true.
                String className = activity.getPackageName() + "." + name;
                // Skipping the screen's own class keeps a screen that lists itself from offering
                // Up to itself.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class not declared as an
                    // activity of this package, and that throw is the test.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }
}
