/*
 * Builds one string from an exception and its whole cause chain, formatting each link through a
 * pluggable IExceptionToString and joining the pieces from the outermost exception inward.
 */
package com.galraria.util;

public class ExceptionMessage {
    public interface IExceptionToString {
        public abstract String toString(final Throwable ex);
    }

    public static String fetchMessage(final Throwable ex, final IExceptionToString onGetMsg) {
        StringBuffer msg = new StringBuffer();
        Throwable tex = ex;
        // Follows getCause until null, so a null ex gives an empty string.
        while (tex != null) {
            msg.append(onGetMsg.toString(tex));
            tex = tex.getCause();
        }
        return msg.toString();
    }

    public static String fetchMessage(final Throwable ex) {
        return fetchMessage(ex, new IExceptionToString() {
            @Override
            public String toString(Throwable ex) {
                String msg = ex.getMessage();
                // A null or empty message adds nothing; e.g. a wrapper "load failed" caused by
                // "disk full" yields "load failed\ndisk full\n".
                return msg == null || msg.length() <= 0 ? "" : String.format("%s\n", ex.getMessage());
            }
        });
    }

    public static String fetchMessageWithExName(final Throwable ex) {
        return fetchMessage(ex, new IExceptionToString() {
            @Override
            public String toString(Throwable ex) {
                // Every link contributes its class name, and a null message prints as "null".
                return String.format("%s:%s\n", ex.getClass().getName(), ex.getMessage());
            }
        });
    }

}
