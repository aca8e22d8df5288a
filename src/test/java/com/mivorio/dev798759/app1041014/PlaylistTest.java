/*
 * Tests Playlist and AudioItem directly. They cover how advance and previous move under each
 * repeat mode, shuffled play order, playlist identity and item lookup, and saving and loading
 * through PlaylistFileTask. They also cover expanding remote M3U and PLS entries served by a local
 * HTTP server, and passing an item through a Parcel. playlist(n) builds n remote "file" tracks
 * owned by "owner", and the tests change its public mode fields directly.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist playlist(int tracks)
    {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++)
        {
            files[i] = "http://127.0.0.1/t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.Builder builder = new Playlist.Builder("owner", "Title");
        // The titles array is passed twice, so each track's description equals its title.
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceFollowsRepeatModeAtTheEndOfTheList()
    {
        Playlist p = playlist(3);
        // A new playlist starts before its first track: the first automatic advance selects index
        // 0 and reports true.
        assertTrue(p.advance(Playlist.TriggerType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);

        // OFF: the end of the last track ends the list, a user's next starts it over
        assertFalse(p.advance(Playlist.TriggerType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.TriggerType.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK: the end of a track repeats it, a user's next moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.TriggerType.AUTOMATIC));
        // With ONE_TRACK, the current index 0 stays at 0 on an automatic advance and moves to 1 on
        // a manual one.
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.TriggerType.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS: the list starts over by itself
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.TriggerType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessRepeatingAll()
    {
        Playlist p = playlist(3);
        p.setCurrentIndex(1);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // At index 0 without ALL_TRACKS, previous returns false and leaves the index alone; with
        // ALL_TRACKS it wraps round to the last index, 2.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne()
    {
        Playlist p = playlist(8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles with index 5 current; the loops below show the shuffled order starts from that
        // track.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        for (int i = 1; i < 8; i++)
        {
            assertTrue(p.advance(Playlist.TriggerType.AUTOMATIC));
            played.add(p.getCurrentIndex());
        }
        // Eight distinct indices after seven advances means every track came once; with repeat
        // off, the next automatic advance returns false.
        assertEquals(8, played.size());
        assertFalse(p.advance(Playlist.TriggerType.AUTOMATIC));
        // back through the same order to the track the shuffle started from
        for (int i = 1; i < 8; i++)
        {
            assertTrue(p.previous());
        }
        // Seven steps back retrace the same order to index 5, the track that was current when the
        // shuffle ran.
        assertEquals(5, p.getCurrentIndex());

        // the same tracks in another order are equal but not in the same order
        Playlist other = playlist(8);
        // isEqualTo ignores order: p is shuffled and other is not, yet they compare equal.
        assertTrue(p.isEqualTo(other));
        assertTrue(p.hasSameOrder(p));
        other.shuffle();
        // A random shuffle can repeat p's order, so other is reshuffled until the order differs.
        while (other.hasSameOrder(p))
        {
            other.shuffle();
        }
        assertFalse(p.hasSameOrder(other));
    }

    @Test
    public void samePlaylistIsTheIdAndLookupFindsItemsAndUris()
    {
        Playlist a = playlist(3);
        Playlist b = playlist(2);
        // Both lists have the builder's id "owner", so they are the same playlist even though they
        // hold 3 and 2 tracks.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isEqualTo(b));
        b.id = "another";
        assertFalse(a.isSamePlaylist(b));

        AudioItem second = a.getItem(1);
        AudioItem copy = new AudioItem(second.uri, "renamed", null, AudioItem.SourceType.FILE);
        // Lookup goes by URI: a copy with another title and no description is still found at index
        // 1.
        assertEquals(1, a.indexOf(copy));
        assertEquals(1, a.indexOf(second.uri));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.areSame(second, copy));
        // An item with the same URI but a STREAM source is not the same item, so the source counts
        // as well.
        assertFalse(AudioItem.areSame(second, new AudioItem(second.uri, "", "", AudioItem.SourceType.STREAM)));
        assertNull(a.getItem(3));
        a.setCurrentIndex(7);
        // Index 3 is past the end of a three-track list, so getItem gives null; setting index 7
        // leaves the current index at -1.
        assertEquals(-1, a.getCurrentIndex());
    }

    @Test
    public void fileRoundTripKeepsTracksModesAndOrder() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(4);
        // getItem returns the stored item, so this artist is written with the playlist and read
        // back after loading.
        p.getItem(2).artist = "Artist";
        p.key = "Audio600141/playlist";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        p.shuffle();
        // Taken before saving; the loaded timestamp must be at or after it, which shows the save
        // records the current time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFileTask(p).save(context, "round_trip.json");

        Playlist.PlaylistFileTask loader = new Playlist.PlaylistFileTask();
        loader.load(context, "round_trip.json");
        // Loading and building the playlist are separate steps: load reads the file, and
        // getPlaylist turns it into a Playlist.
        Playlist q = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        assertTrue(q.isSamePlaylist(p));
        assertTrue(q.hasSameOrder(p));
        assertEquals("Title", q.title);
        assertEquals(p.key, q.key);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals("Artist", q.getItem(2).artist);
        assertEquals(AudioItem.SourceType.FILE, q.getItem(2).source);

        try
        {
            // A missing file makes load throw FileNotFoundException; fail() is reached only if it
            // returns normally.
            new Playlist.PlaylistFileTask().load(context, "absent.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    @Test
    public void expansionReplacesARemotePlaylistByItsTracks() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two M3U entries: one with a 12-second EXTINF length and one with -1, which the
        // assertions treat as a live stream.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:12,Song\nhttp://127.0.0.1/song.mp3\n"
                + "#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n");
        // no .pls name: the content type tells the parser
        serve(server, "/list", "[playlist]\nFile1=http://127.0.0.1/a.mp3\nTitle1=A\nLength1=30\n"
                + "File2=http://127.0.0.1/b\nLength2=-1\nNumberOfEntries=2\n");
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.Builder builder = new Playlist.Builder("owner", "Title");
            // Caps how long each remote playlist fetch may take.
            builder.timeoutSeconds = 5;
            Playlist p = builder.addTracks(
                    new String[] {"tone.wav", base + "/list.m3u", base + "/list"},
                    new String[] {"Tone", "M3U", "PLS"},
                    new String[] {"asset", "m3u", "pls"},
                    new String[] {"asset", "playlist", "playlist"}).build();
            // The asset, plus two tracks from the M3U and two from the PLS, gives 5 tracks, with
            // each playlist entry replaced by its contents in its place.
            assertEquals(5, p.size());
            assertTrue(p.getItem(0).isAsset());
            assertEquals("Song", p.getItem(1).title);
            assertTrue(p.getItem(1).isDownloadable());
            assertTrue(p.getItem(2).source.isLive());
            assertFalse(p.getItem(2).isDownloadable());
            assertTrue(p.getItem(2).isRemote());
            assertEquals("A", p.getItem(3).title);
            assertTrue(p.getItem(4).source.isLive());

            Playlist.Builder missing = new Playlist.Builder("owner", "Title");
            // No context matches /none.m3u, so the server answers 404 and build() returns null
            // rather than a partial playlist.
            assertNull(missing.addTracks(new String[] {base + "/none.m3u"}, new String[] {""},
                    new String[] {""}, new String[] {"playlist"}).build());
        }
        finally
        {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body)
    {
        server.createContext(path, exchange -> {
            // The JDK server routes any path that starts with a context's path to that context, so
            // only the exact path is served and anything else gets a 404 with no body.
            if (!exchange.getRequestURI().getPath().equals(path))
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The content type is chosen from the path's suffix; /list has no extension and gets
            // the PLS type.
            exchange.getResponseHeaders().add("Content-Type",
                    path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/x-scpls");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
    }

    @Test
    public void expandabilityComesFromTheTrackTypesAndItemsTravelInParcels()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio600141_track_types, R.array.Audio600141_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio600119_track_types, R.array.Audio600119_track_files));

        AudioItem item = new AudioItem("http://127.0.0.1/s", "T", "D", AudioItem.SourceType.STREAM);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading back, and recycled once the item has
        // been read.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // description and year are checked on their own as well, showing they travel through the
        // parcel too.
        assertTrue(back.matches(item));
        assertEquals("D", back.description);
        assertEquals("1999", back.year);
    }
}
