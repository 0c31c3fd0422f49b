package common.util.log;

import android.util.Log;

/**
 * App log helper on android.util.Log: log() writes at info level, debug() at debug level.
 */
public class Logger {

    public static void log(String tag, String msg) {
        // Joining with "" turns a null message into the text "null".
        Log.i(tag, "" + msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, "" + msg);
    }
}
