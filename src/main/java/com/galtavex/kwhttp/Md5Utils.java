/*
 * Turns a string into a 32-character lowercase hex MD5 digest. If MD5 is unavailable, it returns
 * the string's hashCode in decimal instead.
 */
package com.galtavex.kwhttp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {
    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] md5 = digest.digest();
            StringBuilder result = new StringBuilder();
            //循环每个字节 转化为两位十六进制
            for (int offset = 0; offset < md5.length; offset++) {
                // Masking turns a negative byte such as -1 into 255, which prints as "ff"; a small
                // value such as 10 prints as "a" and is padded to "0a".
                int i = md5[offset] & 0xFF;
                String itemStr = Integer.toHexString(i);
                if (itemStr.length() == 1) {
                    result.append("0").append(itemStr);
                } else {
                    result.append(itemStr);
                }
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(input.hashCode());
        }
    }
}
