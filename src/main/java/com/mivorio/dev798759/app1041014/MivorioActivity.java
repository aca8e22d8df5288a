/*
 * Base activity for the playlist screens. onCreate calls the subclass's setContentView() hook,
 * then, when isToolbarEnabled(), installs R.id.toolbar as the action bar and shows Up when
 * isParentReachable(). onPostCreate runs after the subclass's onCreate. It resolves colorPrimary,
 * tints the status bar when asked, passes the colour to onToolbarSwatchReady and posts
 * onDelayedAdLoad. In onOptionsItemSelected, Up either brings the parent class from
 * getParentClassNamesArray() back to the top of the task or only finishes a detail screen.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate lays the screen out through its setContentView() hook
 * and sets up the toolbar, with an Up arrow to the first class getParentClassNamesArray() names
 * when isParentReachable(). Once the screen's own onCreate is done (its control bar inflated),
 * onToolbarSwatchReady gets the toolbar colour, and onDelayedAdLoad runs after the first layout.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen reaches its parent by the toolbar's Up arrow.
     */
    public static class NavigationHelper {

        /**
         * True for the "material" navigation style, which this base draws as the toolbar's Up
         * arrow, when one of the activity's parent classes exists.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // getParentClass loads the classes by name on each call; any other style, or no
            // loadable parent, gives false.
            return "material".equals(style) && activity.getParentClass() != null;
        }
    }

    /** Lays out the screen (calls setContentView with its layout). */
    protected abstract void setContentView();

    /** Class names of the Up target, the first one that exists is used. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides both whether the Up arrow is shown and whether a press on the home item is handled
     * here.
     */
    protected abstract boolean isParentReachable();

    /** A detail screen's Up only closes it, back to whatever opened it. */
    protected abstract boolean isDetailActivity();

    /**
     * False skips the whole toolbar setup, so Up is not enabled by this base.
     */
    protected abstract boolean isToolbarEnabled();

    /** True when the status bar takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's background colour (-1 when the theme has none) and title colour (-1: the
     * screen takes it from its toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before findViewById, which looks in the layout that this call sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives, and
            // getSupportActionBar() may then return null.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        // With resolveRefs true, a reference to a colour resource is followed down to its value in
        // primary.data. -1 stands for a theme without colorPrimary.
        int background = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true) ? primary.data : -1;
        // Window.setStatusBarColor exists from API 21 on, hence the version check; a missing
        // colour leaves the status bar as the theme draws it.
        if (getHandleCustomWindowColor() && background != -1 && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(background);
        }
        // The title colour is always passed as -1 by this base.
        onToolbarSwatchReady(background, -1);
        // The Runnable goes through the main thread's queue and runs after onPostCreate and the
        // rest of start-up have returned. isFinishing skips the ad load when the screen was closed
        // in between.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Loads the ads once the screen is laid out; screens add their banners. */
    public void onDelayedAdLoad() {
    }

    /**
     * Falls back to the activity title when getSupportActionBar() is null.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it inflated its items. The base has no items of
     * its own to add, so addCommonItems changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The inflater is not used here; the result is the framework's answer on whether the menu
        // is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the item id of the Up arrow. When the parent is not reachable, the
        // press goes on to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task,
                // clears the screens above it and hands it this intent through onNewIntent instead
                // of recreating it.
                Intent intent = new Intent(this, getParentClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // The screen finishes in both branches, so for a detail screen Up acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that exists, or null. */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // Returns on the first name that loads, so later names are fallbacks: with a
                    // missing first class and an existing second, the second is returned.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
        }
        return null;
    }
}
