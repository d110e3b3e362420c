/*
 * Toggles view visibility and fills an ImageView from a local file, downloading the file first
 * when it is absent. Both loaders follow one pattern: show the file at once if it exists,
 * otherwise queue a KwHttpClient download to that path and show it from the completion callback. A
 * failed download only logs, leaving the view unchanged.
 */
package com.galtavex.sdk.tools;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.download.DownloadResult;

import java.io.File;

/**
 * view组件帮助类
 */
public final class ViewUtils {

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void loadImageFromUrl(ImageView imageView, String url) {
        // The cache name runs from the URL's last segment up to its first dot: "a/b/u12.png" gives
        // "u12" and the path avatarPath + "u12.jpeg". A name without a dot makes indexOf return -1
        // and substring throw.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        String baseName = fileName.substring(0, fileName.indexOf('.'));
        final String localPath = SdkConstants.avatarPath + baseName + ".jpeg";
        if (new File(localPath).exists()) {
            // Clearing the URI first makes ImageView reload even when the new URI equals the one
            // it already shows, so a file replaced on disk is redrawn.
            imageView.setImageURI(null);
            imageView.setImageURI(Uri.parse(localPath));
        } else {
            // mkdir creates this single directory level, and its result is ignored.
            if (!new File(imageView.getContext().getFilesDir() + "/kwsdk").exists()) {
                File imageDir = new File(imageView.getContext().getFilesDir() + "/kwsdk");
                imageDir.mkdir();
            }
            DownloadRequest request = DownloadRequest.create(
                    AppUtils.resolveApiUrl(url),
                    localPath,
                    new DownloadRequest.DownloadCallback() {
                        @Override
                        public void onProgress(long current, long total) {}

                        @Override
                        public void onCompleted(DownloadResult downloadResult) {
                            KwLog.logDebug("ViewUtils", "onCompleted");
                            imageView.setImageURI(null);
                            imageView.setImageURI(Uri.parse(localPath));
                        }

                        @Override
                        public void onFailure(DownloadResult downloadResult) {
                            KwLog.logDebug("ViewUtils", "onFailure");
                        }
                    }
            );
            KwHttpClient.getInstance().add(request);

        }
    }

    /**
     * Same flow as loadImageFromUrl, except that the caller picks the cache path, the request is
     * put in debug mode, and a failure prints the error's stack trace.
     */
    public static void loadCachedImage(ImageView imageView, final String localPath, String url) {
        if (new File(localPath).exists()) {
            imageView.setImageURI(null);
            imageView.setImageURI(Uri.parse(localPath));
        } else {
            if (!new File(imageView.getContext().getFilesDir() + "/kwsdk").exists()) {
                File imageDir = new File(imageView.getContext().getFilesDir() + "/kwsdk");
                imageDir.mkdir();
            }
            DownloadRequest request = DownloadRequest.create(
                    AppUtils.resolveApiUrl(url),
                    localPath,
                    new DownloadRequest.DownloadCallback() {
                        @Override
                        public void onProgress(long current, long total) {}

                        @Override
                        public void onCompleted(DownloadResult downloadResult) {
                            KwLog.logDebug("ViewUtils", "onCompleted");
                            imageView.setImageURI(null);
                            imageView.setImageURI(Uri.parse(localPath));
                        }

                        @Override
                        public void onFailure(DownloadResult downloadResult) {
                            downloadResult.getError().printStackTrace();
                            KwLog.logDebug("ViewUtils", "onFailure");
                        }
                    }
            );
            request.setDebug();
            KwHttpClient.getInstance().add(request);
        }
    }
}
