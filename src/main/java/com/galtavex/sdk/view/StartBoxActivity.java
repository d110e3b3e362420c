/*
 * Opens a companion box app, and installs it first if it is missing. If the box package is
 * installed, startBox finds out whether a particular entry activity exists and launches the box
 * with the action and parameters from the intent. Otherwise the APK is downloaded into the app's
 * external download directory, its MD5 is compared with the expected value, and it is handed to
 * the system installer. startedInstall and firstResume carry the state across the installer
 * round-trip: a later onResume launches the box and clears the download directory, or fails if the
 * package is still absent.
 */
package com.galtavex.sdk.view;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.kwhttp.download.DownloadRequest;
import com.galtavex.kwhttp.download.DownloadResult;
import com.galtavex.sdk.data.GameBoxInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.BoxLauncher;
import com.galtavex.sdk.tools.FileUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;

import java.io.File;
import java.util.HashMap;

/**
 * 游戏盒启动
 */

public class StartBoxActivity extends FragmentActivity {

    /**
     * Non-null only when a download was queued. onDestroy cancels by the class-name tag, not
     * through this object.
     */
    private DownloadRequest downloadTask;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Set once the installer has been launched, so onResume can tell it is returning from the
     * installer.
     */
    private boolean startedInstall;

    private void installApk(File file) {
        AppUtils.installApk(this, file.getAbsolutePath());
        startedInstall = true;
    }

    /**
     * The cause is only logged; the user always sees the same generic toast, and the activity
     * closes.
     */
    private void failAndFinish(String cause) {
        KwLog.logDebug(StartBoxActivity.class.getSimpleName(), cause);
        ToastUtils.showToast(ResourceUtils.getString(this, "kw_open_box_fail"));
        finish();
    }

    private static boolean isBoxInstalled() {
        return AppUtils.isPackageInstalled(AppContext.application, BoxLauncher.getBoxPackage());
    }

