/*
 * Produces lowercase hex MD5 digests of bitmaps and strings through the shared toHex helper, and
 * offers a null-tolerant equality check. If MD5 is unavailable, each hash method returns the
 * decimal hashCode of its input instead, a different format from the 32-character hex digest.
 */
package com.galtavex.sdk.tools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public final class Md5Utils {

    public static String md5OfBitmap(Bitmap bitmap) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The digest covers the JPEG encoding at quality 100, not the raw pixels, so the
            // result depends on the encoder's output.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            md5.update(baos.toByteArray());

            byte[] digest = md5.digest();
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(bitmap.hashCode());
        }
    }

    public static String md5OfString(String data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data.getBytes());

            byte[] digest = md5.digest();
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(data.hashCode());
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a signed byte to 0..255: byte -1 becomes 255 and prints "ff",
            // where without the mask it would print "ffffffff".
            String hex = Integer.toHexString(bytes[i] & 0XFF);
            if (hex.length() == 1) {
                // 每个字节8为，转为16进制标志，2个16进制位
                builder.append('0');
            }

            builder.append(hex);
        }

        return builder.toString();
    }

    public static boolean equalsSafe(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;

        } else {
            return o1.equals(o2);
        }
    }

}
