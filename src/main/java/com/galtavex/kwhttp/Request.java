/*
 * Base class for a request: holds what HttpStack needs to build the call (method, URL, params,
 * files, headers, content type and body) plus queue bookkeeping, and hands results to the
 * callback. Subclasses turn the processed HttpResponse into a ResponseEnvelope through
 * parseResponse; setResult stores it and setStatus then posts it to the callback on the main
 * thread. compareTo orders requests by priority and then by sequence.
 */
package com.galtavex.kwhttp;

import android.os.Handler;
import android.os.Looper;

import com.galtavex.kwhttp.error.JsonParseErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Request<T> implements Comparable {
    protected Handler mainHandler;

    private RequestMethodType method;
    private String url;
    private Map<String, FilePart> files;
    private Map<String, String> params;
    private Map<String, String> headers = new HashMap<>();
    private String contentType;
    private String body; //post请求体
    private boolean canceled;//是否取消
    private ResponseCallback callback;
    private ResponseEnvelope<T> result;
    private RequestStatus status = RequestStatus.Started;
    private Priority priority = Priority.NORMAL;
    private Integer sequence;//队列号
    private RequestQueue requestQueue;
    private Object tag;
    private List<RequestListener> listeners = new ArrayList<>();
    private List<ResponseProcessor> processors = new ArrayList<>();

    public Request(RequestMethodType method, String url,
                   Map<String, String> params, Map<String, FilePart> files,
                   ResponseCallback callback, String contentType, String body) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.files = files;
        this.callback = callback;
        this.contentType = contentType;
        this.body = body;
        // The handler is bound to the main looper, so callback methods run on the main thread
        // whatever thread calls setStatus.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    protected abstract ResponseEnvelope<T> parseResponse(HttpResponse response)
            throws JsonParseErrorException;

    public final void notifyListeners() {
        for (RequestListener listener : listeners) {
            listener.onNotify(this);
        }
    }

    public final void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setStatus(RequestStatus status) {
        this.status = status;
        if (callback == null) {
            return;
        }
        if (this.status.equals(RequestStatus.Finished)) {
            // The result is read when the runnable runs, so setResult must come before
            // setStatus(Finished); the callback is cleared after one delivery, and a Canceled
            // status set before the post runs suppresses it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onNext(result);
                        callback = null;
                    }
                }
            });
        } else if (this.status.equals(RequestStatus.Error)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        // For Error the stored result must be non-null, as its error is read on
                        // the main thread.
                        callback.onFailure(result.getError());
                        callback = null;
                    }
                }
            });
        } else if (this.status.equals(RequestStatus.Canceled)) {
            callback = null;
        }
    }

    public final void setResult(ResponseEnvelope<T> result) {
        this.result = result;
    }

    public final void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public final void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public final void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void putHeader(String key, String value) {
        headers.put(key, value);
    }

    public final RequestStatus getStatus() {
        return status;
    }

    protected final HttpResponse applyProcessors(HttpResponse response) {
        HttpResponse processed = response;
        for (ResponseProcessor processor : processors) {
            // Processors run in the order they were added, each receiving the previous one's
            // output; with none the response is returned unchanged.
            processed = processor.process(this, processed);
        }
        return processed;
    }

    public final void addProcessors(List<ResponseProcessor> processors) {
        this.processors.addAll(processors);
    }

    public final void addListeners(List<RequestListener> listeners) {
        this.listeners.addAll(listeners);
    }

    public final Integer getSequence() {
        return sequence;
    }

    @Override
    public int compareTo(Object o) {
        Request request = (Request) o;
        // With different priorities the one with the higher ordinal sorts first, e.g. ordinals 2
        // and 1 give 1 - 2 = -1 for the first; equal priorities fall back to sequence, lower
        // first. Both sequences must be set, since they are unboxed.
        return priority == request.priority ? this.sequence - request.sequence : request.priority
                .ordinal()
                - priority.ordinal();
    }

    public final Object getTag() {
        return tag;
    }

    public final RequestMethodType getMethod() {
        return method;
    }

    public final String getUrl() {
        return url;
    }

    public final Map<String, FilePart> getFiles() {
        return files;
    }

    public final Map<String, String> getParams() {
        return params;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getBody() {
        return body;
    }

    public final boolean isCanceled() {
        return canceled;
    }

    public final void cancel() {
        // Only sets the flag; the status, and so the callback, is left unchanged.
        canceled = true;
    }
}
