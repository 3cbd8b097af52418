// Stand-in for the app's backends (config, feeds, images, audio, live stream, calendar, URL shortener), not the real services.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves 127.0.0.1 port 80 (http) and 443 (https, key pair from dataDir/../server.p12, password
 * "fslisten"), by Host header and path:
 * <ul>
 * <li>www.google.com, any /calendar/feeds/... path: the show on now or next, from dataDir/schedule.txt,
 * as the calendar's JSON feed (feed.entry[0].title.$t and content.$t);</li>
 * <li>api.bit.ly /v3/shorten?uri=... (or longUrl=...): a short link http://bit.ly/CODE, the same for
 * the same long URL; bit.ly/CODE redirects back to it;</li>
 * <li>prn_fenlelix_ic_app_pri.akacast.akamaistream.net, any path: an endless icy stream of AAC frames;</li>
 * <li>any other host: the file dataDir + path (a path ending in / gives its index.json); when there is
 * no such file, *.png / *.jpg give a solid 16x16 PNG and *.mp3 a short silent MP3.</li>
 * </ul>
 * schedule.txt has one show a line, "Days HH:mm-HH:mm Zone|Title", e.g. "Mon-Fri 06:00-09:00 ET|Morning
 * Show": Days is a range of English day abbreviations (one day is written "Sat-Sat", as the app's
 * pattern wants a range), Zone is ET, CT, MT, PT or a zone id; other lines are skipped. The content
 * then reads "When: Mon Dec 14, 2026 6am to 9am EST<br>Mon-Fri 6am-9am ET".
 */
public final class StubServer {

