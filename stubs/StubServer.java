/*
 * Stand-in server for the feed, image, Icecast stream, Graph API, iTunes Search API and HLS hosts
 * the app talks to.
 * All of them resolve to 127.0.0.1 (icecast.example to 127.0.0.2) through stubs/hosts; requests
 * are routed by their Host header.
 *
 * Run from the repository root:  java stubs/StubServer.java
 * (as root for ports 80/443; -Dhttp.port, -Dhttps.port and -Dstubs.dir override the defaults).
 * Prints "<METHOD> <host><path-and-query>" for every request.
 *
 * Data files (those without a comment line of their own):
 *   stubs.p12                       key and certificate for all host names (password changeit); also the trust store
 *   stream.wav                      the audio every Icecast mount plays
 *   www/www.feeds.example/app/demostation/android.xml   splash station feed (3 stations)
 *   www/stream-host.example/app/station/android.xml     refresh station feed (2 stations)
 *   www/icecast.example/*.m3u       playlists: header and comment lines, then the stream URL
 *   www/img.example/...             station logos, thumbnails, images and the page picture and cover
 *   www/img.example/covers/N/600x600bb.jpg   cover of the Nth title in titles.txt (what /search finds)
 *   www/stream.example/DemoTV/livestream/playlist.m3u8  HLS media playlist
 *   www/stream.example/DemoTV/livestream/segment0.ts    its one segment: 1 s of solid blue H.264 video, made once with
 *       ffmpeg -f lavfi -i color=c=blue:s=160x90:r=10 -t 1 -c:v libx264 -profile:v baseline -pix_fmt yuv420p -f mpegts segment0.ts
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves canned responses for every host the app reaches, choosing a handler by the Host header.
 * Graph API and iTunes search requests get JSON built from facebook.properties and titles.txt,
 * other HTTP(S) paths map to files under www, and Icecast mounts get stream.wav over raw sockets
 * on 127.0.0.2.
 */
public class StubServer {

    static final Path BASE = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().normalize();
    static final Path WWW = BASE.resolve("www");
    static final int META_INT = 8192;
    static final Map<String, String> TYPES = Map.of(".xml", "application/xml", ".png", "image/png",
            ".m3u", "audio/x-mpegurl", ".m3u8", "application/vnd.apple.mpegurl", ".ts", "video/mp2t", ".jpg", "image/jpeg");

    static final AtomicInteger titleCounter = new AtomicInteger();
    static Properties page = new Properties();
    static List<String> mounts;
    static List<String> titles;
    static byte[] audio;

