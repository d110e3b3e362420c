/*
 * Static format checks for phone numbers, passwords and codes; each check compiles its regular
 * expression on every call.
 */
package com.galtavex.sdk.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字段内容校验工具类
 */
public final class Validators {

    public static boolean isPhoneNumber(String number) {
        // Accepts 11 digits grouped 3-3-5 or 3-4-4, the first group optionally in parentheses and
        // groups split by a dash or space, e.g. "(123) 4567 8901".
        Matcher grouped335 = Pattern.compile("^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$").matcher(number);
        Matcher grouped344 = Pattern.compile("^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$").matcher(number);
        return grouped335.matches() || grouped344.matches();
    }

    public static boolean isValidPassword(String password) {
        if (password.length() < 6) {
            return false;
        }

        if (password.length() > 20) {
            return false;
        }

        boolean result = !password.isEmpty();
        result = result && password.length() >= 6 && password.length() <= 20;
        // Only ASCII letters and digits pass.
        result = result && Pattern.compile("[A-Za-z0-9]+").matcher(password).matches();

        return result;
    }

    public static boolean isSixDigitCode(String code) {
        // Only the length is checked.
        return code != null && code.length() == 6;
    }

}
