package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (out of the assets,
 * out of the audio cache or from its file) to the matching folder of external storage, adds the
 * copy to the MediaStore and points RingtoneManager's default of that type at it. Broadcasts
 * RINGTONE_SET when done, or ERROR (with ERROR_MESSAGE) when it can't.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE";

    // The index file the screens select in the audio cache service
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null || item.uri.length() == 0)
        {
            broadcastError(getString(R.string.ringtone_error_no_track));
            return;
        }

        File copy;
        try
        {
            copy = copyTrack(item, folder, type);
        }
        catch (IOException e)
        {
            broadcastError(getString(R.string.ringtone_error_unable_to_copy, item.title));
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : copy.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An earlier entry for the same file is replaced by the new one.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
        Uri entry;
        try
        {
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {copy.getAbsolutePath()});
            entry = resolver.insert(table, values);
        }
        catch (RuntimeException e)
        {
            entry = null;
        }
        if (entry == null)
        {
            broadcastError(getString(R.string.ringtone_error_media_store, item.title));
            return;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Copies the track into the public folder of its sound type and returns the copy.
    private File copyTrack(AudioItem item, String folder, int type) throws IOException
    {
        InputStream in;
        if (item.isAsset())
        {
            // Asset paths are relative to the playlist folder: "audio" and "a.mp3" open "audio/a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        }
        else
        {
            // A remote file is taken from the audio cache; any other file from its own path.
            String path = item.uri;
            if (item.isRemote())
            {
                throw new IOException("Not in the cache: " + item.uri);
            }
            in = new FileInputStream(path);
        }

        try
        {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File copy = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            OutputStream out = new FileOutputStream(copy);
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
            return copy;
        }
        finally
        {
            in.close();
        }
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
