// Stand-in for Lumberjack's DefaultLogFormatter (not served here): names the calling class in the
// tag and its method and line in front of the message.
package com.michaelflisar.lumberjack.formatter;

public class DefaultLogFormatter {
    private final int classNameParts;
    private final boolean withMethod;
    private final boolean withLine;

    /**
     * The tag keeps the last classNameParts parts of the caller's full class name.
     */
    public DefaultLogFormatter(int classNameParts, boolean withMethod, boolean withLine) {
        this.classNameParts = classNameParts;
        this.withMethod = withMethod;
        this.withLine = withLine;
    }

    public String tag(StackTraceElement caller) {
        String[] parts = caller.getClassName().split("\\.");
        StringBuilder tag = new StringBuilder(parts[parts.length - 1]);
        for (int i = parts.length - 2; i >= Math.max(0, parts.length - classNameParts); i--) {
            tag.insert(0, parts[i] + ".");
        }
        return tag.toString();
    }

    public String message(StackTraceElement caller, String message) {
        String where = (withMethod ? caller.getMethodName() : "") + (withLine ? ":" + caller.getLineNumber() : "");
        return where.isEmpty() ? message : "[" + where + "] " + message;
    }
}
