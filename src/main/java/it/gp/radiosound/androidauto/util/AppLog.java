/*
 * Static logging helpers that pass an android.util.Log priority to one shared log method. That
 * method checks the level first, then joins the message parts into one string, appending a stack
 * trace when one is given.
 */
package it.gp.radiosound.androidauto.util;

import android.util.Log;

public class AppLog {
    public static void debug(String tag, Object... objects) {
        AppLog.log(tag, Log.DEBUG, null, objects);
    }

    public static void error(String tag, Throwable throwable, Object... objects) {
        AppLog.log(tag, Log.ERROR, throwable, objects);
    }

    public static void error(String tag, Object... objects) {
        AppLog.log(tag, Log.ERROR, null, objects);
    }

    public static void info(String tag, Object... objects) {
        AppLog.log(tag, Log.INFO, null, objects);
    }

    /**
     * priority is an android.util.Log level, from 2 for verbose up to 6 for error. A null varargs
     * array logs nothing. Nothing is formatted unless the tag is loggable at that level.
     */
    public static void log(String tag, int priority, Throwable throwable, Object... message) {
        String message2;
        if (message == null) return;

        if (!Log.isLoggable(tag, priority)) return;

        // With one part and no throwable, the part is passed through unchanged through its
        // toString, and a null part gives a null message.
        if (throwable == null && message.length == 1) {
            message2 = message[0] == null ? null : message[0].toString();
        } else {
            StringBuilder sb = new StringBuilder();
            int count = message.length;
            for (int i = 0; i < count; ++i) {
                Object object = message[i];
                // StringBuilder.append(Object) writes each part back to back with no separator,
                // and a null part becomes the text "null". For example, info(tag, "count=", 3)
                // logs "count=3".
                sb.append(object);
            }
            if (throwable != null) {
                sb.append("\n");
                sb.append(Log.getStackTraceString(throwable));
            }
            message2 = sb.toString();
        }
        Log.println(priority, tag, message2);
    }

    public static void verbose(String tag, Object... objects) {
        AppLog.log(tag, Log.VERBOSE, null, objects);
    }

    public static void warn(String tag, Object... objects) {
        AppLog.log(tag, Log.WARN, null, objects);
    }
}
