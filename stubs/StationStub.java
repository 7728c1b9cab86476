/*
 * Stand-in for the radio station's HTTP API, which is outside code. It plays a playlist
 * ("Artist - Title" lines; a line without " - " is a station id with no art) in a loop by the
 * clock, each track trackSeconds long from the epoch on, and serves:
 *   /api/NowPlaying  {"current_track": {"title": ..., "artwork_url_large": URL}}
 *   /api/History     {"tracks": [{"title": ..., "artwork_url": URL}, ...]}, most recent first
 *   /art/N.png, /art/N-large.png, /logo.png  solid squares, a colour for each track
 * Start: java stubs/StationStub.java PLAYLIST [PORT [TRACK_SECONDS]]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StationStub {
    private static final int HISTORY_SIZE = 10;
    private static final Pattern ART = Pattern.compile("/art/(\\d+)(-large)?\\.png");

    private final List<String> playlist = new ArrayList<>();
    private final long trackMillis;
    private HttpServer server;

    public StationStub(List<String> playlist, long trackSeconds) {
        for (String line : playlist) {
            if (!line.trim().isEmpty()) {
                this.playlist.add(line);
            }
        }
        this.trackMillis = trackSeconds * 1000;
    }

    public static void main(String[] args) throws IOException {
        StationStub station = new StationStub(Files.readAllLines(Paths.get(args[0])),
                args.length > 2 ? Long.parseLong(args[2]) : 180);
        int port = station.start(args.length > 1 ? Integer.parseInt(args[1]) : 18090);
        System.out.println("Station stand-in on port " + port + ", now playing: " + station.nowPlaying());
    }

    /** Starts serving on the port (0 for any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The playlist line of the track played so many tracks ago (0: the current one). */
    public String played(int tracksAgo) {
        return playlist.get(index(tracksAgo));
    }

    public String nowPlaying() {
        return played(0);
    }

    private int index(int tracksAgo) {
        return (int) Math.floorMod(System.currentTimeMillis() / trackMillis - tracksAgo, (long) playlist.size());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher art = ART.matcher(path);
        if (path.equals("/api/NowPlaying")) {
            send(exchange, "application/json", ("{\"current_track\": " + track(0, base, "artwork_url_large", "-large") + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/History")) {
            List<String> tracks = new ArrayList<>();
            for (int ago = 1; ago <= Math.min(HISTORY_SIZE, playlist.size() - 1); ago++) {
                tracks.add(track(ago, base, "artwork_url", ""));
            }
            send(exchange, "application/json", ("{\"tracks\": [" + String.join(", ", tracks) + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/logo.png")) {
            send(exchange, "image/png", image(0x1E5AC8, 96));
        } else if (art.matches() && Integer.parseInt(art.group(1)) < playlist.size()) {
            int i = Integer.parseInt(art.group(1));
            send(exchange, "image/png", image(colour(playlist.get(i)), art.group(2) == null ? 48 : 192));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private String track(int tracksAgo, String base, String artName, String artSuffix) {
        int i = index(tracksAgo);
        String title = playlist.get(i);
        String url = title.contains(" - ") ? base + "/art/" + i + artSuffix + ".png" : "";
        return "{\"title\": \"" + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"" + artName + "\": \"" + url + "\"}";
    }

    /** The colour of a track's art, taken from its playlist line. */
    public static int colour(String line) {
        return Arrays.hashCode(line.getBytes(StandardCharsets.UTF_8)) & 0xFFFFFF;
    }

    private static byte[] image(int rgb, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
