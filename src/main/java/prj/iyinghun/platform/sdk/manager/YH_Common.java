/*
 * Keeps the game's main callback in one shared instance. StatisticsTest shows a kick reaching it
 * with status 6, and with it unset a kick only logs out.
 */
package prj.iyinghun.platform.sdk.manager;

import prj.iyinghun.platform.sdk.iapi.ICallback;

public final class YH_Common {
    private static final YH_Common instance = new YH_Common();
    private ICallback callback;

    public static YH_Common getInstance() {
        return instance;
    }

    public ICallback getCallback() {
        return callback;
    }

    /** The game's main callback. */
    public void setCallback(ICallback callback) {
        this.callback = callback;
    }
}
