/*
 * Performs one HTTP exchange for a Request over HttpURLConnection and returns the status,
 * flattened headers and, when the status allows a body, a stream that disconnects the connection
 * on close. Each pass of the loop builds or reuses the URL, picks a proxy from the APN name, sets
 * timeouts and headers, lets the optional ConnectionListener prepare the connection, writes a POST
 * or PUT body, then reads the status code. A 301 or 302 with a Location header sends the loop
 * round again with that URL, bounded by a redirect counter kept in instance fields together with
 * the current URL.
 */
package com.galtavex.kwhttp;

import android.text.TextUtils;

import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.download.DownloadResult;
import com.galtavex.kwhttp.error.ClientErrorException;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.kwhttp.error.ServerErrorException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpStack implements Network {
    private URL url;

    private boolean followRedirects = true; //支持跳转
    private boolean followingRedirect; //跳转状态标识变量
    /**
     * redirectCount is not reset inside perform, so the limit counts redirects over every call on
     * this instance; with maxRedirects at 2 the first redirect is followed and the second throws.
     */
    private int redirectCount; // 已进行跳转个数，最多2次
    private int maxRedirects = 2; //最多支持跳转个数
    private ConnectionListener listener;
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * How many milliseconds to wait for a connection to the server to
     * be established before timing out.
     */
    private int connectTimeoutMs = 5000;

    /**
     * The maximum number of milliseconds to wait for data to be returned
     * after a connection has been established before timing out.
     */
    private int readTimeoutMs = 8000;

    @Override
    public NetworkResponse perform(Request request)
            throws KwRequestException, IOException {
        HttpURLConnection conn;
        int responseCode;
        // Only a followed redirect goes round again; every other outcome returns, throws or breaks
        // out with conn holding the final connection.
        while (true) {
            //检查本地网络(结果未使用)
            HttpUtils.isNetworkAvailable();
            //重定向
            if (!followingRedirect) {
                if (request.getMethod().equals(RequestMethodType.GET)) {
                    String query = HttpUtils.buildQuery(
                            request.getParams());
                    url = new URL(
                            TextUtils.isEmpty(query) ? request
                                    .getUrl() : request
                                    .getUrl()
                                    + "?" + query);
                } else {
                    url = new URL(request.getUrl());
                }
            } else {
                // On a redirect pass url already holds the Location target, so it is kept as is
                // and the flag is cleared for the following pass.
                followingRedirect = false;
            }
            String port = "";
            if (url.getPort() >= 0) {
                port = ":" + url.getPort();
            }
            HttpLog.log("HttpConnection", "performRequest: " + url.getProtocol()
                    + "://" + url.getHost() + port + url.getPath());
            Proxy proxy = null;
            // 检测是否使用代理
            String apnName = HttpUtils.getApnName();
            // When the active network's APN name matches either listed name, the connection goes
            // through a fixed HTTP proxy; a null or other name means a direct connection.
            if (apnName != null
                    && (apnName.equals("cmwap") || apnName.equals("uniwap"))) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        "10.0.0.172", 80));
            }
            // 建立连接
            conn = proxy != null ? (HttpURLConnection) url
                    .openConnection(proxy) : (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod(request.getMethod().name());
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Content-Type", request.getContentType());
            // Request headers are applied after the defaults, so a request header with the same
            // name, e.g. Content-Type, replaces the default value.
            applyHeaders(conn, request);
            if (this.listener != null) {
                try {
                    // The listener runs before any body is written or the status is read; if it
                    // throws, a download request first receives a failed DownloadResult with code
                    // 500, and the exception still propagates to the caller.
                    this.listener.beforeConnect(request, conn);
                } catch (IOException e) {
                    if (request instanceof DownloadRequest) {
                        ((DownloadRequest) request).deliverResult(new DownloadResult(500, "fail", null,
                            new ClientErrorException(e.getMessage())));
                    }
                    throw e;
                }
            }
            // 写request数据
            if (request.getMethod().equals(RequestMethodType.POST)) {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Only this exact content type triggers multipart encoding with the "kwboundary"
                // boundary; any other POST writes the string body as UTF-8, and a POST with
                // neither writes nothing.
                if (request.getContentType().equals("multipart/form-data;charset=utf-8;boundary=kwboundary")) {
                    OutputStream out = conn.getOutputStream();
                    HttpUtils.writeMultipart(request.getParams(), request.getFiles(), out,
                            "kwboundary");
                } else if (!TextUtils.isEmpty(request.getBody())) {
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(conn.getOutputStream(), UTF8_CHARSET));
                    writer.write(request.getBody());
                    writer.close();
                }
            } else if (request.getMethod().equals(RequestMethodType.PUT)) {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // PUT ignores params and body and sends only the raw bytes of the file parts, back
                // to back.
                if (request.getFiles() != null && request.getFiles().size() > 0) {
                    OutputStream out = conn.getOutputStream();
                    HttpUtils.writeFileParts(request.getFiles(), out);
                }
            }

            // 获取请求状态码
            responseCode = conn.getResponseCode();
            if (responseCode == -1) {
                // Is this really the best exception to throw here?
                throw new IOException(
                        "Could not retrieve response code from HttpUrlConnection.");
            }
            // Statuses 100–199, 204 and 304 carry no body, so they return at once without a
            // stream; e.g. a 204 returns only its code and headers, and the redirect check is
            // never reached for them.
            boolean hasResponseBody = 100 > responseCode || responseCode >= 200;
            hasResponseBody &= responseCode != HttpURLConnection.HTTP_NO_CONTENT
                    && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
            if (!hasResponseBody) {
                return new NetworkResponse(responseCode,
                        flattenHeaders(conn.getHeaderFields()));
            }
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                if (!followRedirects) {
                    throw new KwRequestException("资源错误", new HttpResponse(responseCode,
                            flattenHeaders(conn.getHeaderFields()), null));
                }
                // Past the limit the headers are copied into the HttpResponse carried by the
                // exception before the connection is disconnected.
                if (++redirectCount >= maxRedirects) {
                    HttpResponse response = new HttpResponse(responseCode,
                            flattenHeaders(conn.getHeaderFields()), null);
                    conn.disconnect();
                    throw new KwRequestException("资源错误", response);
                }
                String location = conn.getHeaderField("Location");
                // A redirect without Location leaves the loop, so the 301/302 itself is returned
                // with its body stream to the caller.
                if (location == null) {
                    break;
                }

                //Locate URL from Location header
                conn.disconnect();
                url = new URL(location);
                followingRedirect = true;
            } else {
                break;
            }
        }
        if (this.listener != null) {
            try {
                // A failed afterConnect is only delivered to a download's result; the response is
                // still returned below.
                this.listener.afterConnect(request, conn);
            } catch (IOException e) {
                if (request instanceof DownloadRequest) {
                    ((DownloadRequest) request).deliverResult(new DownloadResult(500, "fail", null,
                            new ServerErrorException(e.getMessage())));
                }
            }
        }
        return new NetworkResponse(responseCode,
                flattenHeaders(conn.getHeaderFields()), conn.getContentLength(),
                new ConnectionInputStream(conn));
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Each header keeps only the last value of its list; e.g. two Set-Cookie values leave just the
     * second one in the map.
     */
    private static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        Map<String, String> newHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> entryValues = entry.getValue();
            for (String value : entryValues) {
                newHeaders.put(entry.getKey(), value);
            }
        }
        return newHeaders;
    }

    /**
     * 将头信息写入连接
     */
    private static void applyHeaders(HttpURLConnection conn, Request request) {
        Map<String, String> headers = request.getHeaders();
        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }
    }
}
