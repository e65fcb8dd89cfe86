/*
 * Stand-in for an OpenGTS server (OpenGTS itself can't be had here): it takes the GET of the
 * gprmc Data servlet that the app sends, checks it, records and prints each accepted position.
 *
 * Run alone:  java stubs/opengts/OpenGtsServer.java PORT [PATH] [https]
 * (PATH defaults to /gprmc/Data; "https" serves TLS with a self-signed CN=localhost key made by
 * the JDK's keytool.) Tests start it with OpenGtsServer.start(...).
 */
package opengts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OpenGtsServer {

    /** One accepted position. */
    public static class Position {
        public final String id;
        public final String account;
        public final double latitude;
        public final double longitude;
        public final String sentence;

        Position(String id, String account, double latitude, double longitude, String sentence) {
            this.id = id;
            this.account = account;
            this.latitude = latitude;
            this.longitude = longitude;
            this.sentence = sentence;
        }

        @Override
        public String toString() {
            return "id=" + id + " acct=" + account + " lat=" + latitude + " lon=" + longitude + " " + sentence;
        }
    }

    private final HttpServer server;
    private final String path;
    public final List<Position> positions = new CopyOnWriteArrayList<>();

    private OpenGtsServer(HttpServer server, String path) {
        this.server = server;
        this.path = path;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static OpenGtsServer start(int port, String path, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (!https) {
            return new OpenGtsServer(HttpServer.create(address, 0), path);
        }
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        return new OpenGtsServer(server, path);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("opengts", ".p12");
        store.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "opengts", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "opengts", "-keypass", "opengts").inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "opengts".toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "opengts".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        if (!exchange.getRequestURI().getPath().equals(path)) {
            status = 404;
            body = "unknown path";
        } else {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String id = query.get("id");
            double[] position = parseGprmc(query.get("gprmc"));
            if (id == null || id.isEmpty() || position == null) {
                status = 400;
                body = "bad request";
            } else {
                Position accepted = new Position(id, query.get("acct"), position[0], position[1], query.get("gprmc"));
                positions.add(accepted);
                System.out.println("OpenGTS position " + accepted);
                status = 200;
                body = "OK";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /**
     * Checks a $GPRMC sentence (fields, status A, checksum) and gives its latitude and longitude
     * in decimal degrees, or null when it is not valid.
     */
    static double[] parseGprmc(String sentence) {
        if (sentence == null || !sentence.startsWith("$GPRMC,")) {
            return null;
        }
        int star = sentence.lastIndexOf('*');
        if (star < 0) {
            return null;
        }
        int checksum = 0;
        for (int i = 1; i < star; i++) {
            checksum ^= sentence.charAt(i);
        }
        if (!String.format("%02X", checksum).equals(sentence.substring(star + 1))) {
            return null;
        }
        String[] fields = sentence.substring(0, star).split(",", -1);
        if (fields.length != 12 || !fields[2].equals("A")) {
            return null;
        }
        try {
            double latitude = degrees(fields[3]) * (fields[4].equals("S") ? -1 : 1);
            double longitude = degrees(fields[5]) * (fields[6].equals("W") ? -1 : 1);
            if (!fields[4].matches("[NS]") || !fields[6].matches("[EW]") || !fields[9].matches("\\d{6}")) {
                return null;
            }
            return new double[] { latitude, longitude };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** NMEA degrees and minutes (ddmm.mmmmm) to decimal degrees. */
    private static double degrees(String value) {
        int dot = value.indexOf('.');
        double minutes = Double.parseDouble(value.substring(dot - 2));
        int degrees = dot > 2 ? Integer.parseInt(value.substring(0, dot - 2)) : 0;
        return degrees + minutes / 60;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String path = args.length > 1 ? args[1] : "/gprmc/Data";
        boolean https = args.length > 2 && args[2].equals("https");
        OpenGtsServer server = start(port, path, https);
        System.out.println("OpenGTS stand-in on " + (https ? "https" : "http") + "://127.0.0.1:" + server.port() + path);
    }
}