    private static final String STREAM_HOST = "prn_fenlelix_ic_app_pri.akacast.akamaistream.net";
    /**
     * Groups: first day, last day, start, end, zone, title; the days are always a range.
     */
    private static final Pattern SLOT = Pattern.compile("(\\w{3})-(\\w{3}) (\\d\\d:\\d\\d)-(\\d\\d:\\d\\d) (\\S+)\\|(.+)");
    /**
     * Passed to ZoneId.of as aliases, so any other zone text must be a valid zone id, or the
     * calendar request fails.
     */
    private static final Map<String, String> ZONES = Map.of("ET", "America/New_York", "CT", "America/Chicago",
            "MT", "America/Denver", "PT", "America/Los_Angeles");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE", Locale.US);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM d, yyyy", Locale.US);
    private static final DateTimeFormatter ZONE = DateTimeFormatter.ofPattern("zzz", Locale.US);
    /**
     * 120 frames of 417 bytes (50,040 bytes); at 1152 samples per frame and 44.1 kHz, about 3.1 s
     * of silence.
     */
    private static final byte[] MP3 = frames(120, 417, 0xFF, 0xFB, 0x90, 0x44);       // MPEG-1 layer III, 128 kb/s, 44.1 kHz
    /**
     * 16 × 256 = 4096 bytes, the 4 KB that stream() writes every 100 ms, about 40 KB a second.
     */
    private static final byte[] AAC = frames(16, 256, 0xFF, 0xF1, 0x50, 0x80, 0x20, 0x1F, 0xFC); // ADTS AAC-LC, 256 bytes

    /**
     * Both maps are used only from the synchronized shorten and longUrl.
     */
    private static final Map<String, String> codeByUrl = new HashMap<>();
    private static final Map<String, String> urlByCode = new HashMap<>();
    private static File data;

    private StubServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        // With the default, the key store is read from stubs/server.p12, the data folder's parent.
        start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("Stand-in servers on 127.0.0.1:80 and :443, serving " + data);
        // All server threads are daemons, so main must stay alive for the servers to keep running.
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts both servers once per JVM; later calls do nothing. Their threads are daemons. */
    public static synchronized void start(File dataDir) {
        // data is set only after both servers have started, so it doubles as the started flag; a
        // failed start leaves it null.
        if (data != null) {
            return;
        }
        try {
            File dir = dataDir.getAbsoluteFile();
            // Ports 80 and 443 are below 1024, which most Unix systems open only to privileged
            // processes.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl(new File(dir.getParentFile(), "server.p12"))));
            // Cached pool: one thread per open request, and each live stream keeps its thread
            // until the client leaves.
            ExecutorService pool = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", StubServer::handle);
                server.setExecutor(pool);
            }
            // The servers' dispatcher threads take the daemon flag of the thread that starts them.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            // start() returns only after both start() calls have run.
            starter.join();
            data = dir;
        } catch (IOException e) {
            // Mostly from create, such as a port already in use; key store failures land in the
            // next clause.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    private static SSLContext ssl(File keyStoreFile) throws Exception {
        char[] password = "fslisten".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Default trust managers and randomness; clients are not asked for certificates.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            // A missing Host header becomes "null" and falls through to the file branch; the port
            // is stripped before matching.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            // Raw query, so param decodes each value exactly once.
            String query = exchange.getRequestURI().getRawQuery();
            if (host.equals("www.google.com") && path.startsWith("/calendar/feeds/")) {
                send(exchange, 200, "application/json", calendar(ZonedDateTime.now()).getBytes(UTF_8));
            } else if (host.equals("api.bit.ly") && path.equals("/v3/shorten")) {
                String url = param(query, "uri");
                send(exchange, 200, "application/json", shorten(url != null ? url : param(query, "longUrl")).getBytes(UTF_8));
            } else if (host.equals("bit.ly") && longUrl(path.substring(1)) != null) {
                exchange.getResponseHeaders().set("Location", longUrl(path.substring(1)));
                send(exchange, 301, "text/plain", new byte[0]);
            } else if (host.equals(STREAM_HOST)) {
                stream(exchange);
            } else {
                file(exchange, path);
            }
        } catch (Exception e) {
            System.err.println("stand-in server: " + exchange.getRequestURI() + ": " + e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 means no body; HEAD replies and empty bodies both send none.
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String param(String query, String name) {
        // A null query becomes "null", which matches no name, so the result is null.
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
            }
        }
        return null;
    }

    /** The show on at now, else the next to start, as Google's basic calendar feed with max-results=1. */
    private static String calendar(ZonedDateTime now) throws IOException {
        ZonedDateTime best = null;
        String entry = "";
        for (String line : Files.readAllLines(new File(data, "schedule.txt").toPath(), UTF_8)) {
            Matcher slot = SLOT.matcher(line.trim());
            if (!slot.matches()) {
                continue;
            }
            int first = DayOfWeek.from(DAY.parse(slot.group(1))).getValue();
            // Days counted forward from the first day: Mon-Fri gives 4, Fri-Mon 3 (it wraps over
            // the weekend), Sat-Sat 0.
            int span = (DayOfWeek.from(DAY.parse(slot.group(2))).getValue() - first + 7) % 7;
            LocalTime start = LocalTime.parse(slot.group(3));
            LocalTime end = LocalTime.parse(slot.group(4));
            ZoneId zone = ZoneId.of(slot.group(5), ZONES);
            LocalDate today = now.withZoneSameInstant(zone).toLocalDate();
            // From yesterday, so that a show which began before midnight and is still on is found;
            // nine days in all.
            for (LocalDate day = today.minusDays(1); day.isBefore(today.plusDays(8)); day = day.plusDays(1)) {
                ZonedDateTime from = ZonedDateTime.of(day, start, zone);
                // An end not after the start ends the next day; equal times make a 24-hour show.
                ZonedDateTime to = ZonedDateTime.of(end.isAfter(start) ? day : day.plusDays(1), end, zone);
                boolean onDay = (day.getDayOfWeek().getValue() - first + 7) % 7 <= span;
                // Only the start day is checked against the range. A show still on has the
                // earliest start of all, so it beats any later one. Example: Monday 10:00 ET with
                // "Mon-Fri 06:00-09:00 ET" gives Tuesday 6am.
                if (onDay && to.isAfter(now) && (best == null || from.isBefore(best))) {
                    best = from;
                    String content = "When: " + DATE.format(from) + " " + clock(start) + " to " + clock(end) + " " + ZONE.format(from)
                            + "<br>" + slot.group(1) + "-" + slot.group(2) + " " + clock(start) + "-" + clock(end) + " " + slot.group(5);
                    entry = "{\"title\":{\"type\":\"text\",\"$t\":" + json(slot.group(6)) + "},\"content\":{\"type\":\"html\",\"$t\":" + json(content) + "}}";
                }
            }
        }
        // When no line qualifies, the entry array is empty.
        return "{\"feed\":{\"entry\":[" + entry + "]}}";
    }

    /** 6am, 6:30am, 12pm. */
    private static String clock(LocalTime time) {
        // Left to right, the hour arithmetic ends as an int before the string is joined: hour 0
        // gives 12am, 12 gives 12pm, 13 gives 1pm.
        return (time.getHour() + 11) % 12 + 1 + (time.getMinute() > 0 ? String.format(":%02d", time.getMinute()) : "")
                + (time.getHour() < 12 ? "am" : "pm");
    }

    /** Gives each distinct long URL its own code, kept for the life of the JVM. */
    private static synchronized String shorten(String url) {
        if (url == null || url.isEmpty()) {
            // bit.ly-style error body, still sent with HTTP 200.
            return "{\"status_code\":500,\"status_txt\":\"MISSING_ARG_URI\",\"data\":[]}";
        }
        boolean isNew = !codeByUrl.containsKey(url);
        // Codes count up in base 36: the first URL gets fs1, the 36th fs10.
        String code = codeByUrl.computeIfAbsent(url, key -> "fs" + Integer.toString(urlByCode.size() + 1, 36));
        urlByCode.put(code, url);
        return "{\"status_code\":200,\"status_txt\":\"OK\",\"data\":{\"url\":" + json("http://bit.ly/" + code) + ",\"hash\":" + json(code)
                + ",\"long_url\":" + json(url) + ",\"new_hash\":" + (isNew ? 1 : 0) + "}}";
    }

    private static synchronized String longUrl(String code) {
        return urlByCode.get(code);
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            // Only quotes, backslashes and control characters are escaped; the rest goes out as
            // UTF-8.
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    /** An icy (SHOUTcast-style) stream without metadata: 4 KB of frames every 100 ms until the client goes. */
    private static void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/aacp");
        exchange.getResponseHeaders().set("icy-name", "Stand-in live radio");
        exchange.getResponseHeaders().set("icy-br", "64");
        // Length 0 sends a chunked body of no set length, so the stream never ends on its own.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            // Ends when a write fails because the client has closed the connection.
            while (true) {
                out.write(AAC);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the stream
        }
    }

    private static void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(data, path.endsWith("/") ? path + "index.json" : path);
        String name = file.getName();
        // A path holding ".." never reads a file, though an image or MP3 name still gets the
        // generated reply.
        if (!path.contains("..") && file.isFile()) {
            String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "text/plain";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else if (name.matches(".*\\.(png|jpe?g)")) {
            // OR-ing 0x404040 keeps each channel at 0x40 or more; the same name always gives the
            // same colour.
            send(exchange, 200, "image/png", png(name.hashCode() | 0x404040));
        } else if (name.endsWith(".mp3")) {
            send(exchange, 200, "audio/mpeg", MP3);
        } else {
            send(exchange, 404, "text/plain", ("no " + path + "\n").getBytes(UTF_8));
        }
    }

    /** count frames of the given size, each the header bytes followed by zeros. */
    private static byte[] frames(int count, int size, int... header) {
        byte[] bytes = new byte[count * size];
        for (int frame = 0; frame < count; frame++) {
            for (int i = 0; i < header.length; i++) {
                bytes[frame * size + i] = (byte) header[i];
            }
        }
        return bytes;
    }

    /** A 16x16 PNG of the colour 0xRRGGBB. */
    private static byte[] png(int rgb) throws IOException {
        // Each row is filter byte 0 (none) followed by 16 RGB triples.
        byte[] row = new byte[1 + 16 * 3];
        for (int x = 0; x < 16; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 16; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Width 16, height 16, 8 bits per channel, colour type 2 (RGB), no interlace.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        // The CRC covers the type and data but not the length.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        // The cast keeps the low 32 bits of the unsigned CRC value.
        out.writeInt((int) crc.getValue());
    }
}
