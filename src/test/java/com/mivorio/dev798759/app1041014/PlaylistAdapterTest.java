/*
 * Drives PlaylistAdapter inside a real RecyclerView over a four-track playlist made of an asset,
 * two remote files and a live stream. It checks row texts, the play-state marker, row clicks, and
 * which context-menu groups each row gets. The groups depend on the track's cache status, its
 * stored position and the player state. Both adapter callbacks record into calls. Cache state
 * comes from an AudioCacheMap registered for each test, and row() forces a measure and layout so
 * the layout manager has a view for a position. menuGroups collects the group ids passed to
 * ContextMenu.add through a dynamic proxy.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Two downloadable tracks: the menu test changes FILE's cache entry, while FILE2 stays
     * untracked.
     */
    private static final String FILE = "http://127.0.0.1/a.mp3";
    private static final String FILE2 = "http://127.0.0.1/b.mp3";

    private final List<String> calls = new ArrayList<>();
    private Playlist playlist;
    private AudioCacheMap cache;
    private RecyclerView list;

    @Before
    public void setUp() {
        playlist = new Playlist(Arrays.asList(
                new AudioItem("one.mp3", "One", "first", AudioItem.SourceType.ASSET),
                new AudioItem(FILE, "Two", "second", AudioItem.SourceType.FILE),
                new AudioItem("http://127.0.0.1/live", "Three", "third", AudioItem.SourceType.STREAM),
                new AudioItem(FILE2, "Four", "fourth", AudioItem.SourceType.FILE)));
        cache = new AudioCacheMap(null);
        // Registered under this name for each test; tearDown registers null under the same name so
        // the map does not carry into later tests.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Wrapped in the app theme so the inflated row layout can resolve its theme attributes.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The click listener logs "click n" and the menu listener logs "menu n"; rows use the
        // Audio600141 row layout.
        list.setAdapter(new PlaylistAdapter(context, position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio600141));
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private View row(int position) {
        // Measures exactly 480 by 2000 and lays out, which makes the RecyclerView bind views for
        // the rows that fit. It is called again after notifyDataSetChanged so rows are rebound,
        // and findViewByPosition returns null for a position that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Opens the row's context menu and returns the groups added, in order; the screen's listener runs first. */
    private List<Integer> menuGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        // The proxy answers every ContextMenu call with null, including add. It records only the
        // four-argument add(groupId, itemId, order, title), asserts that the item id equals the
        // row position, and keeps the group id.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        assertEquals(position, args[1]);
                        groups.add((Integer) args[0]);
                    }
                    return null;
                });
        View row = row(position);
        // Cleared just before the menu is built, so the assertion below sees that the screen's
        // listener ran exactly once for this row.
        calls.clear();
        ((View.OnCreateContextMenuListener) list.getChildViewHolder(row)).onCreateContextMenu(menu, row, null);
        assertEquals(Arrays.asList("menu " + position), calls);
        return groups;
    }

    @Test
    public void rowsShowTheirTrackAndTheCurrentPlayState() {
        playlist.setCurrentIndex(1);
        // Paused, not only Playing, still marks the current row as playing.
        playlist.playerState = AudioService.PlaybackState.Paused;

        View first = row(0);
        assertEquals("One", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("first", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        // Only the current row, index 1, shows the marker; rows 0 and 3 keep it INVISIBLE.
        assertEquals(View.INVISIBLE, row(3).findViewById(R.id.row_play_state).getVisibility());

        // Stopped: the current row no longer shows a play state
        playlist.playerState = AudioService.PlaybackState.Stopped;
        // The adapter is told its data changed, and the next row() call relays out the list so
        // rows rebind with the Stopped state.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());

        // A tap on row 2 reaches the click callback with that adapter position.
        row(2).performClick();
        assertEquals(Arrays.asList("click 2"), calls);
    }

    @Test
    public void contextMenuGetsThePlaybackAndDownloadGroupsByState() {
        // Untracked remote file: play, download and play, download
        assertEquals(Arrays.asList(14, 11, 12), menuGroups(1));
        // Asset and live stream: nothing to download
        assertEquals(Arrays.asList(14), menuGroups(0));
        assertEquals(Arrays.asList(14), menuGroups(2));

        cache.setStatus(FILE, CacheItem.CacheItemStatus.QUEUED);
        // QUEUED swaps the two download groups for group 13.
        assertEquals(Arrays.asList(14, 13), menuGroups(1));
        cache.setStatus(FILE, CacheItem.CacheItemStatus.DOWNLOADED);
        // DOWNLOADED swaps them for group 19.
        assertEquals(Arrays.asList(14, 19), menuGroups(1));
        cache.setStatus(FILE, CacheItem.CacheItemStatus.ERROR);
        // ERROR gives the same groups as an untracked file.
        assertEquals(Arrays.asList(14, 11, 12), menuGroups(1));

        // A stored position can be reset on a track that is not playing
        cache.setProgress(FILE, 40);
        assertEquals(Arrays.asList(14, 18, 11, 12), menuGroups(1));

        // The current row follows the player: pause/stop while playing, resume/stop when paused
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlaybackState.Playing;
        assertEquals(Arrays.asList(16, 17, 18), menuGroups(0));
        playlist.playerState = AudioService.PlaybackState.Paused;
        assertEquals(Arrays.asList(15, 17, 18), menuGroups(0));
        // A row that is not current keeps only group 14, even while another row is paused.
        assertEquals(Arrays.asList(14), menuGroups(2));
    }
}
