// Stand-in for Lumberjack's ConsoleTree (not served here; Lumberjack puts it in Timber's package):
// a Timber tree that writes to logcat.
package timber.log;

import android.util.Log;

public class ConsoleTree extends Timber.Tree {
    private final boolean enabled;
    private final boolean withThreadName;

    /**
     * The filter is not applied; the app passes none.
     */
    public ConsoleTree(boolean enabled, boolean withThreadName, Object filter) {
        this.enabled = enabled;
        this.withThreadName = withThreadName;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (enabled) {
            Log.println(priority, tag, withThreadName ? "[" + Thread.currentThread().getName() + "] " + message : message);
        }
    }
}
