/*
 * Stream helpers: one reads a whole stream into a string, and the other closes any Closeable
 * without throwing.
 */
package com.galtavex.sdk.tools;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamCloser {

    /**
     * Reads the stream to the end as UTF-8 and closes it.
     */
    public static String readAsString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks; a read of -1 marks the end, and only the len bytes read each
            // time are copied.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs even when a read throws, so the stream is closed on every path.
            close(in);
        }
    }

    public static void close(Closeable closeable) {
        // Null is accepted and ignored; a failing close only prints its trace and is not rethrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
