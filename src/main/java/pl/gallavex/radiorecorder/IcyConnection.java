/*
 * A minimal HTTP/1.0 client over a plain socket for stream servers that answer with an
 * "ICY 200 OK" status line, which HttpURLConnection does not read as a response. It also accepts
 * ordinary "HTTP/1.x" status lines, so a redirect or an error code is reported the usual way.
 * Header names are matched case-insensitively; the body follows the blank line unchanged.
 */
package pl.gallavex.radiorecorder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class IcyConnection extends HttpURLConnection {
    private volatile Socket socket;
    private InputStream body;
    /** Index 0 is the status line with a null name, as HttpURLConnection reports it. */
    private final List<String[]> headers = new ArrayList<>();

    public IcyConnection(URL url) { super(url); }

    /** One line up to LF without CR, at most 8 KiB, so a server cannot flood the header block. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); int n;
        while ((n = in.read()) != -1 && n != '\n') { if (n != '\r') b.write(n); if (b.size() > 8192) throw new IOException("Za długi nagłówek"); }
        if (n == -1 && b.size() == 0) throw new IOException("Serwer zamknął połączenie");
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    @Override public void connect() throws IOException {
        if (connected) return;
        Socket s = new Socket(); socket = s;
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        s.connect(new InetSocketAddress(url.getHost(), port), getConnectTimeout());
        s.setSoTimeout(getReadTimeout());
        StringBuilder request = new StringBuilder("GET ").append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.0\r\nHost: ")
                .append(url.getHost()).append(url.getPort() < 0 ? "" : ":" + url.getPort()).append("\r\n");
        for (Map.Entry<String, List<String>> p : getRequestProperties().entrySet())
            for (String value : p.getValue()) request.append(p.getKey()).append(": ").append(value).append("\r\n");
        OutputStream out = s.getOutputStream();
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1)); out.flush();
        InputStream in = new BufferedInputStream(s.getInputStream());
        String status = line(in);
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !(parts[0].equals("ICY") || parts[0].startsWith("HTTP/"))) throw new IOException("Nieznana odpowiedź serwera: " + status);
        try { responseCode = Integer.parseInt(parts[1]); } catch (NumberFormatException e) { throw new IOException("Nieznana odpowiedź serwera: " + status); }
        responseMessage = parts.length > 2 ? parts[2] : "";
        headers.add(new String[]{null, status});
        for (String header; !(header = line(in)).isEmpty(); ) {
            if (headers.size() > 100) throw new IOException("Za dużo nagłówków");
            int colon = header.indexOf(':');
            if (colon > 0) headers.add(new String[]{header.substring(0, colon).trim(), header.substring(colon + 1).trim()});
        }
        body = in; connected = true;
    }

    @Override public int getResponseCode() throws IOException { connect(); return responseCode; }
    @Override public InputStream getInputStream() throws IOException { connect(); return body; }

    @Override public String getHeaderField(String name) {
        try { connect(); } catch (IOException e) { return null; }
        String found = null;
        for (String[] h : headers) if (h[0] != null && h[0].toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) found = h[1];
        return found;
    }

    @Override public String getHeaderField(int n) {
        try { connect(); } catch (IOException e) { return null; }
        return n >= 0 && n < headers.size() ? headers.get(n)[1] : null;
    }

    @Override public String getHeaderFieldKey(int n) { return n > 0 && n < headers.size() ? headers.get(n)[0] : null; }

    /** Closing the socket also unblocks a read waiting on another thread. */
    @Override public void disconnect() { Socket s = socket; if (s != null) try { s.close(); } catch (IOException ignored) {} }
    @Override public boolean usingProxy() { return false; }
}
