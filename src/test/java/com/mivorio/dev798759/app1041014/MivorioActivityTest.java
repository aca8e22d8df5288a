/*
 * Starts the Audio600119 screen after binding freshly created audio and cache services through
 * ScreenTests.bind. It then checks the support toolbar's title and Up option, the toolbar colour
 * applied to the music controls, and that Home starts MainActivity with CLEAR_TOP and finishes the
 * screen.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    @Test
    public void aScreenGetsItsToolbarAndControlsAndGoesUpToTheLauncher() {
        // Both services are created and bound before the activity is built, because the screen is
        // set up only afterwards.
        ScreenTests.bind(Robolectric.buildService(AudioService.class).create().get(),
                Robolectric.buildService(AudioCacheService.class).create().get());
        Audio600119 screen = Robolectric.buildActivity(Audio600119.class).setup().get();
        ActionBar toolbar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Audio600119_activity_title), toolbar.getTitle().toString());
        // Checks the DISPLAY_HOME_AS_UP bit alone, whatever other display options are set.
        assertTrue((toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The toolbar colour reaches the controls the screen inflated in its onCreate.
        LinearLayout controls = (LinearLayout) screen.findViewById(R.id.music_controls);
        // Compares colour ints: the primary colour resource against the colour of the
        // ColorDrawable set as the controls' background.
        assertEquals(screen.getResources().getColor(R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());

        // A menu item with android.R.id.home stands for the Up arrow; true means the screen
        // handled it.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity come forward with the activities
        // above it removed.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
