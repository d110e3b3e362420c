/*
 * Runs a Request through a Network and turns the outcome into an HttpResponse with the body read
 * into memory, or for a DownloadRequest into a DownloadResult pointing at the request's file.
 * Status codes decide between returning, retrying and throwing; retries share the retryCount
 * field, which each entry method resets at its start. Response bodies are copied through buffers
 * borrowed from this executor's ByteArrayPool.
 */
package com.galtavex.kwhttp;

import android.util.Log;

import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.download.DownloadResult;
import com.galtavex.kwhttp.download.FileDownloader;
import com.galtavex.kwhttp.error.ClientErrorException;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.kwhttp.error.ServerErrorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * network request执行
 */
@SuppressWarnings("unused")
public final class RequestExecutor {
    //网络执行层
    private Network network;
    //最大重试次数
    private int maxRetries = 3;
    //当前重试次数
    private int retryCount;
    //5xx时是否重试
    private boolean retryOn5xx;

    private final ByteArrayPool byteArrayPool = new ByteArrayPool();

    RequestExecutor(Network network) {
        this.network = network;
    }

    public final HttpResponse execute(Request request)
            throws KwRequestException {
        retryCount = 0;
        while (true) {
            try {
                NetworkResponse response = network.perform(request);
                HttpResponse basicResponse = null;
                int statusCode = response.getStatusCode();
                InputStream responseStream = response.getStream();
                byte[] bodyContent = null;
                // A null stream, as for 204 or 304, gives an empty body rather than null.
                if (responseStream != null) {
                    bodyContent = readBody(responseStream, response.getContentLength());
                } else {
                    bodyContent = new byte[0];
                }
                // 401 and 403 are retried: checkRetry counts the attempt and, while under the
                // limit, the loop sends the request again; the third failure throws
                // ServerErrorException carrying this response.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    //Catch as authorization
                    basicResponse = new HttpResponse(statusCode, response.getHeaders(),
                            bodyContent);
                    checkRetry(basicResponse);
                } else if (statusCode >= 400 && statusCode <= 499) {
                    throw new ClientErrorException("资源异常",
                            new HttpResponse(statusCode, response.getHeaders(),
                                    bodyContent));
                } else if (statusCode >= 500 && statusCode <= 599) {
                    // retryOn5xx stays false unless set, so by default a 5xx throws at once.
                    if (retryOn5xx) {
                        basicResponse = new HttpResponse(statusCode, response.getHeaders(),
                                bodyContent);
                        checkRetry(basicResponse);
                        continue;
                    }
                    throw new ServerErrorException("服务器异常",
                            new HttpResponse(statusCode, response.getHeaders(),
                                    bodyContent));
                } else if (statusCode >= 200 && statusCode <= 299) {
                    return new HttpResponse(statusCode, response.getHeaders(),
                            bodyContent);
                } else {
                    throw new ServerErrorException("服务器异常",
                            new HttpResponse(statusCode, response.getHeaders(),
                                    bodyContent));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only socket timeouts are retried; any other IOException is wrapped and thrown.
                if (e instanceof SocketTimeoutException) {
                    checkRetry(null);
                } else {
                    throw new ServerErrorException("请求网络超时", e);
                }
            }
        }
    }

    public final DownloadResult download(DownloadRequest request)
        throws KwRequestException {
        retryCount = 0;
        if (network instanceof HttpStack) {
            HttpStack httpStack = (HttpStack) network;
            // FileDownloader becomes the HttpStack's listener, so it receives the connection
            // before the body is written and after the final response; this step is skipped for
            // other Network types.
            httpStack.setListener(new FileDownloader());
        }
        for (; ; ) {
            try {
                NetworkResponse response = network.perform(request);
                int statusCode = response.getStatusCode();
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    //Catch as authorization
                    checkRetry(null);
                } else if (statusCode >= 400 && statusCode <= 499) {
                    throw new ClientErrorException("资源异常", null);
                } else if (statusCode >= 500 && statusCode <= 599) {
                    if (retryOn5xx) {
                        checkRetry(null);
                    } else {
                        throw new ServerErrorException("服务器异常");
                    }
                } else if (statusCode >= 200 && statusCode <= 299) {
                    // Success reports the file at the request's path with no error.
                    return new DownloadResult(statusCode, "success", new File(request.getPath()), null);
                } else {
                    throw new ServerErrorException("服务器异常");
                }
            } catch (IOException e) {
                if (e instanceof SocketTimeoutException) {
                    checkRetry(null);
                } else {
                    throw new ServerErrorException("请求网络超时", e);
                }
            }
        }
    }

    private byte[] readBody(InputStream responseStream, int contentLength)
            throws ServerErrorException, IOException {
        // The output stream is sized from the content length; -1 for an unknown length still
        // starts at 256 bytes, and the input is read in 1024-byte chunks.
        PooledByteArrayOutputStream bytes =
                new PooledByteArrayOutputStream(byteArrayPool, contentLength);
        byte[] buffer = null;
        try {
            if (responseStream == null) {
                throw new ServerErrorException("服务器异常");
            }
            buffer = byteArrayPool.getBuffer(1024);
            int count;
            while ((count = responseStream
                    .read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            // Cleanup closes the input, which for a ConnectionInputStream also disconnects,
            // returns the chunk buffer (null is ignored) and returns the output array through
            // close; toByteArray already returned a copy, and arrays larger than the pool's limit
            // are not kept.
            try {
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (IOException e) {
                Log.v("BasicConnection",
                        "Error occurred when closing InputStream");
            }
            byteArrayPool.returnBuffer(buffer);
            bytes.close();
        }
    }

    /**
     * With maxRetries 3, retryCount 1 and 2 pass and 3 throws, so a call makes at most three
     * attempts; the response is null for timeouts and downloads.
     */
    private void checkRetry(HttpResponse response) throws ServerErrorException {
        retryCount++;
        boolean hasRetry = retryCount < maxRetries;
        if (!hasRetry) {
            throw new ServerErrorException("服务器异常", response);
        }
    }
}
