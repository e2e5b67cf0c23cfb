/*
 * Wraps the stream that MultipartEntity writes into, so each block of the request body is counted
 * as it goes out and the running total is passed to a ProgressListener. The listener runs on
 * whatever thread writes the body; for UploadService that is the batch upload thread. The totals
 * it sees include part headers and boundaries.
 */
package cn.teldanor.socialsec.client.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that tells a listener how many bytes of the body have been written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {

    /**
     * Passed on to each counting stream; it must not be null, since every write calls it.
     */
    private final ProgressListener listener;

    public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is made per call, so each write of the body starts again from zero.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        void transferred(long num);
    }

    /**
     * Passes every write through and reports the running total after it.
     */
    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Write the whole block at once; FilterOutputStream would write it byte by byte.
            out.write(b, off, len);
            // The total grows by len; for example, three 4096-byte blocks report 4096, 8192 and
            // 12288.
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }
}
