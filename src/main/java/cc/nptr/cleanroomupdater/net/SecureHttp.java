/*
 * Opens HTTP downloads through HttpURLConnection with fixed timeouts and a fixed user agent.
 * Redirects are followed by hand so that every hop passes UrlPolicy. source validates the starting
 * URI once and returns an HttpSource whose open loops over redirect responses, replacing the
 * current URI with UrlPolicy.redirect's result until a 200 arrives. The returned Response
 * disconnects its connection on close. getSmall builds on source to read a whole body into a UTF-8
 * string under a byte cap.
 */
package cc.nptr.cleanroomupdater.net;

import cc.nptr.cleanroomupdater.security.UrlPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class SecureHttp {
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    /**
     * Limits the redirects followed in each open call; with 0, any redirect response fails.
     */
    private final int maxRedirects;

    public SecureHttp(String userAgent, int connectTimeoutMillis, int readTimeoutMillis, int maxRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.maxRedirects = maxRedirects;
    }

    public String userAgent() {
        return userAgent;
    }

    public HttpSource source(URI original) {
        // Validation happens when source is called, not on open, so a rejected URI fails here and
        // every open starts again from this same URI.
        URI validated = UrlPolicy.validate(original.toString());
        return new HttpSource() {
            @Override
            public Response open() throws IOException {
                URI current = validated;
                for (int redirects = 0; ; redirects++) {
                    HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
                    try {
                        // Automatic following is turned off so that each Location is checked by
                        // UrlPolicy before it is contacted.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(connectTimeoutMillis);
                        connection.setReadTimeout(readTimeoutMillis);
                        connection.setRequestProperty("User-Agent", userAgent);
                        // Requesting identity encoding keeps the body uncompressed, so the bytes
                        // read can be compared with Content-Length.
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        int status = connection.getResponseCode();
                        if (isRedirect(status)) {
                            String location = connection.getHeaderField("Location");
                            // With maxRedirects 2, the third redirect response arrives with
                            // redirects equal to 2 and fails; a redirect without a Location header
                            // fails at once.
                            if (location == null || redirects >= maxRedirects) {
                                throw new IOException("Too many or invalid redirects");
                            }
                            try {
                                current = UrlPolicy.redirect(current, location);
                            } catch (IllegalArgumentException exception) {
                                // A rejected target is rethrown as IOException, so callers of open
                                // only handle one checked failure type.
                                throw new IOException("Unsafe HTTPS redirect", exception);
                            }
                            // The old connection is released before the loop opens the next hop.
                            connection.disconnect();
                            continue;
                        }
                        if (status != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + status + " from " + current);
                        }
                        InputStream input = connection.getInputStream();
                        // This is -1 when the server sends no Content-Length; callers then skip
                        // their length checks.
                        long length = connection.getContentLengthLong();
                        // The connection must stay open while the caller reads, so it is
                        // disconnected only when this Response closes.
                        return new Response(input, length) {
                            @Override
                            public void close() throws IOException {
                                try {
                                    super.close();
                                } finally {
                                    connection.disconnect();
                                }
                            }
                        };
                    } catch (IOException | RuntimeException exception) {
                        // On any failure before a Response exists, nothing else would release the
                        // connection, so it is disconnected here.
                        connection.disconnect();
                        throw exception;
                    }
                }
            }
        };
    }

    private static boolean isRedirect(int status) {
        // 301, 302, 303, 307 and 308 all count as redirects; HttpURLConnection has no named
        // constants for 307 and 308.
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
    }

    public String getSmall(URI uri, int maximumBytes) throws IOException {
        try (HttpSource.Response response = source(uri).open();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // A declared length above the cap fails before anything is read; an unknown length of
            // -1 passes and is limited by the running total instead.
            if (response.contentLength() > maximumBytes) {
                throw new IOException("Response is too large");
            }
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = response.input().read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                total += read;
                // The cap is checked before the chunk is stored, so no more than maximumBytes are
                // ever buffered.
                if (total > maximumBytes) {
                    throw new IOException("Response is too large");
                }
                output.write(buffer, 0, read);
            }
            if (response.contentLength() >= 0L && total != response.contentLength()) {
                throw new IOException("Truncated response");
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
