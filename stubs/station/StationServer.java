// Stand-in for the internet radio stations that the screens play: a small HTTP server on this
// machine. Each station is a live stream of a tone (8-bit 8 kHz mono WAV, 64 kbit/s) that counts
// its listeners; "/<station>/7.html" is its SHOUTCAST v1 status page, "/<station>.pls" a playlist
// that lists its stream, and "/files/<name>.wav" serves a short tone file for download.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer
{
    /** The port that the station lists of the screens name. */
    public static final int PORT = 8019;
    /** The stations, as name=title, that the screens' station lists name. */
    public static final String[] STATIONS = {"news=City News", "jazz=Late Jazz", "rock=Rock Hour",
        "classic=Morning Classics", "talk=Talk Back", "folk=Folk Roads", "blues=Blue Notes",
        "pop=Pop Chart", "soul=Soul Kitchen", "sports=Sports Live", "country=Country Miles"};
    public static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;

    private static final class Station
    {
        final String title;
        final int frequency;
        final List<InetAddress> listeners = new ArrayList<>();
        int peakListeners;

        Station(String title, int frequency)
        {
            this.title = title;
            this.frequency = frequency;
        }
    }

    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StationServer(int port, String... stationTitles) throws IOException
    {
        for (String station : stationTitles) {
            String[] nameAndTitle = station.split("=", 2);
            stations.put(nameAndTitle[0], new Station(nameAndTitle[1], 220 + 110 * stations.size()));
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public StationServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        String[] stationTitles = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : STATIONS;
        new StationServer(port, stationTitles).start();
        System.out.println("Stations on port " + port + ": " + String.join(", ", stationTitles));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/") && path.endsWith(".wav")) {
                byte[] file = tone(path.hashCode() & 0x1ff, SAMPLE_RATE, SAMPLE_RATE);
                send(exchange, 200, "audio/x-wav", file);
            } else if (path.endsWith("/7.html") && stations.containsKey(path.substring(1, path.length() - 7))) {
                send(exchange, 200, "text/html", statusPage(stations.get(path.substring(1, path.length() - 7))));
            } else if (path.endsWith(".pls") && stations.containsKey(path.substring(1, path.length() - 4))) {
                String name = path.substring(1, path.length() - 4);
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/" + name + "\nTitle1=" + stations.get(name).title + "\nLength1=-1\nVersion=2\n";
                send(exchange, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
            } else if (stations.containsKey(path.substring(1))) {
                stream(exchange, stations.get(path.substring(1)));
            } else {
                send(exchange, 404, "text/plain", "no such station or file".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private static byte[] statusPage(Station station)
    {
        String counts;
        synchronized (station) {
            // STREAMSTATUS is always 1 and the station title fills the SONGTITLE field. A
            // SHOUTCAST server reports 0 when no source is connected and gives the current song's
            // title.
            counts = station.listeners.size() + ",1," + station.peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(station.listeners).size() + "," + (SAMPLE_RATE * 8 / 1000) + ",";
        }
        return ("<html><body>" + counts + station.title + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the station's tone at its bitrate until the listener goes away. */
    private static void stream(HttpExchange exchange, Station station) throws IOException
    {
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (station) {
            if (station.listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "station full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            station.listeners.add(listener);
            station.peakListeners = Math.max(station.peakListeners, station.listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", station.title);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A header with the largest sizes, then a tenth of a second of the tone at a time.
            out.write(tone(station.frequency, 0, SAMPLE_RATE), 0, 44);
            byte[] tenth = tone(station.frequency, SAMPLE_RATE / 10, SAMPLE_RATE);
            while (true) {
                out.write(tenth, 44, tenth.length - 44);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener hung up.
        } finally {
            synchronized (station) {
                station.listeners.remove(listener);
            }
        }
    }

    /** A WAV file of the tone; with no samples, its header gives the largest data size. */
    static byte[] tone(int frequency, int samples, int sampleRate)
    {
        byte[] wav = new byte[44 + samples];
        long dataSize = samples > 0 ? samples : 0xFFFFFFFFL - 36;
        byte[] header = ("RIFF____WAVEfmt " + "_".repeat(20) + "data____").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, wav, 0, 44);
        int[][] fields = {{4, (int) (dataSize + 36)}, {16, 16}, {20, 1 | (1 << 16)}, {24, sampleRate},
            {28, sampleRate}, {32, 1 | (8 << 16)}, {40, (int) dataSize}};
        for (int[] field : fields) {
            for (int i = 0; i < 4; i++) {
                wav[field[0] + i] = (byte) (field[1] >>> (8 * i));
            }
        }
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        }
        return wav;
    }
}
