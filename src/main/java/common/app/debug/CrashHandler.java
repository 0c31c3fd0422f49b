package common.app.debug;

import android.util.Log;

/**
 * Logs an uncaught exception and hands it on to the default handler that was installed before
 * this one, so the platform still reports the crash and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    /**
     * Must be created before it is installed, so the handler kept here is the previous one.
     */
    public CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The guard means a failure while logging still lets the crash reach the previous handler.
        try {
            Log.e("CrashHandler", "Uncaught exception in " + thread.getName(), throwable);
        } catch (Throwable ignored) {
        }
        // Skips a null handler, and skips itself, which would recurse without end if it had been
        // created after being installed.
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
