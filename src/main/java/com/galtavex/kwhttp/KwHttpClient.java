/*
 * Process-wide entry point: a lazily created singleton holding the application context, the
 * ClientConfig and the RequestQueue, all set by init, which must run before add or cancelAll or
 * they only log and return.
 */
package com.galtavex.kwhttp;

import android.content.Context;
import android.text.TextUtils;

import com.galtavex.kwhttp.download.DownloadRequest;

public final class KwHttpClient {
    private Context appContext;
    private static KwHttpClient instance;
    private ClientConfig config;
    //请求队列,用于线程处理
    private RequestQueue requestQueue;

    private KwHttpClient() {
    }

    public static KwHttpClient getInstance() {
        if (instance == null) {
            instance = new KwHttpClient();
        }
        return instance;
    }

    public void init(Context context, ClientConfig config) {
        this.appContext = context.getApplicationContext();
        this.config = config;
        // Calling init again replaces the queue, so requests in the old queue are no longer seen
        // by add's duplicate check or by cancelAll.
        requestQueue = new RequestQueue(config.workerCount);
    }

    public void add(Request request) {
        if (appContext == null) {
            HttpLog.log("KwHttpClient", "not init yet");
            return;
        }
        String url = request.getUrl();
        if (!TextUtils.isEmpty(config.baseUrl)) {
            url = config.baseUrl + url;
        }
        final String finalUrl = url;
        //如果重复下载则不执行
        if (request instanceof DownloadRequest &&
                requestQueue.contains(new RequestQueue.RequestFilter() {
            @Override
            public boolean matches(Request request) {
                if (request instanceof DownloadRequest
                        && request.getUrl().equals(finalUrl)) {
                    return true;
                }
                return false;
            }
        })) {
            return;
        }
        request.setUrl(url);
        request.addListeners(config.listeners);
        request.addProcessors(config.processors);
        requestQueue.add(request);
    }

    public void cancelAll(final Object tag) {
        if (appContext == null) {
            HttpLog.log("KwHttpClient", "not init yet");
            return;
        }
        if (tag == null) {
            throw new IllegalArgumentException("不能取消tag为null的请求");
        }
        //取消所有tag相同的请求
        requestQueue.cancel(new RequestQueue.RequestFilter() {
            @Override
            public boolean matches(Request request) {
                // Tags are compared by identity, so an equal but distinct object, such as a new
                // String with the same text, cancels nothing.
                return request.getTag() == tag;
            }
        });
    }

    public Context getContext() {
        return appContext;
    }
}