    /**
     * Whether the named entry activity exists is passed on only as a boolean to launchBox. The
     * outer catch also absorbs failures such as a null activities array.
     */
    private void startBox() {
        String intentFilterActivityName = null;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(BoxLauncher.getBoxPackage(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                ActivityInfo[] activities = packageInfo.activities;
                for (ActivityInfo info : activities) {
                    if (info.name.equals("com.galtavex.box.module.main.IntentFilterActivity")) {
                        intentFilterActivityName = info.name;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (KwLog.isLogEnabled())
                e.printStackTrace();
        }


        if (getIntent() != null) {
            int action = getIntent().getIntExtra("sdk_key_action", 0);
            HashMap<String, Object> params =
                    (HashMap<String, Object>) getIntent().getSerializableExtra("sdk_key_params");
            // With no action extra the default is 0, so nothing is launched and the activity is
            // not finished here.
            if (action > 0) {
                KwLog.logDebug("StartBoxActivity", "start game box success = " + BoxLauncher.launchBox(this, action, params, intentFilterActivityName == null));
                finish();
            }
        } else {
            failAndFinish("getIntent() is null");
        }
    }

    /**
     * Compares MD5 digests of the file. A null info or an empty expected digest makes the check
     * pass without reading the file, and the comparison is case-sensitive.
     */
    static boolean verifySignature(GameBoxInfo gameBoxInfo, File file) {

        String targetMd5 = gameBoxInfo != null ? gameBoxInfo.getMd5() : null;
        if (TextUtils.isEmpty(targetMd5))
            return true;
        String apkMd5 = FileUtils.computeMd5(file);
        boolean ok = targetMd5 != null && targetMd5.equals(apkMd5);
        KwLog.logDebug("StartBoxActivity", "check sign result|" + ok + "|" + apkMd5 + "|" + targetMd5);
        return ok;
    }

    /**
     * The views exist only on the download path, so on the launch path these calls do nothing.
     */
    public final void updateProgress(final int percent) {
        if (progressBar != null)
            progressBar.setProgress(percent);

        if (progressText != null) {
            progressText.setText(ResourceUtils.getString(this, "kw_download_progress") + percent + "%");
        }
    }


    /**
     * Makes onResume skip the resume that follows onCreate, so only later resumes, such as a
     * return from the installer, trigger the install check.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            startedInstall = savedInstanceState.getBoolean("isStartInstall");
        }
        // The restored flag is cleared at once, so a recreated activity starts as if no install
        // were pending.
        if (startedInstall) {
            startedInstall = false;
        }
        // Installed already: launch and return without ever setting a layout.
        if (isBoxInstalled()) {
            startBox();
            return;
        }
        setContentView(ResourceUtils.getLayoutId(AppContext.application, "key_start_box_activity"));
        progressText = findViewById(ResourceUtils.getViewId(this, "tvProgress"));
        progressBar = findViewById(ResourceUtils.getViewId(this, "pb"));
        GameBoxInfo gameBoxInfo = UserStore.getStartInfo().getGameBoxInfo();
        // The download needs both a URL and an APK name, because the file name is built from the
        // latter.
        if (gameBoxInfo == null || TextUtils.isEmpty(gameBoxInfo.getDownloadUrl()) || TextUtils.isEmpty(gameBoxInfo.getApkName())) {
            failAndFinish(null);
            return;
        }
        KwLog.logDebug("StartBoxActivity", "startDownloadBox() called with: gameBoxInfo = [" + gameBoxInfo + "]");
        String fileName = gameBoxInfo.getApkName() + ".apk";
        final File file = new File(getExternalFilesDir("download"), fileName);
        // A file left over from an earlier run is reused if its digest matches; otherwise it is
        // deleted and downloaded again.
        if (file.exists()) {
            if (verifySignature(gameBoxInfo, file)) {
                installApk(file);
                return;
            } else {
                file.delete();
            }
        }
        // 新下载任务
        final GameBoxInfo finalGameBoxInfo = gameBoxInfo;
        KwLog.logDebug("downloadcheck", "startDownloadBox: ");
        downloadTask = DownloadRequest.create(getClass().getName(), AppUtils.resolveCdnUrl(gameBoxInfo.getDownloadUrl()), file.getAbsolutePath(),
                new DownloadRequest.DownloadCallback() {
                    /**
                     * 进度回调
                     */
                    @Override
                    public void onProgress(long totalBytes, long currentBytes) {
                        // Totals of 0 or less mean the size is unknown, so no update is made. The
                        // long multiplication avoids int overflow: 5,000,000 of 20,000,000 bytes
                        // gives 25.
                        if (totalBytes > 0 && currentBytes > 0) {
                            updateProgress((int) (currentBytes * 100 / totalBytes));
                        }
                    }

                    /**
                     * 下载成功完成
                     */
                    @Override
                    public void onCompleted(DownloadResult result) {
                        KwLog.logDebug("downloadcheck", "onCompleted: ");
                        // The completed file gets the same digest check as a cached one before it
                        // may be installed.
                        if (verifySignature(finalGameBoxInfo, file)) {
                            installApk(file);
                        } else {
                            failAndFinish("download check sign false");
                        }
                    }

                    /**
                     * 下载失败
                     */
                    @Override
                    public void onFailure(DownloadResult result) {
                        KwLog.logDebug("downloadcheck", "onFailure: ");
                        failAndFinish("download fail");
                    }
                });
        KwHttpClient.getInstance().add(downloadTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this class name, the same tag the download was created
        // with.
        if (downloadTask != null)
            KwHttpClient.getInstance().cancelAll(getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Suppresses the default close transition for this screen.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            KwLog.logDebug("test", "onSecondResume: ");
            // Only a resume after the installer was started is acted on; other later resumes
            // change nothing.
            if (startedInstall) {
                if (isBoxInstalled()) {
                    startBox();
                    File downloadFileDir = getExternalFilesDir("download");
                    if (downloadFileDir != null && downloadFileDir.isDirectory()) {
                        // Deletes every plain file in the download directory, not only the APK
                        // just installed.
                        for (File file : downloadFileDir.listFiles()) {
                            if (file.isFile()) {
                                file.delete();
                                KwLog.logDebug("clearDownloadHistory", "clearDownloadHistory: " + file.getName());
                            }
                        }
                    }
                } else {
                    failAndFinish("onResume isStartInstall true");
                }
            }
        }
        firstResume = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the installer flag under the key that onCreate reads back.
        outState.putBoolean("isStartInstall", startedInstall);
    }
}
