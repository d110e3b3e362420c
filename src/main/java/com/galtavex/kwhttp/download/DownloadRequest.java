/*
 * Runs a download as a GET Request whose internal ResponseCallback routes both success envelopes
 * and failure exceptions into one deliver method, which calls the DownloadCallback. It also
 * exposes the target path, a fixed temp suffix and a no-overwrite flag, and posts progress and
 * results to mainHandler. The downloadCallback field is the shared state: deliver clears it after
 * the first result and setStatus(Canceled) clears it, so anything posted afterwards does nothing.
 */
package com.galtavex.kwhttp.download;

import android.util.Log;

import com.galtavex.kwhttp.HttpResponse;
import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.Request;
import com.galtavex.kwhttp.RequestMethodType;
import com.galtavex.kwhttp.RequestStatus;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.KwRequestException;

import java.io.File;

/**
 * Downloads url to filePath, resuming from a partial file. Progress and the result reach the
 * DownloadCallback on the main looper, the result once: FileDownloader delivers it from the
 * connection, and failures before that (no connection, an error status) come through the
 * request's status.
 */
public final class DownloadRequest extends Request<File> {

    public interface DownloadCallback {
        void onProgress(long total, long current);

        void onCompleted(DownloadResult result);

        void onFailure(DownloadResult result);
    }

    private final String filePath;
    private DownloadCallback downloadCallback;
    private boolean debug;

    private DownloadRequest(Object tag, String url, String filePath, DownloadCallback callback) {
        super(RequestMethodType.GET, url, null, null, null, null, null);
        this.filePath = filePath;
        this.downloadCallback = callback;
        setTag(tag);
        // onNext casts its envelope to DownloadResult, so whatever calls onNext must pass a
        // DownloadResult or the cast throws.
        setCallback(new ResponseCallback<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(ResponseEnvelope<File> response) {
                deliver((DownloadResult) response);
            }

            @Override
            public void onFailure(KwRequestException e) {
                // A failure without a result becomes code 500, with the exception's message and
                // the exception as error.
                deliver(new DownloadResult(500, e.getMessage(), null, e));
            }
        });
    }

    public static DownloadRequest create(String url, String filePath, DownloadCallback callback) {
        return new DownloadRequest(null, url, filePath, callback);
    }

    public static DownloadRequest create(Object tag, String url, String filePath,
                                         DownloadCallback callback) {
        return new DownloadRequest(tag, url, filePath, callback);
    }

    /**
     * Logs the result when it is delivered.
     */
    public void setDebug() {
        debug = true;
    }

    public String getPath() {
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTempSuffix() {
        return ".tmp";
    }

    public boolean shouldOverwrite() {
        return false;
    }

    public void notifyProgress(final long total, final long downloaded) {
        // Posting makes the callback run on the main looper; the null check happens when the
        // Runnable runs, so progress queued before a cancel or a delivered result is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadCallback != null) {
                    downloadCallback.onProgress(total, downloaded);
                }
            }
        });
    }

    public void deliverResult(final DownloadResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(result);
            }
        });
    }

    /**
     * Runs on the main looper; only the first result reaches the callback.
     */
    private void deliver(DownloadResult result) {
        if (downloadCallback == null) {
            return;
        }
        if (debug) {
            Log.d("DownloadRequest", getUrl() + " -> " + result.getCode() + " "
                    + result.getMessage(), result.getError());
        }
        // The field is cleared before calling out, so any second result, even one posted from
        // inside the callback, returns early.
        DownloadCallback callback = downloadCallback;
        downloadCallback = null;
        // Only the error decides the branch, not the code: e.g. DownloadResult(200, msg, file,
        // null) goes to onCompleted, while a 500 with an exception goes to onFailure.
        if (result.getError() == null) {
            callback.onCompleted(result);
        } else {
            callback.onFailure(result);
        }
    }

    @Override
    public void setStatus(RequestStatus status) {
        // Clearing the callback on cancel turns any progress or result still queued on the main
        // looper into a no-op.
        if (status == RequestStatus.Canceled) {
            downloadCallback = null;
        }
        super.setStatus(status);
    }

    /**
     * Not used: the dispatcher stores the DownloadResult itself.
     */
    @Override
    protected ResponseEnvelope<File> parseResponse(HttpResponse response) {
        return null;
    }
}
