// Stand-in for the outside utility library's toast helper: only the member this project calls.
package com.ibingniao.sdk.utils_sdk.ui;

import android.app.ActivityThread;
import android.widget.Toast;

public final class ToastUtils {

    /** Shows text in a short Toast on the application context; called on the UI thread. */
    public static void showText(String text) {
        Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_SHORT).show();
    }
}
