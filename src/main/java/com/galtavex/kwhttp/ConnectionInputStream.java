package com.galtavex.kwhttp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * HttpUrlConnection输入流，关闭时断开连接
 *
 */
public final class ConnectionInputStream extends FilterInputStream {

    private final HttpURLConnection connection;

    ConnectionInputStream(HttpURLConnection connection) throws IOException {
        super(getInputOrErrorStream(connection));
        this.connection = connection;
    }

    /**
     * Get InputStream, or the error stream if that fails; without an error stream the connection
     * is disconnected and the failure rethrown
     */
    private static InputStream getInputOrErrorStream(HttpURLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            InputStream error = connection.getErrorStream();
            if (error == null) {
                connection.disconnect();
                throw e;
            }
            return error;
        }
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() throws IOException {
        // Closing also disconnects, so the stream must be closed once the body has been read.
        super.close();
        connection.disconnect();
    }
}
