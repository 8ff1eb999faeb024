// Stand-in for Lumberjack's FileLoggingSetup (not served here): where, how and how much
// FileLoggingTree writes.
package com.michaelflisar.lumberjack;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileLoggingSetup {
    public enum Mode { NumberedFiles }

    private static final Pattern DATE = Pattern.compile("%d\\{([^}]*)\\}");

    final File folder;
    int logsToKeep;
    long sizeLimit;
    private String pattern;

    /**
     * The files go to the app's files folder, the one getFileStreamPath("") names.
     */
    public FileLoggingSetup(Context context) {
        folder = context.getFilesDir();
    }

    /**
     * Numbered files are the only mode.
     */
    public FileLoggingSetup withMode(Mode mode) {
        return this;
    }

    /**
     * The number of full files kept besides the one being written.
     */
    public FileLoggingSetup withLogsToKeep(int logsToKeep) {
        this.logsToKeep = logsToKeep;
        return this;
    }

    /**
     * %d{date format} is the time of the line, %msg the message and %n a line break.
     */
    public FileLoggingSetup withPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /**
     * A size such as "500KB", "10MB" or "1GB"; a bare number is bytes.
     */
    public FileLoggingSetup withNumberedFileSizeLimit(String size) {
        String s = size.trim().toUpperCase(Locale.US);
        int unit = s.endsWith("GB") ? 3 : s.endsWith("MB") ? 2 : s.endsWith("KB") ? 1 : 0;
        sizeLimit = Long.parseLong(s.replaceAll("[^0-9]", "")) << (10 * unit);
        return this;
    }

    String line(String message) {
        Matcher date = DATE.matcher(pattern);
        String line = !date.find() ? pattern : pattern.substring(0, date.start())
                + new SimpleDateFormat(date.group(1), Locale.US).format(new Date()) + pattern.substring(date.end());
        return line.replace("%n", "\n").replace("%msg", message);
    }
}
