// Stand-in for Lumberjack's FileLoggingTree (not served here): a Timber tree that appends each line
// to log_0.log and rolls it to log_1.log ... when it reaches the setup's size limit.
package com.michaelflisar.lumberjack;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {
    private final boolean enabled;
    private final FileLoggingSetup setup;

    /**
     * The filter is not applied; the app passes none.
     */
    public FileLoggingTree(boolean enabled, FileLoggingSetup setup, Object filter) {
        this.enabled = enabled;
        this.setup = setup;
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        if (!enabled) {
            return;
        }
        File current = file(0);
        if (current.length() >= setup.sizeLimit) {
            file(setup.logsToKeep).delete();
            for (int i = setup.logsToKeep - 1; i >= 0; i--) {
                file(i).renameTo(file(i + 1));
            }
        }
        try (FileWriter writer = new FileWriter(current, true)) {
            writer.write(setup.line(message));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File file(int number) {
        return new File(setup.folder, "log_" + number + ".log");
    }
}
