/*
 * Strips repeated occurrences of one given character from both ends of a string.
 */
package com.galraria.util;

public final class StringUtil {

    /**
     * Counts leading then trailing matches; e.g. trim("//a/b//", '/') gives "a/b", a string made
     * only of sp becomes "" after the first pass, and null passes through.
     */
    public static String trim(String str, final char sp) {
        if (str == null) {
            return str;
        }
        int len = str.length();
        if (len == 0) {
            return str;
        }
        int p = 0;
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c != sp) {
                break;
            }
            p++;
        }
        if (p > 0) {
            str = str.substring(p);
        }
        len = str.length();
        if (len == 0) {
            return str;
        }
        p = 0;
        for (int i = (len - 1); i >= 0; i--) {
            char c = str.charAt(i);
            if (c != sp) {
                break;
            }
            p++;
        }
        if (p > 0) {
            str = str.substring(0, str.length() - p);
        }
        return str;
    }
}
