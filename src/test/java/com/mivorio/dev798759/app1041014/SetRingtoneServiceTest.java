/*
 * Exercises SetRingtoneService end to end without a worker thread: each run builds the intent with
 * the item, folder and ringtone type extras and calls onHandleIntent directly. The service answers
 * with a RINGTONE_SET or ERROR local broadcast, which setUp's receiver records, stripped of the
 * prefix, in delivery order. The tests then check the default sound URIs RingtoneManager holds and
 * the MediaStore rows and bytes behind them. Cases are an asset made the notification sound, a
 * cached remote file made the alarm, and three inputs that give only ERROR.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Shared prefix of the extra names and broadcast actions the service uses; results keeps only
     * what follows it.
     */
    private static final String PKG = "com.mivorio.dev798759.app1041014.SetRingtoneService.";

    private Application context;
    /**
     * Suffixes of the broadcasts received, in order; a fresh list per test, since JUnit makes a
     * new instance for each.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PKG + "RINGTONE_SET");
        filter.addAction(PKG + "ERROR");
        // The service's broadcasts carry the default category, so without it the filter would not
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // Strips the prefix, so an action of PKG + "RINGTONE_SET" is stored as
                // "RINGTONE_SET".
                results.add(intent.getAction().substring(PKG.length()));
            }
        }, filter);
    }

    private void run(AudioItem item, String folder, int type)
    {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PKG + "AUDIO_ITEM", item);
        intent.putExtra(PKG + "AUDIO_FOLDER", folder);
        intent.putExtra(PKG + "RINGTONE_TYPE", type);
        // Calling onHandleIntent on the created service runs the work synchronously on the test
        // thread; the idle() after it lets the posted broadcasts reach the receiver.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception
    {
        // The try block closes the given stream even when reading fails.
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception
    {
        run(new AudioItem("sample_tone1.wav", "Morning Tone", "", AudioItem.SourceType.ASSET), null,
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), results);

        // The default points at a new MediaStore entry: a notification sound holding the asset's bytes.
        Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // A MediaStore entry URI is the external audio table URI plus "/" and the row id, so the
        // prefix check shows a new row was inserted there.
        assertTrue(chosen.toString(), chosen.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(read(context.getAssets().open("sample_tone1.wav")), read(context.getContentResolver().openInputStream(chosen)));
        try (Cursor cursor = context.getContentResolver().query(chosen, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.TITLE}, null, null, null))
        {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            // Only the flag for the requested type is set: notification 1, ringtone 0.
            assertEquals(0, cursor.getInt(1));
            assertEquals("Morning Tone", cursor.getString(2));
        }
        // Setting one type leaves the other defaults untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void cachedRemoteFileIsCopiedAndMissingFilesGiveError() throws Exception
    {
        // The URL is only a cache key here: the bytes checked below are the three written to the
        // cached path, not anything fetched.
        String url = "http://127.0.0.1:8765/files/sample1.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        String path = cache.generatePath(url);
        cache.setPath(url, path);
        cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
        // Makes the service find this map under that name; it is undone at the end by registering
        // null, so later tests do not see it.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The cache folder may not exist yet; FileOutputStream cannot create missing parent
        // folders.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(new byte[] {1, 2, 3});
        }
        run(new AudioItem(url, "Sample One", "", AudioItem.SourceType.FILE), null, RingtoneManager.TYPE_ALARM);
        Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The alarm default holds the cached file's bytes {1, 2, 3}, and RINGTONE_SET was sent.
        assertArrayEquals(new byte[] {1, 2, 3}, read(context.getContentResolver().openInputStream(chosen)));
        assertEquals(List.of("RINGTONE_SET"), results);
        results.clear();

        // Not in the cache, an absent file and an absent asset: nothing is set.
        cache.setStatus(url, CacheItem.CacheItemStatus.NONE);
        run(new AudioItem(url, "Sample One", "", AudioItem.SourceType.FILE), null, RingtoneManager.TYPE_RINGTONE);
        run(new AudioItem("/nowhere/gone.mp3", "Gone", "", AudioItem.SourceType.FILE), null, RingtoneManager.TYPE_RINGTONE);
        // An asset that does not exist in folder "tones" is the third failing input.
        run(new AudioItem("gone.wav", "Gone", "", AudioItem.SourceType.ASSET), "tones", RingtoneManager.TYPE_RINGTONE);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // One ERROR per failing run, in the order run, and no RINGTONE_SET.
        assertEquals(List.of("ERROR", "ERROR", "ERROR"), results);
        // None of the failures set a ringtone default, so it stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
