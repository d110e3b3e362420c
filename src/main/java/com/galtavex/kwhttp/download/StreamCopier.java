/*
 * Copies bytes from an input stream to an output stream and reports each written chunk to a
 * listener. A negative length copies until end of stream. A positive length copies exactly that
 * many bytes and throws if the stream ends first. Zero copies nothing.
 */
package com.galtavex.kwhttp.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {

    public interface ProgressListener {
        void onProgress(long len);
    }

    public static void copy(InputStream is, long totalLength, OutputStream os, int bufferSize, ProgressListener progressListener) throws IOException {
        if (totalLength == 0) {
            return;
        }
        // Small known lengths get an exact buffer, e.g. 100 gives a 100-byte buffer instead of
        // bufferSize. The cutoff is fixed at 4096, whatever bufferSize is.
        byte[] buffer = new byte[totalLength > 0 && totalLength < 1024 * 4 ? (int) totalLength : bufferSize];

        if (totalLength < 0) {
            while (true) {
                int len = is.read(buffer, 0, buffer.length);
                if (len < 0) {
                    break;
                }
                if (len > 0) {
                    os.write(buffer, 0, len);
                    progressListener.onProgress(len);
                }
            }

            return;
        }

        while (totalLength > 0) {
            int len = is.read(buffer, 0, Math.min((int) totalLength, buffer.length));
            if (len < 0) {
                throw new IOException("unexpected end of stream");
            }
            if (len > 0) {
                os.write(buffer, 0, len);
                progressListener.onProgress(len);
                totalLength -= len;
            }
        }
    }
}
