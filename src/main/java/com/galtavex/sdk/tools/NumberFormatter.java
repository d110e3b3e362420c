/*
 * Turns numbers and cent amounts into display strings, using BigDecimal for exact decimal
 * handling.
 */
package com.galtavex.sdk.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class NumberFormatter {

    /**
     * Uses the default HALF_EVEN rounding: formatFixed(0.125) gives "0.12" and 1.5 gives "1.50".
     */
    public static DecimalFormat formatter = new DecimalFormat("0.00");

    /**
     * 格式化, 保留两位小数, 多余位数直接舍去
     */
    public static String formatNumber(double v) {
        // BigDecimal.valueOf takes the decimal the double prints as, so 2.57 stays 2.57. ROUND_DOWN
        // cuts toward zero, so 2.567 gives "2.56", -2.567 gives "-2.56" and 3.0 gives "3".
        BigDecimal bd = BigDecimal.valueOf(v);
        if (isWholeNumber(bd)) {
            return String.valueOf(bd.intValue());
        } else {
            bd = bd.setScale(2, BigDecimal.ROUND_DOWN);
            // Printing through double drops trailing zeros, so 2.505 gives "2.5".
            return String.valueOf(bd.doubleValue());
        }
    }

    /**
     * 格式化 除以100
     */
    public static String formatCents(long cents, boolean alwaysDecimal) {
        BigDecimal bc = new BigDecimal(cents);
        // A long divided by 100 at scale 2 is always exact, so the rounding mode never changes the
        // value. 1999 gives "19.99"; 2000 gives "20", or "20.00" with alwaysDecimal; -50 gives
        // "-0.50".
        bc = bc.divide(new BigDecimal(100), 2, BigDecimal.ROUND_CEILING);
        if (alwaysDecimal || !isWholeNumber(bc)) {
            return bc.toString();
        } else {
            return String.valueOf(bc.intValue());
        }
    }

    /**
     * 是否是整数
     */
    private static boolean isWholeNumber(BigDecimal bd) {
        // 20.00 strips to 2E+1 with scale -1, so it counts as whole.
        return bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0;
    }

    public static String formatFixed(double v) {
        return formatter.format(v);
    }
}
