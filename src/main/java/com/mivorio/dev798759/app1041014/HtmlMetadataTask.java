/*
 * Works in the background to fetch /7.html from the host and port of a stream URL and turn its
 * comma-separated body into a ShoutcastMetadata. load records the URL and an error code in fields.
 * deliver then reads them on the main thread to call onError before onMetadata. Every path returns
 * a metadata object, which is empty on failure. readBody decodes the body with the charset from
 * the Content-Type, or UTF-8 otherwise, and parse takes six integers and keeps the rest of the
 * body as the title.
 */
package com.mivorio.dev798759.app1041014;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the 7.html status page of a Shoutcast stream (GET /7.html on the stream URL's host and
 * port) and hands its values to the listener. The page body reads CURRENTLISTENERS, STREAMSTATUS,
 * PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE, SONGTITLE, comma separated, the title
 * last (it may hold commas). On failure the listener gets onError(streamUrl, code) and then
 * ShoutcastMetadata.empty().
 */
public class HtmlMetadataTask extends MetadataTask<String, ShoutcastMetadata>
{
    /** Receives the status of the stream, or the reason there is none. */
    public interface Listener
    {
        /**
         * Called on every delivery, after onError when there was an error, with
         * ShoutcastMetadata.empty() in that case.
         */
        void onMetadata(ShoutcastMetadata metadata);

        /** url: the stream URL the task was given; code: one of the ERROR_ values. */
        void onError(String url, int code);
    }

    /** The URL has no 7.html page: not an http URL, or the server answered other than 200. */
    public static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or the page not read; it may work another time. */
    public static final int ERROR_CONNECTION = -2;
    /** The page is not of the 7.html form. */
    public static final int ERROR_BAD_PAGE = -3;

    /**
     * Applied to both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;
    /**
     * Written by load on the background thread and read by deliver on the main thread; AsyncTask
     * runs the two in that order. An error value of 0 means no error.
     */
    private String url;
    private int error;

    public HtmlMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata load(String streamUrl)
    {
        // Stored first so that every error path, the early ones included, reports the URL the task
        // was given.
        url = streamUrl;
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(streamUrl);
            // Only http and https go on; a file: or rtsp: URL gets ERROR_NO_PAGE without any
            // connection being made.
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol()))
            {
                error = ERROR_NO_PAGE;
                return ShoutcastMetadata.empty();
            }
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer 7.html to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as ERROR_NO_PAGE, not as ERROR_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = ERROR_NO_PAGE;
                return ShoutcastMetadata.empty();
            }
            // parse returns null for a body of the wrong form, which is reported separately from
            // network failures.
            ShoutcastMetadata metadata = parse(readBody(connection));
            if (metadata == null)
            {
                error = ERROR_BAD_PAGE;
                return ShoutcastMetadata.empty();
            }
            return metadata;
        }
        catch (MalformedURLException e)
        {
            // Thrown by new URL for a string with no known scheme.
            error = ERROR_NO_PAGE;
        }
        catch (IOException e)
        {
            // Covers timeouts, refused connections and read errors. It also covers an unknown
            // charset name, because readBody then throws UnsupportedEncodingException, which is an
            // IOException.
            error = ERROR_CONNECTION;
        }
        finally
        {
            // connection is still null when the failure came before openConnection, for example a
            // malformed URL.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void deliver(ShoutcastMetadata metadata)
    {
        // An error is reported before the metadata, so a listener can tell an empty result apart
        // from a server with nothing playing.
        if (error != 0)
        {
            listener.onError(url, error);
        }
        listener.onMetadata(metadata);
    }

    private static String readBody(HttpURLConnection connection) throws IOException
    {
        String charset = "UTF-8";
        String type = connection.getContentType();
        if (type != null)
        {
            // The position is found in a lower-cased copy so that "Charset=" also matches, but the
            // name is cut from the original text; "text/html; charset=\"ISO-8859-1\"" gives
            // ISO-8859-1.
            int at = type.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0)
            {
                charset = type.substring(at + 8).replace("\"", "").trim();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream())
        {
            byte[] buffer = new byte[4096];
            int n;
            // Reading stops at the end of the stream or once 65536 bytes are buffered. Because the
            // size check comes before each write, up to 4095 bytes beyond that limit can be kept.
            while ((n = in.read(buffer)) > 0 && out.size() < 65536)
            {
                out.write(buffer, 0, n);
            }
        }
        // An unknown charset name throws UnsupportedEncodingException here, which load reports as
        // ERROR_CONNECTION.
        return out.toString(charset);
    }

    /** The values in the page's body, or null when the page is not of the 7.html form. */
    private static ShoutcastMetadata parse(String html)
    {
        // The tags are searched in a lower-cased copy so that <BODY> and </Body> match as well.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        // A missing tag, or a closing tag found before the opening one, means the page is not of
        // the 7.html form.
        if (start < 0 || end < start)
        {
            return null;
        }
        // The limit of 7 keeps any commas inside the last field: "5,1,20,100,4,128,Artist - Song,
        // Live" gives the title "Artist - Song, Live". The title is not trimmed.
        String[] values = html.substring(start + 6, end).split(",", 7);
        if (values.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            // Each of the first six fields must be a whole int after trimming; "128k" or an empty
            // field makes the page count as bad.
            for (int i = 0; i < 6; i++)
            {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // The values are passed in page order: current listeners, stream status, peak, max and
        // unique listeners, then the bitrate and the title.
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6]);
    }
}
