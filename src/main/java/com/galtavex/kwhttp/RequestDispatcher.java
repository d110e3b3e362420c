/*
 * Worker thread that takes requests from the queue's blocking queue one at a time, skips those
 * whose status is Canceled, runs the rest through a fresh RequestExecutor, stores the outcome with
 * setResult and setStatus, and finally removes the request from the queue.
 */
package com.galtavex.kwhttp;

import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.error.JsonParseErrorException;
import com.galtavex.kwhttp.error.KwRequestException;

/**
 * 用于分发请求线程
 */
public final class RequestDispatcher extends Thread {
    private RequestQueue queue;

    /**
     * Used to tell the dispatcher to die.
     */
    private boolean quit = false;

    RequestDispatcher(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Request request = queue.getQueue().take();
                if (request.getStatus().equals(RequestStatus.Canceled)) {
                    queue.remove(request);
                    continue;
                }
                try {
                    HttpResponse response;
                    ResponseEnvelope result;

                    request.notifyListeners();

                    // A new executor and HttpStack per request, so retry and redirect counters
                    // start at zero each time.
                    RequestExecutor executor =
                        new RequestExecutor(new HttpStack());
                    if (request instanceof DownloadRequest) {
                        request.setResult(executor.download((DownloadRequest) request));
                    } else {
                        response = executor.execute(request);
                        response = request.applyProcessors(response);
                        result = request.parseResponse(response);
                        request.setResult(result);
                    }
                    request.setStatus(RequestStatus.Finished);
                } catch (KwRequestException e) {
                    ResponseEnvelope result;
                    // Parse failures map to code 0; other failures take the status of the
                    // exception's response, or 500 when there is none, e.g. a socket error with no
                    // response.
                    if (e instanceof JsonParseErrorException) {
                        result = ResponseEnvelope.error(0, "数据解析失败", e);
                    } else {
                        int code = 500;
                        if (e.basicResponse != null) {
                            code = e.basicResponse.getStatusCode();
                        }
                        result = ResponseEnvelope.error(code, "请求服务器失败", e);
                    }
                    request.setResult(result);
                    request.setStatus(RequestStatus.Error);
                }

                // Reached after success or a KwRequestException, so the request leaves the queue
                // either way.
                queue.remove(request);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // We may have been interrupted because it was time to quit.
                if (quit) {
                    currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
