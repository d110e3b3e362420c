/*
 * Describes one HTTP call and turns it into a request when run. Each instance is fixed to GET or
 * POST by the constructor used. The proxy keeps one instance per interface method and swaps in
 * fresh query values or a fresh body through the setters before each call. execute() joins host
 * and suffix into the URL, picks the GET or POST factory, and wraps the request in a RequestCall
 * returned under the caller's expected type.
 */
package com.galtavex.http;

import android.text.TextUtils;

import com.galtavex.kwhttp.RequestMethodType;
import com.galtavex.kwhttp.Request;
import com.galtavex.kwhttp.RequestFactory;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ServiceMethod {

    // path
    private String host;
    /**
     * Path appended after the host; when null or empty, execute() uses the host alone as the URL.
     */
    private String urlSuffix;
    // params
    private Map<String, Object> query;
    private String body;
    private RequestMethodType httpMethod;
    private Type returnType;


    public final RequestMethodType getHttpMethod() {
        return httpMethod;
    }

    public final void setQuery(Map<String, Object> query) {
        this.query = query;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public ServiceMethod(String host, String urlSuffix, String body, Type returnType) {
        this.host = host;
        this.urlSuffix = urlSuffix;
        this.body = body;
        httpMethod = RequestMethodType.POST;
        this.returnType = returnType;
    }

    /**
     * Query-based calls are always GET; the values stay as objects until execute() converts them
     * to strings.
     */
    public ServiceMethod(String host, String urlSuffix, Map<String, Object> query, Type returnType) {
        this.host = host;
        this.urlSuffix = urlSuffix;
        this.query = query;
        httpMethod = RequestMethodType.GET;
        this.returnType = returnType;

    }

    @Override
    public final String toString() {
        return "MethodService{" +
                "host='" + host + '\'' +
                ", urlSuffix='" + urlSuffix + '\'' +
                ", query=" + query +
                ", body=" + body +
                ", httpMethod=" + httpMethod +
                ", returnType=" + returnType +
                ", returnRealType=" + TypeUtil.getRealType(returnType) +
                '}';
    }

    /**
     * Converts each value with toString() and keeps the keys, e.g. {page=2} becomes {page="2"}; an
     * empty map gives an empty map.
     */
    private static Map<String, String> stringifyQuery(Map<String, Object> query) {
        Map<String, String> stringQuery = new HashMap<>();
        Set<Map.Entry<String, Object>> entries = query.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            stringQuery.put(entry.getKey(), entry.getValue().toString());
        }
        return stringQuery;
    }

    public final <T> T execute() {
        // joins host and suffix with exactly one separator between them
        String url = host;
        if (host != null) {
            if (!TextUtils.isEmpty(urlSuffix)) {
                // File.separatorChar is '/' on Android, so here it serves as the URL path
                // separator.
                final boolean hostEndsWithSeparator = host.charAt(host.length() - 1) == File.separatorChar;
                final boolean suffixStartsWithSeparator = urlSuffix.charAt(0) == File.separatorChar;
                if (hostEndsWithSeparator && suffixStartsWithSeparator) {
                    url = host.substring(0, host.length() - 1) + urlSuffix;
                } else if (!hostEndsWithSeparator && !suffixStartsWithSeparator) {
                    url = host + File.separator + urlSuffix;
                } else {
                    url = host + urlSuffix;
                }
            }
        }

        Request request;
        if (httpMethod.equals(RequestMethodType.GET)) {
            request = RequestFactory.createGet(url, stringifyQuery(query), TypeUtil.getRealType(returnType));
        } else {
            request = RequestFactory.createPost(url, body, TypeUtil.getRealType(returnType));
        }

        // The unchecked cast lets the proxy hand back the RequestCall as whatever return type the
        // interface method declares.
        return (T) new RequestCall<>(request);
    }
}
