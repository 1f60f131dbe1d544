/*
 * Callback through which a status code and a JSON payload reach the game.
 */
package prj.iyinghun.platform.sdk.iapi;

import org.json.JSONObject;

public interface ICallback {
    void onFinished(int status, JSONObject data);
}
