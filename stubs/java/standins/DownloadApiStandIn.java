/*
 * Serves one release over HTTPS: main checks the arguments and passes them to start, which builds
 * a single handler for every path that answers GET /api/download with the release as JSON, a
 * listed file with its bytes, and anything else with a bodiless 404. The JSON links are built from
 * the Host header the client sent, so they point back to the name it used.
 */
package standins;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Cleanroom download API, which cannot be reached from here. An HTTPS server on
 * this machine's loopback address, port 443, offering the one release it is given: GET
 * /api/download describes it and GET /files/NAME sends its files. Its certificate comes from the
 * JVM's javax.net.ssl.keyStore (stubs/download-api.p12); clients reach it through
 * -Djdk.net.hosts.file=stubs/hosts and trust it through javax.net.ssl.trustStore.
 *
 * <p>Usage: DownloadApiStandIn VERSION INSTALLER_JAR MMC_ZIP [PUBLISHED_AT]
 */
public final class DownloadApiStandIn {
    private DownloadApiStandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 4) {
            System.err.println("Usage: DownloadApiStandIn VERSION INSTALLER_JAR MMC_ZIP [PUBLISHED_AT]");
            System.exit(2);
        }
        Instant publishedAt = args.length == 4 ? Instant.parse(args[3]) : Instant.now();
        start(args[0], Paths.get(args[1]), Paths.get(args[2]), publishedAt);
        System.out.println("Offering Cleanroom " + args[0] + " at https://download.cleanroommc.com/api/download");
    }

    /**
     * The digests are taken from the files now; the files are read again for each download.
     */
    public static HttpsServer start(String version, Path installer, Path mmc, Instant publishedAt)
            throws Exception {
        Map<String, Path> files = new HashMap<String, Path>();
        files.put("/files/" + installer.getFileName(), installer);
        files.put("/files/" + mmc.getFileName(), mmc);
        String installerDigest = sha256(installer);
        String zipDigest = sha256(mmc);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!"GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(404, -1);
                } else if ("/api/download".equals(path)) {
                    String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
                    JsonObject release = new JsonObject();
                    release.addProperty("version", version);
                    release.addProperty("maven_installer", base + installer.getFileName());
                    release.addProperty("maven_mmc", base + mmc.getFileName());
                    release.addProperty("installer_digest", installerDigest);
                    release.addProperty("zip_digest", zipDigest);
                    release.addProperty("published_at", publishedAt.toString());
                    send(exchange, release.toString().getBytes(StandardCharsets.UTF_8));
                } else if (files.containsKey(path)) {
                    send(exchange, Files.readAllBytes(files.get(path)));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String sha256(Path file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
        // The %064x format left-pads with zeros, so a digest whose first bytes are zero still
        // gives 64 hex digits.
        return String.format("%064x", new BigInteger(1, digest));
    }
}
