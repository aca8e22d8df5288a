/*
 * Holds one screen's tracks and the playback state around them: the current index, the shuffle and
 * repeat modes, the position in the track and the play order. In shuffle mode the order array maps
 * play positions to track indices, and advance and previous walk it through trackAt and
 * playPosition. In sequential mode the play position equals the track index. toJson and fromJson
 * round-trip this state, and PlaylistFileTask stores it in private files with a save time. Builder
 * assembles a playlist from parallel arrays and fetches M3U or PLS lists for remote playlist
 * entries. Both tasks share the cancellable Task state.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with what goes with playing them: the current track, the shuffle and
 * repeat modes and the play order. Built by {@link Builder}, saved and loaded as JSON by
 * {@link PlaylistFileTask}.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * What asks for the next track: the user (MANUAL) or the end of the track playing (AUTOMATIC).
     */
    public enum TriggerType { MANUAL, AUTOMATIC }

    /**
     * Created on first use by validate and shared by all playlists. Random may be used from
     * several threads, so one instance serves every shuffle.
     */
    private static Random random;

    /** The screen the playlist belongs to; two playlists with the same id are the same playlist. */
    public String id;
    public String key;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String link;
    /** The assets folder that asset tracks are relative to; null or "" for the assets root. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a playlist loaded from a file starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Position in the current track, milliseconds. */
    public long currentPosition;
    /** Expansion settings: accepted age of a cached remote playlist, timeout, parser. */
    public long ageMilliseconds;
    public int timeoutSeconds;
    public String defaultParser;
    public boolean forceParser;

    /**
     * A private copy that no method resizes, which keeps order exactly one entry per track.
     */
    private final List<AudioItem> items;
    /** Play order in shuffle mode: order[n] is the index of the n-th track to play. */
    private int[] order;
    /**
     * -1 means no track is selected; setCurrentIndex only ever stores -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items)
    {
        // The list is copied, so later changes to the caller's list do not reach the playlist.
        // order starts as the identity 0, 1, 2 and so on, which is also the sequential play order.
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
    }

    /**
     * Makes sure the shared random source used by {@link #shuffle()} exists.
     */
    public static synchronized void validate()
    {
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * True when a screen's track list holds a track that must be expanded (a remote playlist),
     * so it is loaded from its saved file or expanded by the manager instead of built in place.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
    {
        // Only the type "playlist" is expandable; a track's file does not change that
        for (String type : context.getResources().getStringArray(trackTypesResId))
        {
            // Returns on the first expandable type; an empty type array gives false.
            if (AudioItem.SourceType.parse(type, null).isExpandable())
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indices, -1 included, give null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Selects a track; -1 selects none. Any other index outside the list is ignored.
     */
    public void setCurrentIndex(int index)
    {
        // Example on a 3-track list: 2 and -1 are taken, while 3 and -2 leave the current index as
        // it was.
        if (index == -1 || isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index)
    {
        // Testing -1 first means that no index matches when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Compares with AudioItem.matches, not equals, and the first match wins.
            if (items.get(i).matches(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri matches nothing, not even a track without a uri.
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: same id, whatever the tracks.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // Null ids count as equal, so two playlists that both lack an id are the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Same tracks in the same list order.
     */
    public boolean isEqualTo(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof Playlist))
        {
            return false;
        }
        Playlist p = (Playlist) other;
        // Compares tracks by list position only and ignores id, modes, current track and play
        // order.
        if (p.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).matches(p.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Same tracks played in the same order, as when both are one playlist.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (!isEqualTo(other))
        {
            return false;
        }
        // other.order has the same length here, because isEqualTo confirmed equal track counts.
        // The order is compared in sequential mode too.
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] != other.order[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new shuffle play order. The current track comes first, so the tracks after it are
     * all the others.
     */
    public void shuffle()
    {
        validate();
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            list.add(i);
        }
        // Shuffles all indices, then moves the current track to play position 0. Example with 4
        // tracks and current track 2: the shuffle [3,2,0,1] becomes [2,3,0,1].
        Collections.shuffle(list, random);
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf makes remove take the value rather than a position; remove(2) would
            // delete whatever sits at position 2.
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        // Fills the existing array in place; its length equals the list size, so no entry is left
        // over.
        for (int i = 0; i < order.length; i++)
        {
            order[i] = list.get(i);
        }
    }

    /** The n-th track in play order. */
    private int trackAt(int n)
    {
        // In SEQUENTIAL mode order is kept but not read, so switching back to SHUFFLE reuses the
        // last shuffle.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[n] : n;
    }

    /** Where the current track stands in play order, -1 for none. */
    private int playPosition()
    {
        // A linear search over play positions. When order is a permutation, at most one n matches.
        for (int n = 0; n < items.size(); n++)
        {
            if (trackAt(n) == currentIndex)
            {
                return n;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC) ONE_TRACK stays on
     * it; past the last track the list starts over for ALL_TRACKS or when the user asks (MANUAL),
     * and otherwise it ends: false, and the current track stays.
     *
     * @return true when there is a track to play
     */
    public boolean advance(TriggerType trigger)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Example in sequential mode with 3 tracks and current track 2: AUTOMATIC with OFF returns
        // false and stays on 2, while MANUAL, or ALL_TRACKS, goes to track 0.
        int n = playPosition();
        if (n == -1)
        {
            // With no current track, playback starts at play position 0 whatever the trigger and
            // repeat mode.
            currentIndex = trackAt(0);
            return true;
        }
        // Only the end of a track repeats it; a MANUAL next still moves on under ONE_TRACK.
        if (trigger == TriggerType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
        {
            return true;
        }
        if (n + 1 < items.size())
        {
            currentIndex = trackAt(n + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS || trigger == TriggerType.MANUAL)
        {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; before the first it goes to the last for
     * ALL_TRACKS and otherwise stays on the first.
     *
     * @return true when the current track changed
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Unlike advance, this ignores ONE_TRACK and has no trigger.
        int n = playPosition();
        if (n == -1)
        {
            currentIndex = trackAt(0);
            return true;
        }
        if (n > 0)
        {
            currentIndex = trackAt(n - 1);
            return true;
        }
        // The size check means that with a single track, wrapping would land on the same track, so
        // no change is reported.
        if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1)
        {
            currentIndex = trackAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Writes every field except playerState. JSONObject.put removes a key whose value is null,
     * which is why fromJson reads strings with optString(name, null). The order array is written
     * in full, so a shuffle survives a reload.
     */
    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("key", key);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("artwork", artwork);
        json.put("link", link);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("currentPosition", currentPosition);
        json.put("ageMilliseconds", ageMilliseconds);
        json.put("timeoutSeconds", timeoutSeconds);
        json.put("defaultParser", defaultParser);
        json.put("forceParser", forceParser);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("source", item.source.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("items", tracks);
        JSONArray playOrder = new JSONArray();
        for (int i : order)
        {
            playOrder.put(i);
        }
        json.put("order", playOrder);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            // getString makes a track without "source" fail the whole load with JSONException;
            // valueOf throws IllegalArgumentException, not JSONException, for an unknown name.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null),
                    AudioItem.SourceType.valueOf(track.getString("source")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            list.add(item);
        }
        Playlist p = new Playlist(list);
        p.id = json.optString("id", null);
        p.key = json.optString("key", null);
        p.title = json.optString("title", null);
        p.author = json.optString("author", null);
        p.description = json.optString("description", null);
        p.artwork = json.optString("artwork", null);
        p.link = json.optString("link", null);
        p.folder = json.optString("folder", null);
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Goes through setCurrentIndex, so an index beyond the loaded tracks leaves -1.
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        // optLong, optInt and optBoolean give 0 or false when the key is missing.
        p.currentPosition = json.optLong("currentPosition");
        p.ageMilliseconds = json.optLong("ageMilliseconds");
        p.timeoutSeconds = json.optInt("timeoutSeconds");
        p.defaultParser = json.optString("defaultParser", null);
        p.forceParser = json.optBoolean("forceParser");
        JSONArray playOrder = json.optJSONArray("order");
        // A saved order of a different length is ignored, and the identity order from the
        // constructor stays.
        if (playOrder != null && playOrder.length() == p.order.length)
        {
            for (int i = 0; i < p.order.length; i++)
            {
                p.order[i] = playOrder.getInt(i);
            }
        }
        return p;
    }

    /**
     * The state of a file task or a builder; a manager may cancel either from another thread.
     */
    abstract static class Task
    {
        /**
         * volatile so that a cancel from another thread is seen by a loop that checks isCancelled.
         */
        public volatile PlaylistFileTask.PlaylistTaskState state = PlaylistFileTask.PlaylistTaskState.PENDING;

        public boolean isPending()
        {
            return state == PlaylistFileTask.PlaylistTaskState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistFileTask.PlaylistTaskState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileTask.PlaylistTaskState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == PlaylistFileTask.PlaylistTaskState.FAILED;
        }

        public void cancel()
        {
            // Only sets the state; running work notices it at its next isCancelled check.
            state = PlaylistFileTask.PlaylistTaskState.CANCELLED;
        }

        // A cancelled task keeps that state
        void end(PlaylistFileTask.PlaylistTaskState newState)
        {
            if (!isCancelled())
            {
                state = newState;
            }
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private storage, with the
     * time it was saved. Loading a file that is not there throws FileNotFoundException.
     */
    public static class PlaylistFileTask extends Task
    {
        public enum PlaylistTaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** When the loaded file was saved, milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor before save and replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistFileTask()
        {
        }

        public PlaylistFileTask(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException
        {
            // A task cancelled before the call reads nothing and keeps CANCELLED.
            if (isCancelled())
            {
                return;
            }
            state = PlaylistTaskState.RUNNING;
            try
            {
                // A missing file throws FileNotFoundException, an IOException, which the catch
                // below marks FAILED and rethrows.
                InputStream in = context.openFileInput(filename);
                String text;
                try
                {
                    text = readAll(in);
                }
                finally
                {
                    in.close();
                }
                // A cancel that arrives during the read skips parsing and leaves both the playlist
                // and the timestamp as they were.
                if (isCancelled())
                {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // The file holds a "timestamp" and a "playlist" object, as save writes them.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                end(PlaylistTaskState.FINISHED);
            }
            catch (JSONException e)
            {
                end(PlaylistTaskState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                end(PlaylistTaskState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            // Unlike load, this starts whatever the current state and sets RUNNING first.
            state = PlaylistTaskState.RUNNING;
            try
            {
                JSONObject json = new JSONObject();
                // The save time is kept in the field as well as in the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    // Encoded as UTF-8 to match the decoding in readAll.
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                end(PlaylistTaskState.FINISHED);
            }
            catch (JSONException e)
            {
                end(PlaylistTaskState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            }
            catch (IOException e)
            {
                end(PlaylistTaskState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that was loaded (or handed over to be saved).
         */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }
    }

    /**
     * Reads to the end of the stream and decodes it as UTF-8; the caller closes the stream.
     */
    static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Builds a playlist: in a screen from its resource arrays ({@link #fromResources}), in a
     * manager from the arrays it read, expanding each remote playlist entry into the tracks it
     * lists ({@link #addTracks}), which fetches over the network. The manager can cancel it from
     * another thread.
     */
    public static class Builder extends Task
    {
        public String id;
        public String key;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * -1 means none. build passes it through setCurrentIndex, so an index past the built
         * tracks is dropped.
         */
        public int currentIndex = -1;
        public long currentPosition;
        public long ageMilliseconds;
        public int timeoutSeconds;
        public String defaultParser;
        public boolean forceParser;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set when a remote playlist cannot be fetched; build then marks the task FAILED and
         * returns null.
         */
        private boolean failed;

        public Builder(Context context)
        {
        }

        public Builder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        private static String at(String[] values, int i)
        {
            // Missing or short arrays give an empty string for that track: with titles of length 2
            // and 3 files, the third title is empty.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * Adds the tracks of a screen's four arrays; the screens call it when none of them is a
         * remote playlist, so nothing is fetched.
         */
        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds the tracks of the four arrays, replacing each remote playlist entry by the tracks
         * it lists. Stops early when cancelled; a playlist that cannot be fetched makes
         * {@link #build()} return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A cancelled builder adds nothing and keeps CANCELLED.
            if (isCancelled())
            {
                return this;
            }
            state = PlaylistFileTask.PlaylistTaskState.RUNNING;
            // files sets the track count and must not be null; the other arrays may be shorter or
            // null because at() is used for them.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem.SourceType type = AudioItem.SourceType.parse(at(trackTypes, i), files[i]);
                if (type.isExpandable())
                {
                    try
                    {
                        // Blocks on the network, so an expandable entry keeps addTracks off the
                        // main thread. The expanded tracks keep their own titles and take only the
                        // entry's description.
                        items.addAll(fetchPlaylist(files[i], at(descriptions, i)));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        failed = true;
                        // The first failure ends the loop, and build then returns null, so the
                        // tracks added so far are not used.
                        break;
                    }
                }
                else
                {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        private List<AudioItem> fetchPlaylist(String url, String description) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                // A value of 0 or less keeps HttpURLConnection's default timeouts.
                if (timeoutSeconds > 0)
                {
                    // Example: 10 seconds becomes 10000 ms for both the connect timeout and the
                    // read timeout.
                    connection.setConnectTimeout(timeoutSeconds * 1000);
                    connection.setReadTimeout(timeoutSeconds * 1000);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // Read after the response code, so the content type is the one of this response.
                String parser = parserFor(url, connection.getContentType());
                InputStream in = connection.getInputStream();
                try
                {
                    // Any parser name other than "pls", an unknown defaultParser included, is read
                    // as M3U.
                    return "pls".equals(parser) ? parsePls(in, description) : parseM3u(in, description);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * "m3u" or "pls": the default parser when forced, else told by the file name or the
         * content type, else the default parser, else "m3u".
         */
        String parserFor(String url, String contentType)
        {
            if (!forceParser)
            {
                // The URL is matched as a whole, so a query hides the extension: list.pls?x=1
                // falls back to the content type.
                String path = url.toLowerCase();
                String type = contentType != null ? contentType.toLowerCase() : "";
                // audio/x-scpls matches the "scpls" test, and both audio/x-mpegurl and
                // application/vnd.apple.mpegurl match "mpegurl".
                if (path.endsWith(".pls") || type.contains("scpls"))
                {
                    return "pls";
                }
                if (path.endsWith(".m3u") || path.endsWith(".m3u8") || type.contains("mpegurl"))
                {
                    return "m3u";
                }
            }
            // Example: forceParser true with defaultParser "PLS" gives "pls" whatever the URL and
            // content type.
            return defaultParser != null && defaultParser.length() > 0 ? defaultParser.toLowerCase() : "m3u";
        }

        /**
         * An M3U entry whose #EXTINF length is -1 is a live stream, any other a file.
         */
        static List<AudioItem> parseM3u(InputStream in, String description) throws IOException
        {
            List<AudioItem> list = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            String title = null;
            boolean live = false;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith("#EXTINF:"))
                {
                    // "#EXTINF:-1,Radio One" gives length "-1", title "Radio One" and a live
                    // stream; "#EXTINF:215,Song" gives a FILE.
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    String length = comma >= 0 ? info.substring(0, comma).trim() : info.trim();
                    title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    // Any length that starts with a minus counts as live, not only -1.
                    live = length.startsWith("-");
                }
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    // The title and live flag of the last #EXTINF apply only to the next URI line
                    // and are reset after it. A URI without #EXTINF uses itself as the title and
                    // is a FILE.
                    list.add(new AudioItem(line, title != null ? title : line, description,
                            live ? AudioItem.SourceType.STREAM : AudioItem.SourceType.FILE));
                    title = null;
                    live = false;
                }
            }
            return list;
        }

        /**
         * A PLS entry (FileN, TitleN, LengthN) whose length is -1 is a live stream.
         */
        static List<AudioItem> parsePls(InputStream in, String description) throws IOException
        {
            List<AudioItem> list = new ArrayList<>();
            java.util.Map<String, String> entries = new java.util.HashMap<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // eq > 0 skips lines without a key, such as a "[playlist]" header or a line that
                // starts with '='.
                int eq = line.indexOf('=');
                if (eq > 0)
                {
                    // Keys are lower-cased so File1 and file1 are the same key; a repeated key
                    // keeps its last value.
                    entries.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                }
            }
            // Entries are numbered from 1 and read until the first missing FileN: File1, File2 and
            // File4 yield two tracks.
            for (int n = 1; entries.containsKey("file" + n); n++)
            {
                String file = entries.get("file" + n);
                String title = entries.get("title" + n);
                String length = entries.get("length" + n);
                boolean live = length != null && length.startsWith("-");
                list.add(new AudioItem(file, title != null ? title : file, description,
                        live ? AudioItem.SourceType.STREAM : AudioItem.SourceType.FILE));
            }
            return list;
        }

        /**
         * The playlist, or null when an entry could not be expanded.
         */
        public Playlist build()
        {
            if (failed)
            {
                end(PlaylistFileTask.PlaylistTaskState.FAILED);
                return null;
            }
            Playlist p = new Playlist(items);
            p.id = id;
            p.key = key;
            p.title = title;
            p.author = author;
            p.description = description;
            p.artwork = artwork;
            p.link = link;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Through setCurrentIndex, so an index beyond the built tracks stays at the
            // constructor's -1.
            p.setCurrentIndex(currentIndex);
            p.currentPosition = currentPosition;
            p.ageMilliseconds = ageMilliseconds;
            p.timeoutSeconds = timeoutSeconds;
            p.defaultParser = defaultParser;
            p.forceParser = forceParser;
            // Shuffled after the current index is set, so the current track comes first in play
            // order.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                p.shuffle();
            }
            // end does not overwrite CANCELLED, so a builder cancelled midway still returns a
            // playlist of the tracks added up to then.
            end(PlaylistFileTask.PlaylistTaskState.FINISHED);
            return p;
        }
    }
}
