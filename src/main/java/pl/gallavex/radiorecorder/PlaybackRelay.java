/*
 * Serves the upstream radio stream to a local player over a minimal HTTP/1.1 endpoint. The
 * constructor validates the upstream, binds a loopback socket on a random port, and starts one
 * daemon worker that handles clients one after another. Each accepted GET or HEAD on the secret
 * path opens a fresh upstream StreamSource and copies it out in chunks until the upstream ends or
 * close is called. The volatile fields let close reach into the worker's current socket and
 * upstream to unblock it.
 */
package pl.gallavex.radiorecorder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * A private loopback HTTP endpoint that relays the upstream stream as chunked data.
 * It is bound to 127.0.0.1 and served under a random path.
 */
public final class PlaybackRelay implements Closeable {
    private final String upstream;
    private final String path;
    private final ServerSocket server;
    private final Thread worker;
    private volatile boolean closed;
    private volatile String error = "";
    private volatile StreamSource source;
    /**
     * Set only by the worker while a request is served, so close can shut the socket and break a
     * blocked read or write.
     */
    private volatile Socket client;

    public PlaybackRelay(String upstream) throws IOException {
        this.upstream = StreamRules.validate(upstream);
        path = "/" + UUID.randomUUID() + "/live";
        server = new ServerSocket();
        // Port 0 lets the system choose a free port, which url reports; the backlog of 2 limits
        // queued connections.
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 2);
        worker = new Thread(this::run, "Radio-playback-relay");
        worker.setDaemon(true);
        worker.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getLocalPort() + path; }
    public String error() { return error; }

    /**
     * Reads one line up to LF and drops every CR. It throws after 4096 bytes, and throws
     * EOFException only when the stream ends before any byte; a partial last line is returned.
     */
    private String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); int n;
        while ((n = in.read()) != -1 && n != '\n') {
            if (n != '\r') b.write(n);
            if (b.size() > 4096) throw new IOException("Za długi nagłówek");
        }
        if (n == -1 && b.size() == 0) throw new EOFException();
        return b.toString("US-ASCII");
    }

    private void run() {
        while (!closed) {
            try (Socket socket = server.accept()) {
                client = socket;
                // The 3 s timeout bounds reads of the request, so a silent client cannot hold the
                // single worker for long.
                socket.setSoTimeout(3000); socket.setTcpNoDelay(true);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                String[] request = line(in).split(" ");
                boolean head = request.length == 3 && request[0].equals("HEAD");
                boolean get = request.length == 3 && request[0].equals("GET");
                boolean allowed = request.length == 3 && request[1].equals(path) && (head || get);
                String range = "", header; int headerBytes = 0;
                // Header lines are capped at 16384 characters in total, on top of the per-line
                // cap.
                while (!(header = line(in)).isEmpty()) {
                    headerBytes += header.length();
                    if (headerBytes > 16384) throw new IOException("Za dużo nagłówków");
                    if (header.toLowerCase(Locale.ROOT).startsWith("range:")) range = header.substring(6).trim();
                }
                OutputStream out = socket.getOutputStream();
                // Any other path, or any method except GET and HEAD, gets 404; the continue leaves
                // the try block and closes the socket.
                if (!allowed) { out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); continue; }
                // Only ranges starting at byte 0 are accepted, such as "bytes=0-" or
                // "bytes=0-1023"; the reply is still the whole live stream.
                if (!range.isEmpty() && !range.matches("bytes=0-[0-9]*")) {
                    out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); continue;
                }
                if (closed) return;
                // Every request opens its own upstream connection, and it is published in source
                // so close can reach it.
                try (StreamSource open = StreamSource.open(upstream)) {
                    source = open; if (closed) return;
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + open.mime +
                            "\r\nTransfer-Encoding: chunked\r\nCache-Control: no-store" +
                            "\r\nAccept-Ranges: none\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); out.flush();
                    // A HEAD request gets the headers only; leaving the block closes the upstream
                    // and the socket.
                    if (head) continue;
                    byte[] buffer = new byte[8192]; int n;
                    while (!closed && (n = open.input.read(buffer)) != -1) {
                        if (n == 0) continue;
                        // Each chunk is its size in hex, CRLF, the data and CRLF, so a full
                        // 8192-byte read starts with "2000".
                        out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(buffer, 0, n); out.write('\r'); out.write('\n'); out.flush();
                    }
                    // The closing zero-length chunk is sent only when the upstream ended by
                    // itself, not after close.
                    if (!closed) { out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); }
                } finally { source = null; }
            } catch (IOException e) {
                // Errors after close are ignored; any other failure is kept for error() and the
                // loop waits for the next client.
                if (!closed) error = e.getMessage() == null ? "Błąd połączenia ze streamem" : e.getMessage();
            } finally { client = null; }
        }
    }

    @Override public void close() {
        // The order matters: the flag stops the loop, closing the server unblocks accept, and
        // closing the client unblocks socket I/O. A second call returns at once.
        if (closed) return; closed = true; worker.interrupt();
        try { server.close(); } catch (IOException ignored) {}
        Socket s = client; if (s != null) try { s.close(); } catch (IOException ignored) {}
        StreamSource open = source;
        if (open != null) {
            // Closing the upstream may block, so it runs on its own thread and close() returns at once.
            Thread closer = new Thread(() -> { try { open.close(); } catch (Exception ignored) {} }, "Radio-relay-close");
            closer.setDaemon(true); closer.start();
        }
    }
}
