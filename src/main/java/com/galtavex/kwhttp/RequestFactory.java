/*
 * Static factories build GET, POST and PUT requests as a private Request subclass that decodes a
 * UTF-8 JSON reply with Gson into a ResponseEnvelope of the caller's data type. Each factory
 * passes only the input its verb uses: a query map for GET, a JSON string for POST, a single file
 * part for PUT.
 */
package com.galtavex.kwhttp;

import com.galtavex.kwhttp.error.JsonParseErrorException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * Builds requests whose reply body is read with Gson as ResponseEnvelope of the given data type.
 */
public final class RequestFactory {
    /**
     * Passed as the content type for every request built here, PUT included, which also adds its
     * own Content-Type header.
     */
    private static final String JSON_TYPE = "application/json;charset=utf-8";

    public static Request createGet(String url, Map<String, String> query, Type dataType) {
        return new GsonRequest<>(RequestMethodType.GET, url, query, null, null, dataType);
    }

    public static Request createPost(String url, String jsonBody, Type dataType) {
        return new GsonRequest<>(RequestMethodType.POST, url, null, null, jsonBody, dataType);
    }

    /** Puts the bytes as the raw body, e.g. a file to the upload URL of an upload token. */
    public static Request createPut(String url, byte[] data, Type dataType) {
        // The bytes go into one part keyed "file", with fileName left null.
        FilePart part = new FilePart();
        part.data = data;
        Request request = new GsonRequest<>(RequestMethodType.PUT, url, null,
                Collections.singletonMap("file", part), null, dataType);
        request.putHeader("Content-Type", "application/octet-stream");
        return request;
    }

    private static final class GsonRequest<T> extends Request<T> {
        private final Type responseType;

        GsonRequest(RequestMethodType method, String url, Map<String, String> query,
                    Map<String, FilePart> files, String body, Type dataType) {
            super(method, url, query, files, null, JSON_TYPE, body);
            // Built once per request, e.g. dataType List<Coupon> gives
            // ResponseEnvelope<List<Coupon>>, so Gson fills data with the full generic type and
            // not a raw map.
            responseType = TypeToken.getParameterized(ResponseEnvelope.class, dataType).getType();
        }

        @Override
        protected ResponseEnvelope<T> parseResponse(HttpResponse response)
                throws JsonParseErrorException {
            ResponseEnvelope<T> result;
            try {
                result = new Gson().fromJson(new String(response.getBody(),
                        Charset.forName("UTF-8")), responseType);
            } catch (RuntimeException e) {
                // Gson's runtime errors, such as malformed JSON or a type mismatch, become the
                // checked parse exception, keeping the original as its cause.
                throw new JsonParseErrorException(e.getMessage(), e);
            }
            // An empty body parses to null.
            if (result == null) {
                throw new JsonParseErrorException("empty body", null);
            }
            return result;
        }
    }
}
