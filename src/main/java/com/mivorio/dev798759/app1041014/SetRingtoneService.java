/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its
 * playlist folder and the sound type from the extras, builds the MediaStore values, copies the
 * track's bytes into storage and registers an entry, then sets that entry as RingtoneManager's
 * default. openTrack picks the byte source, and findOrInsert reuses an entry with the same name
 * and folder (or file path) rather than adding a duplicate. copy writes the bytes and closes the
 * output. Every failure ends the request with a single local ERROR broadcast.
 */
package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (out of the assets,
 * out of the audio cache or from its file) to the matching folder of external storage as a
 * MediaStore entry (through the MediaStore from Android 10, as a file it then lists before) and
 * points RingtoneManager's default of that type at it. Broadcasts RINGTONE_SET when done, or
 * ERROR when it can't.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A restarted IntentService can be handed a null intent, and there is nothing to do then.
        if (intent == null)
        {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; any type other than notification or alarm is stored under
        // Ringtones below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null || item.uri.length() == 0)
        {
            broadcastError();
            return;
        }

        // The last path segment names both the file and the entry, e.g. "a.mp3" for "audio/a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For "a.mp3" the extension is "mp3", which maps to audio/mpeg; an unknown extension gives
        // null and falls back below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches the type is true; a type other than the three sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri entry;
        try
        {
            // Opened before any entry is made, so a missing asset or an uncached track fails
            // before storage is touched.
            InputStream in = openTrack(item, folder);
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // The MediaStore owns the file: the entry is made first and the track written into it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // The same path and name are used in the lookup, so a repeated request for the
                    // same track updates the entry it made before.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    entry = findOrInsert(values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                            + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, directory + "/");
                    if (entry == null)
                    {
                        broadcastError();
                        return;
                    }
                    // openOutputStream may return null; copy turns that into an IOException and so
                    // into an ERROR broadcast.
                    copy(in, getContentResolver().openOutputStream(entry));
                }
                else
                {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result is ignored: if the folder can't be made, the FileOutputStream
                    // below throws and the request ends in ERROR.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // Before Android 10 the file is written first, and the entry is then looked up
                    // by its absolute DATA path.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    entry = findOrInsert(values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
                    if (entry == null)
                    {
                        broadcastError();
                        return;
                    }
                }
            }
            finally
            {
                // Closes the input on every path, including the early returns after a refused
                // entry.
                in.close();
            }
        }
        catch (IOException e)
        {
            // Reached on any failure to open, copy or close; the default sound is then left
            // unchanged.
            broadcastError();
            return;
        }

        try
        {
            // entry is non-null here, because both branches return early when findOrInsert
            // refuses.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
        }
        catch (SecurityException e)
        {
            // Without the user's leave to modify system settings the default stays as it was.
            broadcastError();
            return;
        }
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        // An intent's categories must all appear in a receiver's filter, so listeners must list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // The track's bytes: out of the assets, out of the audio cache for a remote file, or its file.
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // Asset paths are relative to the playlist folder: "audio" and "a.mp3" open "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String path = item.uri;
        // A remote track must already be downloaded: a null cached path fails the request.
        if (item.isRemote())
        {
            path = AudioService.getCachedPath(item.uri);
            if (path == null)
            {
                throw new IOException("Not in the cache: " + item.uri);
            }
        }
        // Any other uri is opened as a local file path.
        return new FileInputStream(path);
    }

    // The MediaStore entry the selection finds, updated with the values, or else a new one; null when refused.
    private Uri findOrInsert(ContentValues values, String selection, String... selectionArgs)
    {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try
        {
            // Only _ID is read, and when several rows match, the first one is reused.
            Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        Uri entry = ContentUris.withAppendedId(table, cursor.getLong(0));
                        // Refreshes the reused entry's title, type and flags, so a sound once set
                        // as alarm and now set as ringtone carries the new flags.
                        resolver.update(entry, values, null, null);
                        return entry;
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
            return resolver.insert(table, values);
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from the provider, such as a SecurityException without storage
            // access, becomes null, which the caller reports as ERROR.
            return null;
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream and always closes out; closing in is left to the
     * caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        if (out == null)
        {
            throw new IOException("No output");
        }
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }

    private void broadcastError()
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
