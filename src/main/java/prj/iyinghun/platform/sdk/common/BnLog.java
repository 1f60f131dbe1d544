/*
 * Thin wrappers over android.util.Log that file every message under the one tag "BnLog"; both
 * catchLog forms log at error level with the throwable's stack trace.
 */
package prj.iyinghun.platform.sdk.common;

import android.util.Log;

public final class BnLog {
    private static final String TAG = "BnLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void catchLog(Throwable t) {
        Log.e(TAG, "catch", t);
    }

    public static void catchLog(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
