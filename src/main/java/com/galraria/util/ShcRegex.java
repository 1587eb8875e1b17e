/*
 * Wraps a compiled Pattern and adds replace, which rebuilds text by passing each match and its
 * Matcher to an OnReplace callback.
 */
package com.galraria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShcRegex {
    private Pattern m_ptn = null;
    public ShcRegex(String regular, int flag) {
        m_ptn = Pattern.compile(regular, flag);
    }

    public Pattern getPattern() {
        return m_ptn;
    }

    public Matcher matcher(String data) {
        return m_ptn.matcher(data);
    }

    /**
     * Text between matches is copied unchanged, and null or empty text is returned as is; e.g.
     * pattern \d+ on "a12b3" with a callback returning "#" gives "a#b#".
     */
    public String replace(String text, OnReplace onReplace) {
        if (text == null || text.length() == 0) {
            return text;
        }
        int start = 0;
        StringBuilder sb = new StringBuilder();
        Matcher mres = m_ptn.matcher(text);
        while (mres.find()) {
            int s = mres.start();
            int e = mres.end();
            sb.append(text.substring(start, s));
            sb.append(onReplace.replace(text.substring(s, e), mres));
            start = e;
        }
        int tl = text.length();
        // Appends the tail only if characters remain after the last match.
        if (start <= (tl - 1)) {
            sb.append(text.substring(start, tl));
        }
        return sb.toString();
    }

    public static interface OnReplace {
        public abstract String replace(final String source, final Matcher m);
    }

}
