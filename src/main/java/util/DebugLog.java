/*
 * Reports whether DEBUG logging is enabled for the fixed TAG, and writes debug lines built by
 * concatenating parts.
 */
package util;

import android.util.Log;

/**
 * 调试日志：按本类标签的 DEBUG 级别开关。
 */
public final class DebugLog {

    public static final String TAG = "GameAssistant";

    private DebugLog() {
    }

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Logs unconditionally under the given tag, which may differ from TAG. Callers must check
     * isEnabled themselves.
     */
    public static void log(String tag, Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part);
        }
        Log.d(tag, text.toString());
    }
}
