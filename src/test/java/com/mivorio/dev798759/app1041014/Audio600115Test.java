package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of screen Audio600115, opened as the launcher opens it, with its player, cache and
 * playlist manager services run as the screen starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600115Test
{
    private static final String PKG = "com.mivorio.dev798759.app1041014.";
    private static final String FILE = "Audio600115_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio600115> controller;
    private Audio600115 screen;
    /** Services the screen started that the test did not run. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        Intent bindPlayer = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bindPlayer).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer,
                new ComponentName(app, AudioService.class), player.onBind(bindPlayer));
        Intent bindCache = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, bindCache).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    /** A playlist of this screen (its id is the screen's class) saved as the screen's file. */
    private static Playlist save(String[] files, String[] types) throws Exception
    {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            titles[i] = "Track " + (i + 1);
        }
        Playlist p = new Playlist.Builder(Audio600115.class.getName(), "Saved").addTracks(files, titles, titles, types).build();
        new Playlist.PlaylistFileTask(p).save(RuntimeEnvironment.getApplication(), FILE);
        return p;
    }

    /** Opens the screen from the launcher's first row and runs what it starts. */
    private Audio600115 open() throws Exception
    {
        MainActivity launcher = LauncherTest.startLauncher();
        ListView list = launcher.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio600115.class, intent).setup();
        screen = controller.get();
        runServices();
        return screen;
    }

    /** Runs the manager and player intents the screen started (in order) and delivers their broadcasts. */
    private void runServices()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio600115_PlaylistManager.class.getName()))
            {
                Robolectric.buildService(Audio600115_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioService.class.getName()))
            {
                player.onStartCommand(intent, 0, 1);
            }
            else
            {
                started.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list()
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String rowTitle(int row)
    {
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void openShowsTheSavedPlaylist() throws Exception
    {
        save(new String[] {"sample_tone1.wav", "sample_tone2.wav"}, new String[] {"asset", "asset"});
        open();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Track 1", rowTitle(0));
        assertEquals("Track 2", rowTitle(1));
    }
}
