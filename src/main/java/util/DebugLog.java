package util;

import android.util.Log;

/**
 * Warnings tagged with the simple class name of the object that reports them.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void warn(Object source, String message) {
        Log.w(source.getClass().getSimpleName(), message);
    }
}
