package com.lanrolio.util;

import java.util.Locale;

public class Utils {
    /**
     * <p>为null或都是空格，true
     * <p>否则，false
     * @param str
     * @return boolean
     */
    public static boolean isBlank(String str) {
        // trim() strips every character at or below a space, so tabs and newlines also count as
        // blank.
        return str == null || str.trim().equals("");
    }
    /**
     * <p>为null或都是空格，null
     * <p>否则，去除前后空格后的字符串
     * @param str
     * @return null or trim string
     */
    public static String trimToNull(String str) {
        String after = null;
        if (str != null && !str.trim().equals("")) {
            after = str.trim();
        }
        return after;
    }

    /**
     * 字符串比较，不考虑大小写
     * @param str1
     * @param str2
     * @return boolean
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        if (str1!=null && str2!=null) {
            // Uses the device's default locale, so letters with locale-specific case rules can
            // compare differently between devices.
            str1 = str1.toUpperCase(Locale.getDefault());
            str2 = str2.toUpperCase(Locale.getDefault());
        }
        // Two nulls are equal; one null is never equal to a non-null string.
        return str1!=null ? str1.equals(str2) : str2==null;
    }

    /**
     * 先trim 再比较
     * @param str1
     * @param str2
     * @return
     */
    public static boolean equalsIgnoreAll(String str1, String str2) {
        // A blank string and null both become null here, so "  " equals null.
        return equalsIgnoreCase(Utils.trimToNull(str1), Utils.trimToNull(str2));
    }
}
