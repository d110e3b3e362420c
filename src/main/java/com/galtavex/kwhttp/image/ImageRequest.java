/*
 * Builds a GET request that carries the callback given at construction, decodes the whole reply
 * body into a Bitmap and wraps it in a success envelope.
 */
package com.galtavex.kwhttp.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtavex.kwhttp.HttpResponse;
import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.Request;
import com.galtavex.kwhttp.RequestMethodType;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.JsonParseErrorException;

/**
 * A GET whose reply body is decoded to a Bitmap.
 */
public final class ImageRequest extends Request<Bitmap> {

    private ImageRequest(String url, ResponseCallback<Bitmap> callback) {
        super(RequestMethodType.GET, url, null, null, callback, null, null);
    }

    public static ImageRequest create(String url, ResponseCallback<Bitmap> callback) {
        return new ImageRequest(url, callback);
    }

    @Override
    protected ResponseEnvelope<Bitmap> parseResponse(HttpResponse response)
            throws JsonParseErrorException {
        byte[] body = response.getBody();
        // BitmapFactory returns null for bytes it cannot decode, an empty body included, and that
        // case becomes the same parse exception type the JSON requests use.
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
        if (bitmap == null) {
            throw new JsonParseErrorException("not an image", null);
        }
        // Code 0 makes isSuccess true; no message or error is set.
        return new ResponseEnvelope<>(0, null, bitmap, null);
    }
}
