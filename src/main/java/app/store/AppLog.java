/*
 * A single shared instance writes debug, error, info and verbose messages to the Android log under
 * one tag, each prefixed with the caller's thread and source position.
 */
package app.store;

import android.util.Log;

/*
 * app内部日志类，仅在debugEnabled置为true的情况下输出日志
 * 
 */
public class AppLog {

    private static AppLog instance = new AppLog();
    private String tag = "AppStore";

    // 是否开启打印
    private static boolean debugEnabled;

    /**
     * Produces, for example, "[main(1): Foo.java:42] - saved"; the message is left unchanged if no
     * caller frame is found.
     */
    private String withCaller(String message) {
        String callerLocation = callerLocation();
        if (callerLocation != null) {
            message = callerLocation + " - " + message;
        }
        return message;
    }

    private String callerLocation() {
        StackTraceElement[] elements = Thread.currentThread()
                .getStackTrace();
        if (elements == null) {
            return null;
        }
        // Frames run from the innermost call outward, so skipping native frames, Thread's own
        // getStackTrace frame and every AppLog frame leaves the first outside caller.
        for (StackTraceElement e : elements) {
            if (!e.isNativeMethod()
                    && !e.getClassName().equals(Thread.class.getName())
                    && !e.getClassName().equals(AppLog.class.getName())) {
                return "[" + Thread.currentThread().getName() + "("
                        + Thread.currentThread().getId() + "): "
                        + e.getFileName() + ":" + e.getLineNumber() + "]";
            }
        }
        return null;
    }

    public static AppLog getInstance() {
        return instance;
    }

    private AppLog() {
    }

    /**
     * The flag is checked first, so the stack walk costs nothing when logging is off.
     */
    public void debug(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.d(tag, message);
        }
    }

    public void error(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.e(tag, message);
        }
    }

    public void info(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.i(tag, message);
        }
    }

    public void verbose(String message) {
        if (debugEnabled) {
            message = withCaller(message);
            Log.v(tag, message);
        }
    }
}
