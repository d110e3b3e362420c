/*
 * Static helpers shared by the SDK. Manifest meta-data values (app key, app id, version, base URL)
 * are read through getMetaDataString or getMetaDataInt and cached in static fields after a usable
 * read. Relative request paths become full URLs by being joined onto apiBaseUrl or cdnBaseUrl,
 * which getBaseUrl and the two setters can replace. Channel fields come from the name of a
 * "META-INF/kw_" entry inside the app's own APK; readChannelInfo parses that name once and caches
 * the result in channelInfo. The remaining methods wrap platform calls for device data, screen
 * orientation, package checks, and the install and uninstall screens.
 */
package com.galtavex.sdk.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.galtavex.sdk.data.ChannelInfo;

import java.io.IOException;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AppUtils {

    /**
     * Cache filled by getAppId. 0 means not loaded, so a missing or zero meta-data value is looked
     * up again on every call.
     */
    public static long appId;
    /**
     * Cache filled by getAppKey. While it is null or empty, each call reads the meta-data again.
     */
    public static String appKey;
    /**
     * Cache filled by getSdkVersion, under the same null-or-empty rule as appKey.
     */
    public static String sdkVersion;
    /**
     * Base that resolveApiUrl joins relative paths onto. getBaseUrl replaces it when the meta-data
     * is set, and setApiBaseUrl replaces it with any non-null value.
     */
    private static String apiBaseUrl = "https://oss.vendor.example/";
    /**
     * Base for resolveCdnUrl, replaced by getBaseUrl and setCdnBaseUrl under the same rules.
     */
    private static String cdnBaseUrl = "https://oss.vendor.example/";
    /**
     * Parsed channel fields cached by readChannelInfo. Once this is non-null, even as an empty
     * array, the APK is not scanned again.
     */
    public static String[] channelInfo;

    /**
     * Reads the app key from another installed package's meta-data. Returns null when the package
     * is unknown, when it has no meta-data, or when the key is missing or empty.
     */
    public static ChannelInfo getChannelInfo(String packageName, Context context) {
        String appKey = null;
        ApplicationInfo applicationInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                appKey = applicationInfo.metaData.getString("com.sfchannel.appkey");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(appKey) || applicationInfo == null) {
            return null;
        }
        return new ChannelInfo(appKey, packageName);
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * The meta-data value is cached as it is read, so when it is absent the PackageManager is
     * queried on every call.
     */
    public static String getAppKey(Context context) {
        if (TextUtils.isEmpty(appKey)) {
            String metaString = getMetaDataString(context, "com.sfchannel.appkey");
            KwLog.logDebug("getAppKey:" + metaString);
            appKey = metaString;
            return metaString;
        }
        return appKey;
    }

    /**
     * The backend base URL from the meta-data "com.sfchannel.baseurl", or null. When set, it is
     * also the api and cdn base URL until the start config gives others.
     */
    public static String getBaseUrl(Context context) {
        String url = getMetaDataString(context, "com.sfchannel.baseurl");
        // Only a non-empty value overrides both bases; a missing value leaves any earlier base in
        // place.
        if (!TextUtils.isEmpty(url)) {
            apiBaseUrl = url;
            cdnBaseUrl = url;
        }
        return url;
    }

    /**
     * Joins two path parts with exactly one File.separatorChar between them: "a/" + "/b", "a" +
     * "b" and "a/" + "b" all give "a/b". A null prefix gives null, and an empty suffix gives the
     * prefix. A non-null prefix must be non-empty, because its last character is read.
     */
    private static String joinPath(String prefix, String suffix) {
        if (prefix == null) {
            return null;
        }
        if (TextUtils.isEmpty(suffix)) {
            return prefix;
        }

        String tempPath;

        boolean prefixEndWithSeparator = prefix.charAt(prefix.length() - 1) == File.separatorChar;
        boolean suffixStartWithSeparator = suffix.charAt(0) == File.separatorChar;

        if (prefixEndWithSeparator && suffixStartWithSeparator) {
            tempPath = prefix.substring(0, prefix.length() - 1) + suffix;
        } else if (!prefixEndWithSeparator && !suffixStartWithSeparator) {
            tempPath = prefix + File.separator + suffix;
        } else {
            tempPath = prefix + suffix;
        }

        return tempPath;
    }

    /**
     * Fixes the activity to the orientation it is currently shown in, as computed by
     * getScreenOrientation. Failures of setRequestedOrientation are printed and ignored.
     */
    public static void applyScreenOrientation(Activity activity) {
        int orientation = getScreenOrientation(activity);
        try {
            activity.setRequestedOrientation(orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setApiBaseUrl(String absoluteUrl) {
        if (absoluteUrl != null) {
            apiBaseUrl = absoluteUrl;
        }
    }

    /**
     * Returns false for a null or empty name, and when the PackageManager does not know the
     * package (that exception is printed).
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        if (packageName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * Combines the configuration orientation with the display rotation to pick a fixed
     * ActivityInfo orientation, so the reversed variants are kept. For example, landscape at
     * ROTATION_270 gives SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and portrait at ROTATION_180 gives
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenOrientation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        Configuration cfg = activity.getResources().getConfiguration();
        int orientation = cfg.orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            default:
        }
        // Any other configuration orientation, such as undefined, falls back to landscape.
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * 获取APP编号
     */
    public static long getAppId(Context context) {
        // getMetaDataInt returns 0 when the key is missing, which keeps this cache at its
        // not-loaded value and repeats the lookup on the next call.
        if (appId == 0){
            int appId = getMetaDataInt(context, "com.sfchannel.appid");
            KwLog.logDebug("getAppId:" + appId);
            AppUtils.appId = appId;
            return appId;
        }

        return appId;
    }

    /**
     * 获取硬件厂商
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Anything starting with "http", including "https", is returned unchanged; any other path is
     * joined onto apiBaseUrl. relativeUrl must be non-null. Example: base "x/" with "api/login"
     * gives "x/api/login".
     */
    public static String resolveApiUrl(String relativeUrl) {
        if (relativeUrl.startsWith("http")) {
            return relativeUrl;
        }
        return joinPath(apiBaseUrl, relativeUrl);
    }

    /**
     * 安装APK
     */
    public static void installApk(Context context, String filePath) {
        // On Android N and later, the file is shared through FileProvider under the authority
        // package name plus ".download". That authority must be declared with a path covering
        // filePath. Earlier versions use a file URI instead.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(filePath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so it must run before the addFlags call below or the
            // new-task flags would be lost. It also grants the installer read access to the
            // content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".download", file);
        }else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        // NEW_TASK lets a non-Activity context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * Returns the device's Android API level as the platform's string field, not a version of this
     * SDK.
     */
    public static String getSdkVersionCode() {
        return Build.VERSION.SDK;
    }

    /**
     * Returns the first channel field, or "DefaultChannel" when there is no channel entry or it
     * has no fields.
     */
    public static String getChannelName(Context context) {
        String[] infos = readChannelInfo(context);
        if (infos != null && infos.length > 0) {
            return infos[0];
        }
        return "DefaultChannel";
    }

    /**
     * appId is used as the package name in a "package:" URI for the system uninstall screen. If
     * that screen cannot be started, the error is printed and shown as a toast.
     */
    public static void uninstallApp(Context context, String appId) {
        try {
            //调起系统卸载界面
            Uri packageUri = Uri.parse("package:" + appId);
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            context.startActivity(uninstallIntent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast("卸载失败");
        }
    }

    public static void setCdnBaseUrl(String cdnBaseUrl) {
        if (cdnBaseUrl != null) {
            AppUtils.cdnBaseUrl = cdnBaseUrl;
        }
    }

    /**
     * Returns the second channel field, or "0".
     */
    public static String getSubpackageId(Context context) {
        String[] infos = readChannelInfo(context);
        if (infos != null && infos.length > 1) {
            return infos[1];
        }
        return "0";
    }

    /**
     * Reads a String from this app's own meta-data. Any Throwable, including the one raised when
     * the manifest has no meta-data bundle, is logged and gives null.
     */
    private static String getMetaDataString(Context context, String key) {
        try {
            PackageManager manager
                    = context.getPackageManager();
            ApplicationInfo applicationInfo
                    = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString(key);
        } catch (Throwable e) {
            KwLog.logDebug("getMetaDataString Throwable:" + e.getMessage());
        }

        return null;
    }

    /**
     * Same rules as resolveApiUrl, but joined onto cdnBaseUrl.
     */
    public static String resolveCdnUrl(String relativeUrl) {
        if (relativeUrl.startsWith("http")) {
            return relativeUrl;
        }

        return joinPath(cdnBaseUrl, relativeUrl);
    }

    /**
     * True only when the brand, lowercased, equals the one fixed name and the API level is exactly
     * P (28). The model is read only for the null check.
     */
    public static boolean isXiaomiPie() {
        String manufacturer = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        if (manufacturer == null || model == null) {
            return false;
        }
        if ("xiaomi".equals(manufacturer.toLowerCase()) && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return true;
        }
        return false;
    }

    /**
     * Int counterpart of getMetaDataString. A missing key, a failure or an absent bundle all give
     * 0.
     */
    private static int getMetaDataInt(Context context, String key) {
        try {
            PackageManager manager
                    = context.getPackageManager();
            ApplicationInfo applicationInfo
                    = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getInt(key);
        } catch (Throwable e) {
            KwLog.logDebug("getMetaDataInt Throwable:" + e.getMessage());
        }

        return 0;
    }

    /**
     * Returns the third channel field, or "0".
     */
    public static String getPackageId(Context context) {
        String[] infos = readChannelInfo(context);
        if (infos != null && infos.length > 2) {
            return infos[2];
        }
        return "0";
    }

    /**
     * Returns the app's display label as a String, or null when the label is null.
     */
    public static String getAppLabel(Context context) {
        CharSequence text = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        return text != null ? text.toString() : null;
    }

    /**
     * 获取APK下载目录
     */
    public static File getDownloadDir(Context context) {
        // With emulated external storage, this is the app-specific external "download" directory,
        // which the platform may return as null when storage is unavailable. Otherwise it is
        // files/download in internal storage, created with a single mkdir whose result is not
        // checked.
        File extDir;
        // 判断外部存储是否为内置模拟存储
        if (Environment.isExternalStorageEmulated()) {
            extDir = context.getExternalFilesDir("download");
        } else {
            extDir = new File(context.getFilesDir(), "download");
            if (!extDir.exists()) {
                extDir.mkdir();
            }
        }
        return extDir;
    }

    /**
     * Lazy like getAppKey: an absent version is not cached and is re-read on each call.
     */
    public static String getSdkVersion(Context context) {
        if (TextUtils.isEmpty(sdkVersion)) {
            String version = getMetaDataString(context, "com.sfchannel.version");
            KwLog.logDebug("getSdkVersion:" + version);
            sdkVersion = version;
            return version;
        }else {
            return sdkVersion;
        }
    }

    /**
     * True when the running-process list holds an entry with this pid whose name equals the
     * package name. Any exception, such as one from a null process list, gives false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();

            String mainProcessName = context.getPackageName();
            int pid = android.os.Process.myPid();

            for (ActivityManager.RunningAppProcessInfo info : processInfo) {
                if (info.pid == pid && Md5Utils.equalsSafe(mainProcessName, info.processName)) {
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Finds the first APK entry whose name starts with "META-INF/kw_", splits it on "_" and drops
     * the first piece. Example: "META-INF/kw_store_12_34" gives ["store", "12", "34"], so
     * getChannelName returns "store", getSubpackageId "12" and getPackageId "34". With no such
     * entry, null is returned and not cached, so the next call scans the APK again.
     */
    private static String[] readChannelInfo(Context context) {
        if (channelInfo != null) {
            return channelInfo;
        }
        // 第一步：得到当前应用的apk文件
        String apkPath = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        String channelStr = null;
        try {
            zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                // Entries are visited in ZIP order, and the first match wins.
                if (entryName.startsWith("META-INF/kw_")) {
                    channelStr = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The ZIP is closed on every path, including after a read error.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (channelStr == null) {
            return null;
        }

        String[] strings = channelStr.split("_");
        // split drops trailing empty strings, so "META-INF/kw_" yields one piece and an empty
        // array is cached.
        if (strings.length < 2) {
            channelInfo = new String[0];
        } else {
            channelInfo = Arrays.copyOfRange(strings, 1, strings.length);
        }
        return channelInfo;
    }

}
