/*
 * Gives the Robolectric screen tests one way to wire and drive the app's services. bind registers
 * the player's and cache service's binders with the shadow application, so a screen's bindService
 * gets them back. A started player intent is pulled from the started-service queue and handed to
 * the player's onStartCommand. Menu, dialog and broadcast helpers read or drive what a screen
 * shows and sends. Most effects are posted to the main looper and only land once idle() runs it.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import stubserver.StubServer;

/** What the screens' tests share: the services bound as a screen binds them, its started services, its row menu. */
final class ScreenTests
{
    private ScreenTests()
    {
    }

    /** Binds the player (action audio.action.START) and the cache service as the screens bind them. */
    static void bind(AudioService player, AudioCacheService cache)
    {
        Application app = RuntimeEnvironment.getApplication();
        // The intent must match the one the screen binds with, in action, data and component, for
        // the shadow to hand back this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev798759.app1041014.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    static void idle()
    {
        // Runs everything queued on the paused main looper, such as service connections, posted
        // work and local broadcast delivery; until then those effects are not visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started of that class (others started before it are skipped). */
    static Intent next(Class<?> cls)
    {
        Intent intent;
        // getNextStartedService takes each intent off the queue, so intents of other classes
        // skipped here are gone for later calls; null once the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            // Expects explicit intents: the component's class name is compared with the full class
            // name, so an intent without a component would fail here.
            if (cls.getName().equals(intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        return null;
    }

    /** Hands the player intent the screen started to the service. */
    static void toPlayer(AudioService player)
    {
        Intent intent = next(AudioService.class);
        assertNotNull(intent);
        // Flags 0 and start id 1 stand for a first plain start; the idle() after it lets the work
        // the player posted run.
        player.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Chooses entry (group) of row position's context menu, as the row's long press offers it. */
    static boolean rowMenu(Activity screen, int group, int position)
    {
        // The item id carries the row position and the group id carries the menu entry, matching
        // what the screen's onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /** The text of a view of the track info dialog, null when hidden. */
    static String dialogText(int id)
    {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // The view must exist in the latest dialog; a view that is GONE or INVISIBLE gives null
        // rather than its stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The stand-in stream and file server on loopback (port 0: any free one). */
    static StubServer stubServer(int port) throws Exception
    {
        // The files folder is resolved against the working directory, so tests must run from the
        // project root to get the sample files.
        return new StubServer(InetAddress.getLoopbackAddress(), port, new File("stubs/server/files")).start();
    }

    /** Adds to into each local broadcast of prefix + one of actions (default category, as the app sends them). */
    static BroadcastReceiver receive(List<Intent> into, String prefix, String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(prefix + action);
        }
        // An intent carrying CATEGORY_DEFAULT only matches a filter that lists it; intents with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // LocalBroadcastManager posts deliveries to the main looper, so into fills only
                // after idle().
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Returned so the caller can unregister it when done.
        return receiver;
    }
}
