/*
 * Holds the download cache's entries: keys are download URLs, and values are CacheItem records
 * with a status, a persistent flag, a file name and a progress value. Writes go through obtain, so
 * setStatus, setPersistent and setPath add a missing entry, while get, isCached, getStatus and
 * setProgress never do. Status and persistence changes are reported to changeListener. writeTo
 * produces the binary file that readFrom reads back, and AudioCacheLoader and AudioCacheUpdater
 * call these methods.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: download URL (key) -> CacheItem. It is read on the main thread, by the screens'
 * background sync tasks and by the saver service, so the entries sit in a concurrent map.
 * An entry's file lives in the cache directory under the entry's fileName.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an entry has been removed
     */
    public interface FileRemovalListener {
        void onFileRemoved(String fromUri, String toPath, boolean success);
    }

    // A map with no entries, standing for "no cache yet"
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys and values, which is why the public methods check for a
     * null key before using the map.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public FileRemovalListener deleteListener;
    public AudioCacheControl.StatusListener changeListener;

    public AudioCacheMap(FileRemovalListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * @return the directory the downloaded files are kept in, on external storage
     */
    public String getCacheDir() {
        // The path is rebuilt from the external storage root on every call, and nothing here
        // creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev798759.app1041014/cache/audio").getAbsolutePath();
    }

    /**
     * @return a path in the cache directory for the file downloaded from the given URL
     */
    public String generatePath(String fromUri) {
        // Worked example: for a URL ending in /My Song.mp3, the decoded last segment is My
        // Song.mp3, the space becomes an underscore, and the name is the URL's hashCode in hex, an
        // underscore and My_Song.mp3.
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URL with no path segment, such as a bare host, falls back to the name audio.
        if (name == null || name.length() <= 0) name = "audio";
        // The URL's hash keeps same-named files of different URLs apart
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    /**
     * @return the entry for the key, or a new entry (not added) if the key is not tracked
     */
    public CacheItem get(String key) {
        // An unknown or null key gets a fresh, detached CacheItem, so callers never see null, but
        // changing that object does not touch the map.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.getNewInstance();
    }

    /**
     * Returns the stored entry for a non-null key, first creating and storing an empty CacheItem
     * if there is none; only the setters call it.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.getNewInstance();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return true if the key has a complete download
     */
    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A persistent entry counts as cached whatever its status; otherwise only DOWNLOADED
        // counts.
        return item != null && (item.persistent || item.status == CacheItem.CacheItemStatus.DOWNLOADED);
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        // An untracked or null key yields the status of a new CacheItem and adds no entry.
        return get(key).status;
    }

    /**
     * Sets the status of the key's entry, adding the entry if needed, and tells the change listener
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        // The null checks keep the concurrent map from throwing, and an unchanged status returns
        // before notifyChange, so listeners hear only real changes.
        if (key == null || status == null) return;
        CacheItem item = obtain(key);
        if (item.status == status) return;
        item.status = status;
        notifyChange(key, item);
    }

    /**
     * A missing entry is created even when the flag turns out unchanged, and the listener receives
     * the entry's current status, not the flag.
     */
    public void setPersistent(String key, boolean persistent) {
        if (key == null) return;
        CacheItem item = obtain(key);
        if (item.persistent == persistent) return;
        item.persistent = persistent;
        notifyChange(key, item);
    }

    /**
     * Stores the playback position of a tracked entry
     */
    public void setProgress(String key, int percent) {
        // Untracked keys are ignored rather than added, unlike the other setters.
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null) item.progress = percent;
    }

    /**
     * Stores the given path (a file in the cache directory) as the key's file
     */
    public void setPath(String key, String path) {
        if (key == null) return;
        // Only the last name part is kept, so /sdcard/x/abc_song.mp3 is stored as abc_song.mp3; a
        // null path stores an empty name, which getPath turns into an empty string.
        obtain(key).fileName = path != null ? new File(path).getName() : "";
    }

    /**
     * @param key a tracked key, or the fileName of an entry
     * @return the path of the key's file (or of the named file) in the cache directory, "" if none
     */
    public String getPath(String key) {
        if (key == null) return "";
        CacheItem item = items.get(key);
        // When the key is not tracked, the key itself is tried as a file name, so getPath given an
        // entry's fileName also resolves.
        String name = item != null ? item.fileName : key;
        // Only a plain file name is taken as a name in the cache directory
        if (name == null || name.length() <= 0 || !name.equals(new File(name).getName())) return "";
        // A name such as a/b fails that test because its getName is b, and so does the empty name
        // that setPath stores for a null path; both give an empty string.
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    /**
     * Copies the entries of the other map into this one, replacing entries with the same key
     */
    public void mergeItemsFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects, and no
        // change listener is told.
        items.putAll(other.items);
    }

    private void notifyChange(String key, CacheItem item) {
        AudioCacheControl.StatusListener listener = changeListener;
        if (listener != null) listener.onStatusChange(key, item.status);
    }

    /**
     * Writes the entries to the app's private file of that name (the format readFrom reads)
     */
    public void writeTo(Context context, String filename) throws IOException {
        // Writing from a copy makes the count written first match the number of entries written,
        // even if another thread changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources flushes and
        // closes the stream even when a write fails.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Layout: an int count, then for each entry the key, status name, persistent flag,
            // file name and progress, in that order, which is the order readFrom reads them in.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // The status is stored by its enum name, so renaming a CacheItemStatus constant
                // makes older files fail in readFrom.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.persistent);
                // A null fileName is written as empty, since writeUTF cannot take null.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Adds the entries that writeTo wrote to the app's private file of that name
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if the data is not in that format
     */
    public void readFrom(Context context, String filename) throws IOException {
        // Entries are added to what the map already holds, replacing equal keys; if an exception
        // is thrown, the entries read so far stay in the map.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A negative count reads no entries, and a count larger than the data ends in an
            // EOFException, which is an IOException.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = CacheItem.getNewInstance();
                try {
                    item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown status name becomes an IOException, so callers handle it like any
                    // other bad data.
                    throw new IOException("Unknown cache item status", e);
                }
                item.persistent = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                items.put(key, item);
            }
        }
    }
}
