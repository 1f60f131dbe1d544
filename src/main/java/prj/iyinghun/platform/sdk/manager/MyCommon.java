/*
 * Builds the JSON objects handed to callbacks, {"msg"} or {"msg", "code", "data"}, and shows short
 * toasts; jsonData logs where, code and msg first.
 */
package prj.iyinghun.platform.sdk.manager;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.BnLog;

public final class MyCommon {

    /** Shows a toast on the activity's UI thread; safe to call from any thread. */
    public static void showText(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static JSONObject jsonMsg(String msg) {
        JSONObject json = new JSONObject();
        try {
            // The catch only logs, so callers always get an object back, at worst an empty one.
            json.put("msg", msg);
        } catch (Throwable e) {
            BnLog.catchLog(e);
        }
        return json;
    }

    public static JSONObject jsonData(String msg, Object data, int code, String where) {
        BnLog.d(where + ", code: " + code + ", msg: " + msg);
        JSONObject json = jsonMsg(msg);
        try {
            json.put("code", code);
            // When data is null, org.json's put removes the key instead of storing null, so the
            // result then holds only msg and code.
            json.put("data", data);
        } catch (Throwable e) {
            BnLog.catchLog(e);
        }
        return json;
    }
}