    public static void main(String[] args) throws Exception {
        try (InputStream in = Files.newInputStream(BASE.resolve("facebook.properties"))) {
            page.load(in);
        }
        mounts = lines("mounts.txt");
        titles = lines("titles.txt");
        audio = Files.readAllBytes(BASE.resolve("stream.wav"));

        InetSocketAddress local = new InetSocketAddress("127.0.0.1", Integer.getInteger("http.port", 80));
        HttpServer http = HttpServer.create(local, 0);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(BASE.resolve("stubs.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress("127.0.0.1", Integer.getInteger("https.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        icecast(http.getAddress().getPort());
        System.out.println("Stub server on 127.0.0.1:" + http.getAddress().getPort()
                + " (http) and :" + https.getAddress().getPort() + " (https), icecast.example on 127.0.0.2, data in " + BASE);
    }

    static List<String> lines(String name) throws IOException {
        return Files.readAllLines(BASE.resolve(name)).stream()
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
    }

    static void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
            System.out.flush();
            if (host.equals("graph.facebook.com")) {
                graph(ex, path, String.valueOf(ex.getRequestURI().getQuery()));
            } else if (host.equals("itunes.apple.com") && path.equals("/search")) {
                search(ex, String.valueOf(ex.getRequestURI().getRawQuery()));
            } else {
                serveFile(ex, host, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void graph(HttpExchange ex, String path, String query) throws IOException {
        String[] parts = path.split("/", 3);
        String id = page.getProperty("id");
        if (parts.length < 2 || !parts[1].equals(id)) {
            send(ex, 404, "application/json",
                    "{\"error\":{\"message\":\"Unknown object\",\"type\":\"GraphMethodException\",\"code\":100}}");
            return;
        }
        String rest = parts.length > 2 ? parts[2] : "";
        String body;
        if (rest.equals("picture")) {
            // Always answers with JSON, whereas the real Graph API picture edge redirects to the
            // image unless redirect=false is passed; no access token is checked anywhere in this
            // stub.
            body = "{\"data\":{\"url\":" + quote(page.getProperty("picture")) + "}}";
        } else if (query.contains("fields=cover")) {
            body = "{\"cover\":{\"source\":" + quote(page.getProperty("cover")) + "},\"id\":" + quote(id) + "}";
        } else {
            body = "{\"id\":" + quote(id) + ",\"name\":" + quote(page.getProperty("name"))
                    + ",\"username\":" + quote(page.getProperty("username")) + "}";
        }
        send(ex, 200, "application/json", body);
    }

    /** iTunes Search API: the titles in titles.txt that hold every word of the term, with their covers. */
    static void search(HttpExchange ex, String query) throws IOException {
        String term = "";
        for (String param : query.split("&")) {
            if (param.startsWith("term=")) {
                term = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8).toLowerCase().trim();
            }
        }
        List<String> results = new ArrayList<>();
        for (int i = 0; i < titles.size() && !term.isEmpty(); i++) {
            if (Arrays.stream(term.split("\\s+")).allMatch(titles.get(i).toLowerCase()::contains)) {
                results.add("{\"artworkUrl100\":" + quote("https://img.example/covers/" + (i + 1) + "/100x100bb.jpg") + "}");
            }
        }
        // Only term is read, and each result holds only artworkUrl100, whereas the real iTunes
        // Search API also applies parameters such as limit and media and returns many more fields
        // per result.
        send(ex, 200, "application/json", "{\"resultCount\":" + results.size() + ",\"results\":[" + String.join(",", results) + "]}");
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The Icecast host, on 127.0.0.2 and on raw sockets: clients look up "icy-metaint" in lower
     * case, as Icecast sends it, and the JDK's HttpServer capitalises every header name.
     */
    static void icecast(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.2"));
        Executors.newSingleThreadExecutor().execute(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> stream(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Sends a mount's audio once, with Icy metadata blocks when the client asks for them. */
    static void stream(Socket socket) {
        try (socket; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            boolean meta = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                meta |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            System.out.println("GET icecast.example" + path);
            System.out.flush();
            Path file = WWW.resolve("icecast.example").resolve(path.substring(1)).normalize();
            String mount = path.substring(1);
            if (path.endsWith(".m3u") && file.startsWith(WWW) && Files.isRegularFile(file)) {
                byte[] data = Files.readAllBytes(file);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(data);
                return;
            }
            if (!mounts.contains(mount)) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: " + mount + "\r\n"
                    + (meta ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // A live Icecast mount keeps sending until the client leaves; here the connection
            // closes once stream.wav is used up, so players see the stream end.
            for (int pos = 0; pos < audio.length; pos += META_INT) {
                int n = Math.min(META_INT, audio.length - pos);
                out.write(audio, pos, n);
                if (meta && n == META_INT) {
                    // Every block carries a title taken from one counter shared by all
                    // connections, whereas Icecast sends a single zero byte when the title has not
                    // changed.
                    out.write(metadata(titles.get(Math.floorMod(titleCounter.getAndIncrement(), titles.size()))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    static void serveFile(HttpExchange ex, String host, String path) throws IOException {
        Path file = WWW.resolve(host).resolve(path.substring(1)).normalize();
        if (!file.startsWith(WWW) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getFileName().toString();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "application/octet-stream"));
        byte[] data = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
    }
}
