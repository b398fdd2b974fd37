/*
 * Abstracts an openable HTTP body. open returns a Response that pairs the input stream with its
 * declared content length, which callers treat as unknown when it is negative. Closing the
 * Response closes the stream.
 */
package cc.nptr.cleanroomupdater.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface HttpSource {
    Response open() throws IOException;

    class Response implements Closeable {
        private final InputStream input;
        private final long contentLength;

        public Response(InputStream input, long contentLength) {
            this.input = input;
            this.contentLength = contentLength;
        }

        public InputStream input() {
            return input;
        }

        public long contentLength() {
            return contentLength;
        }

        /**
         * SecureHttp extends this close so that it also disconnects the underlying connection.
         */
        @Override
        public void close() throws IOException {
            input.close();
        }
    }
}
