/*
 * Keeps the game's screen orientation in one shared instance. Until setOrientation runs, it
 * reports SCREEN_ORIENTATION_UNSPECIFIED (-1), which lets the system choose.
 */
package prj.iyinghun.platform.sdk.common;

import android.content.pm.ActivityInfo;

public final class SdkInfo {
    private static final SdkInfo instance = new SdkInfo();
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static SdkInfo getInstance() {
        return instance;
    }

    public int getOrientation() {
        return orientation;
    }

    /** The game's screen orientation, an ActivityInfo.SCREEN_ORIENTATION_* value. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
