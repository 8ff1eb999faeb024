// Stand-in for Lumberjack's L (not served here): logs through Timber with the caller named by the
// log formatter.
package com.michaelflisar.lumberjack;

import com.michaelflisar.lumberjack.formatter.DefaultLogFormatter;

import timber.log.Timber;

public class L {
    private static DefaultLogFormatter formatter = new DefaultLogFormatter(1, false, false);

    public static void setLogFormatter(DefaultLogFormatter logFormatter) {
        formatter = logFormatter;
    }

    /**
     * Formats with String.format only when args are given, as Timber does.
     */
    public static void d(String message, Object... args) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Timber.tag(formatter.tag(caller)).d(formatter.message(caller, message), args);
    }
}
