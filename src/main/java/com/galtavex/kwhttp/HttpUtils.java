/*
 * Helpers used by HttpStack to encode a request: a URL query string, a raw PUT body of file bytes
 * and a multipart/form-data body, plus two connectivity lookups through the application context
 * held by the KwHttpClient singleton. writeFileParts always closes the stream it is given, while
 * writeMultipart closes it only when it wrote at least one part.
 */
package com.galtavex.kwhttp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HttpRequest相关工具类
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
final class HttpUtils {
    /**
     * 验证网络类型<br/>
     * 0:MOBILE;1:WIFI;6:WIMAX<br/>
     */
    private final static int[] NETWORK_TYPES = {ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX};

    /**
     * 构造URL请求参数
     */
    static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        // Keys and values are URL-encoded as UTF-8 and joined. For example, {a=1, b=x y} gives
        // "a=1&b=x+y", in map iteration order.
        if (params == null) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
        }
        // Every pair adds a trailing "&", so the last character is dropped; with an empty map
        // nothing was appended and "" is returned.
        if (query.length() != 0) {
            query.deleteCharAt(query.length() - 1);
        }
        return query.toString();
    }

    /**
     * 写纯文件输出流
     */
    static void writeFileParts(Map<String, FilePart> files, OutputStream out)
            throws IOException {
        // Parts are written in map iteration order with no separators or headers, parts with null
        // data are skipped, and the stream is flushed and closed afterwards even if no part had
        // data.
        for (Map.Entry<String, FilePart> fileEntry : files.entrySet()) {
            FilePart filePart = fileEntry.getValue();
            byte[] bytes = filePart.data;
            if (null != bytes) {
                out.write(bytes);
            }
        }

        out.flush();
        out.close();
    }

    /**
     * 写复合式文件输出流
     */
    static void writeMultipart(Map<String, Object> params,
                               Map<String, FilePart> files, OutputStream out, String boundary) throws IOException {
        OutputStream output;
        boolean wrotePart = false;
        StringBuilder builder = new StringBuilder();
        // Each non-null param becomes a text part: a "--boundary" line, a Content-Disposition line
        // naming the key, a text/plain Content-Type line, a blank line, then the value's
        // toString() and CRLF. Params with a null value are skipped.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                if (params.get(key) == null) {
                    continue;
                }
                String val = params.get(key).toString();
                builder.append("--");
                builder.append(boundary);
                builder.append("\r\n");
                builder.append("Content-Disposition: form-data; name=\"");
                builder.append(key);
                builder.append("\"");
                builder.append("\r\n");
                builder.append("Content-Type: text/plain; charset=UTF-8");
                builder.append("\r\n");
                builder.append("\r\n");
                builder.append(val);
                builder.append("\r\n");
            }
        }
        if (builder.length() > 0) {
            // Text parts go through a DataOutputStream over out; without them, file parts are
            // written to out directly. Both paths end on the same underlying stream.
            output = new DataOutputStream(out);
            output.write(builder.toString().getBytes());
            // Text parts count too, so the closing boundary follows whenever any part was
            // written.
            wrotePart = true;
        } else {
            output = out;
        }

        if (files != null && files.size() > 0) {
            for (String key : files.keySet()) {
                FilePart filePart = files.get(key);
                byte[] bytes = filePart.data;
                // Files with null or empty data produce no part and do not count toward the
                // closing boundary.
                if (bytes != null && bytes.length > 0) {
                    StringBuilder fileBuilder = new StringBuilder();
                    // For key "photo", fileName "a.jpg" and boundary kwboundary the header lines
                    // read: --kwboundary, Content-Disposition: form-data; name="photo";
                    // filename="a.jpg", Content-Type: application/octet-stream,
                    // Content-Transfer-Encoding: binary, then a blank line before the raw bytes.
                    fileBuilder.append("--").append(boundary).append("\r\n");
                    fileBuilder.append("Content-Disposition: form-data; name=\"")
                            .append(key).append("\"; filename=\"")
                            .append(filePart.fileName).append("\"\r\n");
                    fileBuilder
                            .append("Content-Type: application/octet-stream\r\n");
                    fileBuilder
                            .append("Content-Transfer-Encoding: binary\r\n").append("\r\n");
                    output.write(fileBuilder.toString().getBytes());
                    output.write(bytes);
                    output.write("\r\n".getBytes());
                    wrotePart = true;
                }
            }
        }
        // When there are no parts, nothing is written and the stream is left open. Each part already
        // ends with CRLF, so the closing boundary follows it directly.
        if (wrotePart) {
            output.write(("--" + boundary + "--").getBytes());
            output.write("\r\n".getBytes());
            output.flush();
            output.close();
        }
    }

    /**
     * 检查本地网络
     */
    public static boolean isNetworkAvailable() {
        // result is never changed, so the method returns true on every path; the loop only returns
        // early at the first type found CONNECTED or CONNECTING, and every Throwable, including
        // one from a missing context, is logged and swallowed.
        boolean result = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) KwHttpClient
                    .getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                HttpLog.log("KwHttpUtils", "checkNetwork cm == null");
            }
            // Types are checked in the order mobile, Wi-Fi, WiMAX; a type with no NetworkInfo is
            // logged and skipped.
            for (int networkType : NETWORK_TYPES) {
                if (cm.getNetworkInfo(networkType) == null) {
                    HttpLog.log("KwHttpUtils", "checkNetwork #id = "
                            + networkType + " #net == null");
                } else {
                    NetworkInfo.State state = cm.getNetworkInfo(networkType)
                            .getState();
                    if (state == NetworkInfo.State.CONNECTED) {
                        return true;
                    } else if (state == NetworkInfo.State.CONNECTING) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            HttpLog.log("KwHttpUtils", "checkNetwork Throwable:"
                    + e.getMessage());
        }
        return result;
    }

    /**
     * Returns "" when the client has no context yet, there is no active network, or any Throwable
     * occurs; otherwise the active network's extra info, which may be null, and HttpStack treats
     * null as no proxy.
     */
    public static String getApnName() {
        String apnName = "";
        try {
            if (KwHttpClient.getInstance().getContext() == null) {
                return apnName;
            }
            ConnectivityManager cmgr = (ConnectivityManager) KwHttpClient
                    .getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cmgr != null) {
                NetworkInfo net = cmgr.getActiveNetworkInfo();
                if (net == null) {
                    return apnName;
                }
                apnName = net.getExtraInfo();
            }
        } catch (Throwable e) {
            return "";
        }
        return apnName;
    }
}
