/*
 * Downloads the main box APK into the app's download directory, checks its MD5 against the sign
 * carried by a GameInfo, and installs it when they match. A lazily created singleton holds one
 * state field that update reads and the download callbacks write: 2 once a download starts, 3
 * after it completes, 1 after it fails, 0 before any. An APK already on disk that verifies is
 * installed at once without downloading; one that does not verify is deleted and fetched again.
 */
package com.galtavex.sdk.tools;

import android.content.Context;
import android.text.TextUtils;

import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.download.DownloadResult;
import com.galtavex.sdk.data.GameInfo;

import java.io.File;

/**
 * apk下载工具类，用于更新盒子主包。
 */
public final class UpdateHelper {

    private static UpdateHelper instance;

    /**
     * Exposed through getState; AccountSelectorActivity skips its update prompt while this is 2.
     */
    private int state = 0;

    private UpdateHelper() {

    }

    public static UpdateHelper getInstance() {
        if (instance == null) {
            instance = new UpdateHelper();
        }

        return instance;
    }

    /**
     * The name is built from the package name alone, so every update call uses the same path.
     */
    public static File getApkFile(Context context) {
        return new File(AppUtils.getDownloadDir(context), context.getPackageName() + ".apk");
    }

    public final void update(Context context, final GameInfo gameInfo) {
        KwLog.logDebug("UpdateHelper", "update() called with: context = [" + context + "], gameInfo = [" + gameInfo + "]");
        if (gameInfo == null) {
            return;
        }

        // A download that has started blocks repeat calls, so tapping update twice queues only one
        // request.
        if (state == 2) return;

        final File destFile = getApkFile(context);
        if (destFile.exists()) {
            boolean result = verifySign(gameInfo, destFile);

            if (result) {
                AppUtils.installApk(AppContext.application, destFile.getAbsolutePath());
                return;

            } else {
                // 删除重建
                destFile.delete();
            }
        }

        // 开始下载
        state = 2;
        // State is already 2 before the request is queued, so a second update call made before any
        // progress callback still returns early.
        DownloadRequest request = DownloadRequest.create(
                AppUtils.resolveCdnUrl(gameInfo.getDownloadUrl()),
                destFile.getAbsolutePath(),
                new DownloadRequest.DownloadCallback() {

                    @Override
                    public void onProgress(long current, long total) {
                        state = 2;

                    }

                    @Override
                    public void onCompleted(DownloadResult downloadResult) {
                        KwLog.logDebug("UpdateHelper", "onCompleted");
                        // State leaves 2 before the check runs, so a failed verification still
                        // allows a new update call. That call deletes the mismatched file and
                        // downloads again.
                        state = 3;

                        File file = downloadResult.getFile();
                        boolean result = verifySign(gameInfo, file);

                        if (result) {
                            AppUtils.installApk(AppContext.application, file.getAbsolutePath());

                        } else {
                            KwLog.logDebug("UpdateHelper", "下载文件签名校验失败");
                        }
                    }

                    @Override
                    public void onFailure(DownloadResult downloadResult) {
                        state = 1;
                        KwLog.logDebug("UpdateHelper", "onFailure");
                        ToastUtils.showToast("升级失败");
                    }
                }
        );
        KwHttpClient.getInstance().add(request);
    }

    // 校验包体完整性
    private static boolean verifySign(GameInfo gameInfo, File file) {
        String expectedSign = gameInfo != null ? gameInfo.getSign() : null;
        // With no expected sign the check fails, so a GameInfo without a sign never installs, and
        // each update call deletes the file and downloads it again.
        if (TextUtils.isEmpty(expectedSign)) {
            KwLog.logDebug("UpdateHelper", "check sign result|false|no sign");
            return false;
        }

        String fileSign = FileUtils.computeMd5(file);
        // String.equals makes the match exact, letter case included, so the sign must use the same
        // hex form as FileUtils.computeMd5 produces.
        boolean result = expectedSign != null && expectedSign.equals(fileSign);
        KwLog.logDebug("UpdateHelper", "check sign result|"
                + result + "|" + fileSign + "|" + expectedSign);

        return result;
    }

    public final int getState() {
        return state;
    }
}
