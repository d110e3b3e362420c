/*
 * Produces a device id that stays the same for one install. The first result is stored under
 * "deviceId" in the "HbDeviceId" preferences and returned on later calls. To build it,
 * generateDeviceId takes the first of the hardware serial, telephony id and ANDROID_ID that
 * isValidId accepts, and turns it into a name-based UUID. When none passes, a random UUID is
 * stored and used instead.
 */
package com.galtavex.sdk.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceIdHelper {

    public static final String TAG = "DeviceIdHelper";

    /**
     * From Android O on, Build.getSerial needs a phone-state permission; its SecurityException,
     * like any other exception, gives null.
     */
    private static String getSerialNumber() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial();
            } else {
                return Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("HbDeviceId", Context.MODE_PRIVATE);
        String uuid = sp.getString("deviceId", null);

        if (TextUtils.isEmpty(uuid)) {
            uuid = generateDeviceId(context);
            // apply writes asynchronously, so the value is in memory at once but reaches disk
            // later.
            context.getSharedPreferences("HbDeviceId", Context.MODE_PRIVATE)
                    .edit()
                    .putString("deviceId", uuid)
                    .apply();
        }
        KwLog.logDebug(TAG, "getDeviceId() called with: finalID = [" + uuid + "]");
        return uuid;
    }

    /**
     * Rejects null or empty ids, ids under 5 characters, ids containing "unknown" in any case, and
     * ids where one character makes up half or more. Example: "abc123" has length 6 and a top
     * count of 1, ratio 6, so it is valid. "aaabbc" has a top count of 3, ratio exactly 2, so it
     * is rejected.
     */
    private static boolean isValidId(String id) {
        if (!TextUtils.isEmpty(id)) {
            if (id.length() < 5) {
                return false;
            }
            if (id.toLowerCase().contains("unknown")) {
                return false;
            }
            final Map<String, Integer> map = new HashMap<>();
            if (!TextUtils.isEmpty(id)) {
                char[] chars = id.toCharArray();
                Integer maxCount = 0;
                for (int i = 0; i < chars.length; i++) {
                    char c = id.charAt(i);
                    String key = String.valueOf(c);
                    if (!map.containsKey(key)) {
                        Integer count = 0;
                        // A character is counted only at its first occurrence, with the map
                        // guarding later ones, so counting from i onward covers all its
                        // occurrences.
                        for (int j = i; j < chars.length; j++) {
                            if (c == chars[j]) {
                                count++;
                            }
                        }
                        if (maxCount == 0) {
                            maxCount = count;
                        }
                        if (maxCount < count) {
                            maxCount = count;
                        }
                        map.put(key, count);
                    }
                }
                if (((float) chars.length / maxCount) > 2) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String generateDeviceId(Context context) {
        // 依次尝试 SERIAL、IMEI、ANDROID_ID
        final int verCode = Build.VERSION.SDK_INT;
        // All three sources are read up front, even when the serial ends up being used.
        String serial = getSerialNumber();
        String androidId = getAndroidId(context);
        String telephonyDeviceId = getTelephonyDeviceId(context);
        String id = null;

        if (verCode >= Build.VERSION_CODES.GINGERBREAD) {
            if (isValidId(serial)) {
                id = serial;
            }
        }

        if (id == null) {
            if (isValidId(telephonyDeviceId)) {
                id = telephonyDeviceId;
            } else {
                if (!isValidId(androidId)) {
                    id = null;
                } else {
                    // 排除固定的无效 ANDROID_ID
                    if (androidId.contains("9774d56d682e549c")) {
                        id = null;
                    } else {
                        id = androidId;
                    }
                }

            }
        }

        String finalId;

        try {
            // When no source passed, id is null. getBytes then throws, and the catch leaves
            // finalId null, which selects the random-UUID path below.
            byte[] bytes = id.getBytes("utf-8");
            // The UUID is name-based, so the same source id always gives the same UUID.
            finalId = UUID.nameUUIDFromBytes(bytes).toString();

        } catch (Exception e) {
            e.printStackTrace();
            finalId = null;
        }

        if (finalId == null) {
            // Reached from getDeviceId only when the stored value was empty, so a new random UUID
            // is normally written here and then stored again by the caller.
            SharedPreferences sp = context.getSharedPreferences("HbDeviceId", Context.MODE_PRIVATE);
            String uuid = sp.getString("deviceId", null);

            // 无法取到设备标识时，采用随机UUID
            if (TextUtils.isEmpty(uuid)) {
                // Upper case, unlike the lower-case name-based UUIDs.
                uuid = UUID.randomUUID().toString().toUpperCase();
                context.getSharedPreferences("HbDeviceId", Context.MODE_PRIVATE).edit().putString("deviceId", uuid).apply();
            }
            finalId = uuid;
        }

        return finalId;
    }

    /**
     * Returns null when the telephony service throws, for example without the phone-state
     * permission.
     */
    @SuppressLint("MissingPermission")
    private static String getTelephonyDeviceId(Context context) {
        String deviceId;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = null;
        }
        return deviceId;
    }

    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
