/*
 * Checks the app's metadata background tasks through their listeners, which append every result to
 * shared lists. HtmlMetadataTask is run against the in-process stub Shoutcast server and a JDK
 * HttpServer whose page each run swaps, covering parsed status pages and each error code.
 * MetadataLoader and AssetInfoTask read tags through Robolectric's shadow retriever, which answers
 * for registered data sources only. runTask executes a task, waits for its background work,
 * optionally cancels, then idles the main looper so the posted delivery runs. tearDown stops
 * whichever servers a test started.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /**
     * Every delivered result in order: ShoutcastMetadata, TrackInfo, or null when the loader found
     * no tags.
     */
    private final List<Object> delivered = new ArrayList<>();
    /**
     * Filled together with errorUrls, so index i of each belongs to the same onError call.
     */
    private final List<Integer> errors = new ArrayList<>();
    private final List<String> errorUrls = new ArrayList<>();
    private StubServer stub;
    private HttpServer http;

    private final HtmlMetadataTask.Listener htmlListener = new HtmlMetadataTask.Listener()
    {
        @Override
        public void onMetadata(ShoutcastMetadata metadata)
        {
            delivered.add(metadata);
        }

        @Override
        public void onError(String url, int code)
        {
            errorUrls.add(url);
            errors.add(code);
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener()
    {
        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            delivered.add(trackInfo);
        }
    };

    @After
    public void tearDown() throws Exception
    {
        // Tests that start no server leave these fields null; one that stops its server itself
        // sets the field back to null.
        if (stub != null)
        {
            stub.stop();
        }
        if (http != null)
        {
            http.stop(0);
        }
    }

    /** Runs the task to its end, then lets the main looper deliver (or not, when cancelled). */
    @SafeVarargs
    private static <P> void runTask(MetadataTask<P, ?> task, boolean cancelBeforeDelivery, P... params)
            throws Exception
    {
        // get() blocks until the background part ends, but the result is delivered on the main
        // looper. Cancelling in that gap, before idle(), checks that a task cancelled after its
        // work but before delivery reports nothing.
        task.execute(params);
        task.get();
        if (cancelBeforeDelivery)
        {
            task.cancel(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void htmlMetadataTaskReadsStatusOfStubStream() throws Exception
    {
        stub = new StubServer(InetAddress.getLoopbackAddress(), 0, new File("stubs/server/files")).start();
        // Holds one open stream connection, so the status page counts one listener.
        try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), stub.getPort()))
        {
            OutputStream out = listener.getOutputStream();
            out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = listener.getInputStream();
            // The stub adds the listener before writing the stream headers, so once any bytes come
            // back the count is already 1 when the task asks.
            in.read(new byte[256]);

            // The stub gives these counts only at /7.html, never at /stream, so the expected
            // values show the task derives the status page from the stream URL.
            runTask(new HtmlMetadataTask(htmlListener), false, "http://127.0.0.1:" + stub.getPort() + "/stream");
        }

        assertEquals(1, delivered.size());
        assertTrue(errors.isEmpty());
        ShoutcastMetadata metadata = (ShoutcastMetadata) delivered.get(0);
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(1, metadata.peakListeners);
        // 32 is the stub's fixed listener limit; bitrate 64 and the title come from the stub's
        // reading of sample1.mp3.
        assertEquals(32, metadata.maxListeners);
        assertEquals(1, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Sample One", metadata.getSongTitle());
    }

    @Test
    public void htmlMetadataTaskReadsPageFormsAndReportsErrorCodes() throws Exception
    {
        // A one-element array, so the handler lambda sees the page each run sets; a null page
        // means 404.
        final String[] page = {null};
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer there is no body, so the 404 is sent empty.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The handler sits at "/", so it answers whatever path the task derives from this URL.
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/;stream.mp3";

        // Run 1: a 404 gives ERROR_NO_PAGE.
        runTask(new HtmlMetadataTask(htmlListener), false, url);
        // Run 2: six fields with no song title give ERROR_BAD_PAGE.
        page[0] = "<html><body>3,1,5,50,2,128</body></html>";
        runTask(new HtmlMetadataTask(htmlListener), false, url);
        // Run 3: a non-numeric listener limit "many" gives ERROR_BAD_PAGE too.
        page[0] = "<html><body>3,1,5,many,2,128,Song</body></html>";
        runTask(new HtmlMetadataTask(htmlListener), false, url);
        // Run 4 parses: an uppercase tag and head markup come before the body, and the commas
        // inside the title stay in getSongTitle.
        page[0] = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>7,0,9,100,4,96,Artist, Song, Live</body></html>";
        runTask(new HtmlMetadataTask(htmlListener), false, url);
        // Run 5 finds no server and gives ERROR_CONNECTION; clearing the field keeps tearDown from
        // stopping it twice.
        http.stop(0);
        http = null;
        runTask(new HtmlMetadataTask(htmlListener), false, url);

        assertEquals(List.of(HtmlMetadataTask.ERROR_NO_PAGE, HtmlMetadataTask.ERROR_BAD_PAGE,
                HtmlMetadataTask.ERROR_BAD_PAGE, HtmlMetadataTask.ERROR_CONNECTION), errors);
        assertEquals(List.of(url, url, url, url), errorUrls);
        // Failing runs also deliver metadata, so five runs give five deliveries but only four
        // errors.
        assertEquals(5, delivered.size());
        for (int i : new int[] {0, 1, 2, 4})
        {
            // Each failure delivers the same shared empty instance, at positions 0, 1, 2 and 4.
            assertSame(ShoutcastMetadata.empty(), delivered.get(i));
        }
        ShoutcastMetadata metadata = (ShoutcastMetadata) delivered.get(3);
        assertEquals(7, metadata.currentListeners);
        assertEquals(0, metadata.online);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Artist, Song, Live", metadata.getSongTitle());
    }

    @Test
    public void metadataLoaderDeliversRetrieverTagsOrNull() throws Exception
    {
        // Nothing is fetched: the shadow retriever answers for this exact data source string from
        // the tags registered here.
        String url = "http://127.0.0.1/files/sample2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String path = "/sdcard/missing.mp3";
        // setDataSource on this path throws, and the loader then delivers null, checked at index
        // 1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        runTask(new MetadataLoader(tagListener), false, url);
        runTask(new MetadataLoader(tagListener), false, path);

        assertEquals(2, delivered.size());
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Band", info.artist);
        assertEquals("Record", info.album);
        assertEquals("1999", info.year);
        assertNull(delivered.get(1));
    }

    @Test
    public void assetInfoTaskDeliversRetrieverTags() throws Exception
    {
        File file = File.createTempFile("asset", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        runTask(new AssetInfoTask(tagListener), false, asset);

        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Asset Artist", info.artist);
        // No album was registered for the source, so it comes back null.
        assertNull(info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void cancelledTasksDeliverNothing() throws Exception
    {
        stub = new StubServer(InetAddress.getLoopbackAddress(), 0, new File("stubs/server/files")).start();
        String url = "http://127.0.0.1:" + stub.getPort() + "/stream";

        // Both tasks get as far as delivery and are cancelled there.
        runTask(new HtmlMetadataTask(htmlListener), true, url);
        runTask(new MetadataLoader(tagListener), true, url);

        // Neither a result nor an error callback may arrive for a cancelled task.
        assertTrue(delivered.isEmpty());
        assertTrue(errors.isEmpty());
    }
}
