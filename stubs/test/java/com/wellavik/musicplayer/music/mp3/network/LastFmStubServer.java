// Stand-in for the Last.fm web API (ws.audioscrobbler.com/2.0/): artist.getinfo and album.getinfo answered from a folder of images.
package com.wellavik.musicplayer.music.mp3.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves http://127.0.0.1:PORT/2.0/ on the loopback address. An image file named after an artist
 * ("Name.jpg") or an album ("Album.png" or "Artist - Album.png") makes that artist or album known,
 * with every Last.fm image size pointing at /images/FILE; anything else is answered with Last.fm's
 * "not found" error. Run: java LastFmStubServer FOLDER [PORT].
 */
public class LastFmStubServer {
    private final HttpServer server;
    private final File folder;

    public LastFmStubServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2.0/", this::answerApi);
        server.createContext("/images/", this::answerImage);
        server.start();
    }

    /** The address to store as the app's Last.fm server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/2.0/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // Every answer is JSON whatever the format parameter says, while Last.fm answers in XML
        // unless format=json is given, and api_key is never checked, though Last.fm requires one.
        String method = String.valueOf(query.get("method")).toLowerCase();
        String artist = query.get("artist"), album = query.get("album");
        String json;
        if (method.equals("artist.getinfo") && artist != null) {
            File image = find(artist);
            // Only the name and images come back, where Last.fm's artist.getinfo also carries
            // details such as the biography and listener counts.
            json = image == null ? notFound("artist")
                    : "{\"artist\":{\"name\":" + quote(artist) + ",\"image\":" + images(image) + "}}";
        } else if (method.equals("album.getinfo") && album != null) {
            File image = artist == null ? null : find(artist + " - " + album);
            // An album is found by its title alone when no artist is given or no "Artist - Album"
            // file exists, while Last.fm's album.getinfo asks for the artist unless an MBID is
            // given.
            if (image == null) image = find(album);
            json = image == null ? notFound("album") : "{\"album\":{\"name\":" + quote(album) + ",\"artist\":"
                    + quote(String.valueOf(artist)) + ",\"image\":" + images(image) + "}}";
        } else {
            json = "{\"error\":3,\"message\":\"Invalid Method - No method with that name in this package\"}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void answerImage(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/images/".length()), "UTF-8");
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
        }
    }

    private File find(String name) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String base = file.getName().replaceFirst("\\.[^.]*$", "");
            if (file.isFile() && base.equalsIgnoreCase(name.trim())) return file;
        }
        return null;
    }

    private String images(File image) throws IOException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/"
                + URLEncoder.encode(image.getName(), "UTF-8").replace("+", "%20");
        StringBuilder sb = new StringBuilder("[");
        for (String size : new String[]{"small", "medium", "large", "extralarge", "mega"}) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"#text\":").append(quote(url)).append(",\"size\":\"").append(size).append("\"}");
        }
        return sb.append("]").toString();
    }

    private static String notFound(String what) {
        return "{\"error\":6,\"message\":\"The " + what + " you supplied could not be found\"}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LastFmStubServer server = new LastFmStubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
    }
}
