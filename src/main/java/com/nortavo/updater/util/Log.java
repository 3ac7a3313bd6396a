/*
 * Sends all updater logging to android.util.Log under one fixed tag. Each level has a message-only
 * variant and a variant that also attaches a Throwable. Every public method passes its text
 * through buildMessage, which walks the current stack to prefix the message with the class and
 * method that called the logger.
 */
package com.nortavo.updater.util;

public class Log {
    /**
     * The single tag shared by every line, so filtering logcat on it shows all updater output
     * regardless of level.
     */
    protected static final String TAG = "NortavoUpdater";
    protected static final boolean LOGD = false;
    protected static final boolean LOGV = false;
    protected static final boolean OVERRIDE_CONFIG = true;

    protected static final boolean VENDING_LOGD = false;
    protected static final boolean VENDING_LOGV = false;

    /**
     * Logging helpers
     */
    public static void v(String msg) {
        android.util.Log.v(TAG, buildMessage(msg));
    }
    public static void v(String msg, Throwable tr) {
        android.util.Log.v(TAG, buildMessage(msg), tr);
    }

    public static void d(String msg) {
            android.util.Log.d(TAG, buildMessage(msg));
    }
    public static void d(String msg, Throwable tr) {
            android.util.Log.d(TAG, buildMessage(msg), tr);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, buildMessage(msg));
    }
    public static void i(String msg, Throwable tr) {
        android.util.Log.i(TAG, buildMessage(msg), tr);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, buildMessage(msg));
    }
    public static void w(String msg) {
        android.util.Log.w(TAG, buildMessage(msg));
    }
    public static void w(String msg, Throwable tr) {
        android.util.Log.w(TAG, buildMessage(msg), tr);
    }
    public static void w(Throwable tr) {
        // An empty message is passed, so the logged text is just the "Class.method(): " prefix
        // with the throwable attached.
        android.util.Log.w(TAG, buildMessage(""), tr);
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, buildMessage(msg), tr);
    }

    /**
     * Creates the log message and prefixes it with the calling class and method name.
     *
     * @param msg The message you would like logged.
     */
    protected static String buildMessage(String msg) {
        // Index 2 depends on the exact call depth. Frame 0 is buildMessage, frame 1 is the public
        // v/d/i/w/e wrapper, and frame 2 is the code that called the wrapper. Calling buildMessage
        // directly or adding another wrapper layer shifts the frames and reports the wrong caller.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];
        // For example, Log.v("storage state is mounted") inside Utils.hasStorage yields
        // "com.nortavo.updater.util.Utils.hasStorage(): storage state is mounted".
        return new StringBuilder().append(caller.getClassName()).append(".")
            .append(caller.getMethodName()).append("(): ").append(msg).toString();
    }
}
