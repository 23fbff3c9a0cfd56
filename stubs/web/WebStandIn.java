/*
 * Stand-in for the app's two web servers: the sequence store (http://sequences.example/seq.php)
 * and the update descriptor server (http://wap.acmesoft.example/VMetronome.jad). One local HTTP
 * server that the app reaches through Java's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N), so the app's URLs stay as written; requests
 * are routed by path. Sequences are kept in memory.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves and loads sequences in a map that is guarded by this object's lock, and serves the
 * descriptor file from disk on each request. A save without an id takes the next number from a
 * counter, a save with an id replaces that entry, and a load of an unknown id answers with text
 * that starts with '!'.
 */
public class WebStandIn {

    private final HttpServer server;
    private final Map<Integer, String> sequences = new HashMap<Integer, String>();
    private int lastId;
    private volatile String descriptorPath;

    private WebStandIn(int port, String descriptorPath) throws IOException {
        this.descriptorPath = descriptorPath;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/seq.php", this::sequenceStore);
        server.createContext("/VMetronome.jad", this::descriptor);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static WebStandIn start(int port, String descriptorPath) throws IOException {
        WebStandIn web = new WebStandIn(port, descriptorPath == null ? "VMetronome.jad" : descriptorPath);
        web.server.start();
        return web;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points /VMetronome.jad at another descriptor file. */
    public void setDescriptor(String path) {
        descriptorPath = path;
    }

    /** The stored hex text of sequence id, or null. */
    public synchronized String sequence(int id) {
        return sequences.get(id);
    }

    private void sequenceStore(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), "ISO-8859-1"));
        String answer;
        synchronized (this) {
            String data = form.get("seqdata");
            Integer id = parseId(form.get("id"));
            if (form.containsKey("load")) {
                String stored = id == null ? null : sequences.get(id);
                answer = stored != null ? stored : "!not found";
            } else if (data == null) {
                answer = "!no seqdata";
            } else if (id != null) {
                sequences.put(id, data);
                answer = String.valueOf(id);
            } else {
                id = ++lastId;
                sequences.put(id, data);
                answer = String.valueOf(id);
            }
        }
        reply(ex, "text/plain", answer.getBytes("ISO-8859-1"));
    }

    private void descriptor(HttpExchange ex) throws IOException {
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(descriptorPath));
        } catch (IOException e) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // The app reads the version up to a '\r': serve CRLF line ends.
        String text = new String(file, "ISO-8859-1").replace("\r\n", "\n").replace("\n", "\r\n");
        reply(ex, "text/vnd.sun.j2me.app-descriptor", text.getBytes("ISO-8859-1"));
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Integer parseId(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Args: [port] [descriptor]; default port 8089, descriptor VMetronome.jad. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        WebStandIn web = start(port, args.length > 1 ? args[1] : "VMetronome.jad");
        System.out.println(web.port());
    }
}
