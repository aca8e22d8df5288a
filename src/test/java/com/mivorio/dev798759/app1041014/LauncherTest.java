/*
 * Finds the app's launcher activity through the package manager, the way a home screen resolves
 * MAIN/LAUNCHER. It then checks that the activity's list shows the five screen titles in order,
 * and that tapping each title starts the matching screen activity declared in the manifest.
 * startLauncher is also used by LauncherStart.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity the manifest declares MAIN/LAUNCHER, as the home screen would. */
    static MainActivity startLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one match is required: a second launcher entry, or none, fails here before any
        // cast.
        assertEquals(1, found.size());
        // Loads the class the manifest names; asSubclass throws ClassCastException if that
        // activity is not a MainActivity.
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        // Makes the intent explicit so the activity is started with the same intent a home screen
        // would send.
        main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        // setup() drives the activity through create, start and resume until it is visible, so the
        // list rows exist when the tests read them.
        return (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), main).setup().get();
    }

    @Test
    public void launcherShowsTheFiveScreenTitles() throws Exception {
        ListView list = startLauncher().getListView();
        String[] expected = {"Playlist 600115", "Playlist 600119", "Playlist 600131", "Playlist 600134", "Playlist 600141"};
        // Only rows that have been laid out are children of the ListView, so this count matches
        // the titles while all five fit on screen.
        assertEquals(expected.length, list.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void tappingATitleStartsThatScreen() throws Exception {
        MainActivity launcher = startLauncher();
        ListView list = launcher.getListView();
        String[] screens = {"Audio600115", "Audio600119", "Audio600131", "Audio600134", "Audio600141"};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // intent from its own tap.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(launcher.getPackageName() + "." + screens[i], started.getComponent().getClassName());
            // resolveActivity gives null unless the manifest declares the started class, so this
            // catches a screen that is in code but not registered.
            assertNotNull(screens[i] + " is declared", launcher.getPackageManager().resolveActivity(started, 0));
        }
    }
}
