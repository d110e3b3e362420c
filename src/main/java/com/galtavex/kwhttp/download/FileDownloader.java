/*
 * Connection hooks that download a DownloadRequest into a file and can resume a partial download.
 * beforeConnect runs on the unconnected connection: it resolves the target and temp files, may
 * turn a partial target into the temp file, and sets a Range header from the temp file's length.
 * afterConnect accepts only 200 or 206 and picks a decompressing stream when needed. It then
 * copies the body into the temp file while reporting progress, renames the temp file to the target
 * and delivers the result. Both hooks share the file fields and counters, so an instance holds the
 * state of one download.
 */
package com.galtavex.kwhttp.download;

import com.galtavex.kwhttp.ConnectionListener;
import com.galtavex.kwhttp.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class FileDownloader implements ConnectionListener {
    /**
     * Set by beforeConnect and read by afterConnect, which writes tempFile and renames it to file
     * after a full copy.
     */
    private File file, tempFile;
    // Number of bytes downloaded
    private long downloadedBytes;
    /**
     * -1 means the total is unknown; it stays -1 when a 206 response has no parsable
     * Content-Range.
     */
    private long totalLength = -1;
    /**
     * Decoding stream chosen in afterConnect; while it is null, the raw connection stream is
     * copied directly.
     */
    private InputStream is = null;
    private FileOutputStream fos = null;

    /**
     * Reads a Content-Range value: takes the total after '/', so "bytes 0-99/1000" gives 1000.
     * Returns -1 when the value is null, lacks the "bytes " prefix, has nothing after '/', or is
     * not a number.
     */
    private static long parseTotalLength(String range) {
        if (range == null) {
            return -1;
        }
        range = range.trim();
        // Lowercasing lets a prefix such as "Bytes " pass the check below.
        range = range.toLowerCase(Locale.ENGLISH);
        if (!range.startsWith("bytes ")) {
            return -1;
        }

        int slash = range.indexOf("/");
        if (slash < 0) {
            return -1;
        }

        if (slash == range.length() - 1) {
            return -1;
        }

        range = range.substring(slash + 1);

        range = range.trim();
        if (range.length() == 0) {
            return -1;
        }

        try {
            return Long.parseLong(range);
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public void beforeConnect(final Request request, HttpURLConnection conn) throws IOException {
        if (!(request instanceof DownloadRequest)) {
            return;
        }

        DownloadRequest downloadRequest = (DownloadRequest) request;

        this.file = new File(downloadRequest.getFilePath());
        this.tempFile = new File(downloadRequest.getFilePath() + downloadRequest.getTempSuffix());

        // An existing target is deleted when overwriting is asked for, and is refused if it is not
        // a regular file. Otherwise it is kept as a partial download.
        if (file.exists()) {
            if (downloadRequest.shouldOverwrite()) {
                file.delete();
            } else if (!file.isFile()) {
                throw new IOException("文件无法创建");
            } else {
                // The length comes from a HEAD request, since conn must not connect before Range
                // is set below. It is -1 when unknown, and the size check is then skipped.
                HttpURLConnection head = (HttpURLConnection) conn.getURL().openConnection();
                head.setRequestMethod("HEAD");
                long fileLength = head.getContentLength();
                head.disconnect();

                // Example: a 1000-byte file against a reported length of 1000 counts as complete
                // and throws. At 600 bytes, it is renamed to the temp file and resumed.
                if (fileLength != -1 && file.length() >= fileLength) {
                    throw new IOException("file已经存在");
                }

                file.renameTo(tempFile);
            }
        }

        // A leftover temp file sets downloadedBytes, so progress continues from it. Example: 600
        // bytes gives "Range: bytes=600-".
        if (tempFile.exists()) {
            if (!tempFile.isFile()) {
                throw new IOException("缓存文件无法创建");
            } else if (downloadRequest.shouldOverwrite()) {
                tempFile.delete();
            } else {
                downloadedBytes = tempFile.length();
                conn.setRequestProperty("Range", "bytes="
                        + downloadedBytes + "-");
            }
        }
    }

    @Override
    public void afterConnect(final Request request, HttpURLConnection connection) throws IOException {
        if (!(request instanceof DownloadRequest)) {
            return;
        }

        final DownloadRequest downloadRequest = (DownloadRequest) request;
        // getInputStream connects and reads the response head, so the status and headers below are
        // known. For a 4xx or 5xx status, it throws before the status check is reached.
        InputStream inputStream = connection.getInputStream();
        int statusCode = connection.getResponseCode();
        String encoding = connection.getContentEncoding();
        long contentLength = connection.getContentLength();

        if (statusCode == HttpURLConnection.HTTP_OK) {
            totalLength = contentLength;
            // The whole body comes again, also when a Range was sent, so counting starts over.
            downloadedBytes = 0;
        } else if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
            // On a 206, downloadedBytes keeps the temp file length from beforeConnect, and the
            // total is the whole file size, e.g. "bytes 600-999/1000" gives 1000.
            totalLength = parseTotalLength(connection.getHeaderField("Content-Range"));
        } else {
            throw new IOException("E1");
        }

        // Append only to a 206, so bytes from a resumed transfer follow those already in the temp
        // file; a 200 carries the whole body and replaces them.
        fos = new FileOutputStream(tempFile, statusCode == HttpURLConnection.HTTP_PARTIAL);
        try {
            // A stream that is already decompressing is used as is. Otherwise Content-Encoding
            // picks a gzip or deflate wrapper and refuses compress. Any other encoding leaves is
            // null, so the raw bytes are copied.
            if (inputStream instanceof GZIPInputStream
                    || inputStream.getClass().getName().equals("java.util.zip.InflaterInputStream")) {
                is = inputStream;
            } else if (encoding != null) {
                encoding = encoding.trim();
                encoding = encoding.toLowerCase(Locale.ENGLISH);

                if (encoding.equals("gzip")) {
                    is = new GZIPInputStream(inputStream);
                } else if (encoding.equals("deflate")) {
                    try {
                        Constructor<?> ctor = Class.forName("java.util.zip.InflaterInputStream")
                                .getConstructor(InputStream.class);
                        is = (InputStream) ctor.newInstance(inputStream);
                    } catch (Exception e) {
                        throw new IOException("E2");
                    }
                } else if (encoding.equals("compress")) {
                    throw new IOException("E3");
                }
            }

            // With a known total and no decoder, exactly contentLength bytes are copied, and the
            // copy fails if the stream ends early. With a decoder, the copy reads until end of
            // stream, since the decoded size differs from contentLength.
            if (totalLength >= 0 && is == null) {
                StreamCopier.copy(inputStream, contentLength, fos, 4096, new StreamCopier.ProgressListener() {
                    @Override
                    public void onProgress(long len) {
                        downloadedBytes += len;
                        // The count includes bytes resumed earlier. Example: a 206 for bytes
                        // 600-999 with a first 400-byte chunk reports 1000 of 1000.
                        downloadRequest.notifyProgress(totalLength, downloadedBytes);
                    }
                });
            } else {
                if (is == null) {
                    is = inputStream;
                }
                StreamCopier.copy(is, -1, fos, 4096, new StreamCopier.ProgressListener() {
                    @Override
                    public void onProgress(long len) {
                        downloadedBytes += len;
                        downloadRequest.notifyProgress(totalLength, downloadedBytes);
                    }
                });
            }

            // Reached only after a full copy. A failed copy leaves the temp file in place, so a
            // later attempt without overwrite resumes from its length.
            tempFile.renameTo(file);
            DownloadResult result = new DownloadResult(statusCode, "success", file, null);
            downloadRequest.deliverResult(result);
        } finally {
            // Streams are closed after the result has been delivered, or when a failure ends the
            // copy early.
            if (fos != null) {
                try {
                    fos.close();
                    fos = null;
                } catch (Exception ex) {
                }
            }
            // With no decoder, is is pointed at the raw stream so that the raw stream is closed
            // too. Closing a decoder also closes the stream it wraps.
            if (is == null) {
                is = inputStream;
            }
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (Exception ex) {

                }
            }
        }
    }
}
