/*
 * Stand-in server (own code) for the Shoutcast servers and file hosts of the sample playlists.
 * It serves:
 *   /files/<name>  the files of stubs/server/files/ (Content-Type, Content-Length),
 *   /stream        a live MP3 stream looping one of those files, paced at its bitrate, with the
 *                  icy headers of a Shoutcast server,
 *   /7.html        the Shoutcast status page computed from the stream's state now:
 *                  CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * Start: java stubs/server/StubServer.java [port] [filesDir]   (port 8765, stubs/server/files by
 * default). Tests start it in-process: new StubServer(InetAddress.getLoopbackAddress(), 0, dir).start(),
 * then getPort().
 */
package stubserver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class StubServer
{
    // The file the stream loops, and the listener limit that 7.html reports
    private static final String STREAM_FILE = "sample1.mp3";
    private static final int MAX_LISTENERS = 32;

    private final File filesDir;
    private final ServerSocket serverSocket;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    /** address null: every interface (an emulator reaches the host too); tests pass loopback. */
    public StubServer(InetAddress address, int port, File filesDir) throws IOException
    {
        this.filesDir = filesDir;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/files");
        StubServer server = new StubServer(null, port, dir);
        System.out.println("Stub server on http://localhost:" + server.getPort() + "/ serving " + dir);
        server.run();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /** Serves on a daemon thread. */
    public StubServer start()
    {
        Thread thread = new Thread(this::run, "StubServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException
    {
        serverSocket.close();
    }

    private void run()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> handle(socket), "StubServer client");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                // Closed by stop(), or one failed accept: the loop condition decides.
            }
        }
    }

    private void handle(Socket socket)
    {
        try (Socket s = socket)
        {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null)
            {
                return;
            }
            // The request's headers are read and not needed
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in))
            {
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            if (path.equals("/7.html"))
            {
                sendText(out, 200, "OK", "text/html; charset=UTF-8", statusPage());
            }
            else if (path.equals("/stream"))
            {
                stream(s, out);
            }
            else if (path.startsWith("/files/") && isPlainName(path.substring(7))
                    && new File(filesDir, path.substring(7)).isFile())
            {
                sendFile(out, new File(filesDir, path.substring(7)));
            }
            else
            {
                sendText(out, 404, "Not Found", "text/plain", "Not found: " + path);
            }
            out.flush();
        }
        catch (IOException e)
        {
            // The client went away.
        }
    }

    /** The Shoutcast 7.html body from the stream's state now. */
    private String statusPage()
    {
        File file = new File(filesDir, STREAM_FILE);
        int current;
        int peak;
        int unique;
        synchronized (listeners)
        {
            current = listeners.size();
            peak = peakListeners;
            unique = new HashSet<>(listeners).size();
        }
        int status = file.isFile() ? 1 : 0;
        int bitrate = 0;
        String title = "";
        if (status == 1)
        {
            try
            {
                byte[] data = Files.readAllBytes(file.toPath());
                bitrate = Mp3.bitrate(data, Mp3.audioStart(data));
                title = Mp3.title(data, STREAM_FILE);
            }
            catch (IOException e)
            {
                status = 0;
            }
        }
        return "<html><body>" + current + "," + status + "," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + bitrate + "," + title + "</body></html>";
    }

    private void stream(Socket socket, OutputStream out) throws IOException
    {
        File file = new File(filesDir, STREAM_FILE);
        if (!file.isFile())
        {
            sendText(out, 404, "Not Found", "text/plain", "Stream offline");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int start = Mp3.audioStart(data);
        int bitrate = Mp3.bitrate(data, start);
        InetAddress address = socket.getInetAddress();
        // Listeners are added with no check against MAX_LISTENERS. A Shoutcast server turns
        // clients away once it is full, but here any number can connect, while 7.html still
        // reports 32 as the maximum.
        synchronized (listeners)
        {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try
        {
            // The status line is HTTP/1.0 200 OK, where a Shoutcast v1 server answers with ICY 200
            // OK.
            String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stub Radio\r\nicy-br: "
                    + bitrate + "\r\nConnection: close\r\n\r\n";
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            int bytesPerSecond = Math.max(1, bitrate) * 1000 / 8;
            int chunk = Math.max(1, bytesPerSecond / 4);
            int position = start;
            long began = System.nanoTime();
            long sent = 0;
            while (true)
            {
                int n = Math.min(chunk, data.length - position);
                out.write(data, position, n);
                position += n;
                sent += n;
                if (position >= data.length)
                {
                    position = start;
                }
                out.flush();
                long due = began + sent * 1_000_000_000L / bytesPerSecond;
                long wait = (due - System.nanoTime()) / 1_000_000L;
                if (wait > 0)
                {
                    Thread.sleep(wait);
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            synchronized (listeners)
            {
                listeners.remove(address);
            }
        }
    }

    private static void sendFile(OutputStream out, File file) throws IOException
    {
        String headers = "HTTP/1.1 200 OK\r\nContent-Type: " + contentType(file.getName())
                + "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        try (InputStream in = new FileInputStream(file))
        {
            in.transferTo(out);
        }
    }

    private static void sendText(OutputStream out, int code, String reason, String type, String text)
            throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String headers = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static String contentType(String name)
    {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    private static boolean isPlainName(String name)
    {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            if (c != '\r')
            {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /** What the server reads of an MP3 file: the ID3v2 tag's title and the first frame's bitrate. */
    static final class Mp3
    {
        private static final int[] BITRATES_V1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

        /** The offset after the ID3v2 tag, or 0 without one. */
        static int audioStart(byte[] data)
        {
            if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
            {
                return 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
            }
            return 0;
        }

        /** Kbit/s of the first MPEG-1 Layer III frame header at or after start; 0 when there is none. */
        static int bitrate(byte[] data, int start)
        {
            for (int i = start; i + 3 < data.length; i++)
            {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFE) == 0xFA)
                {
                    return BITRATES_V1_L3[(data[i + 2] & 0xF0) >> 4];
                }
            }
            return 0;
        }

        /** The TIT2 text of an ID3v2.3 tag (Latin-1), as make_samples.py writes it, else the file name. */
        static String title(byte[] data, String fileName)
        {
            int end = audioStart(data);
            int i = 10;
            while (end > 0 && i + 10 <= end && data[i] != 0)
            {
                String id = new String(data, i, 4, StandardCharsets.ISO_8859_1);
                int size = (data[i + 4] & 0xFF) << 24 | (data[i + 5] & 0xFF) << 16 | (data[i + 6] & 0xFF) << 8 | (data[i + 7] & 0xFF);
                if (id.equals("TIT2") && size > 1 && i + 10 + size <= end)
                {
                    return new String(data, i + 11, size - 1, StandardCharsets.ISO_8859_1).replace("\0", "");
                }
                i += 10 + size;
            }
            return fileName;
        }
    }
}
