/*
 * Launcher list of the playlist screens. onCreate resolves each title resource into a simple list
 * row. A tap starts the activity whose class name is the package name plus the SCREENS entry at
 * the same position. SCREENS and TITLES are parallel arrays, so an entry added to one must be
 * added to the other at the same index.
 */
package com.mivorio.dev798759.app1041014;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the five playlist screens by their titles and opens the one tapped. The
 * screens' Up arrow leads back here (R.array.activity_000_classes).
 */
public class MainActivity extends ListActivity {

    static final String[] SCREENS = {"Audio600115", "Audio600119", "Audio600131", "Audio600134", "Audio600141"};
    private static final int[] TITLES = {R.string.Audio600115_activity_title, R.string.Audio600119_activity_title,
            R.string.Audio600131_activity_title, R.string.Audio600134_activity_title, R.string.Audio600141_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved once here, so they follow the device language at the time the
        // activity is created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class is found by name: tapping row 2 starts <package>.Audio600131, and a name with
        // no declared activity makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
