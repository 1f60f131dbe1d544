/*
 * Shared store for the app id and the current role map. UploadCrash sends the app id with each
 * error report.
 */
package prj.iyinghun.platform.sdk.manager;

import java.util.HashMap;

public final class ChannelManager {
    private static final ChannelManager instance = new ChannelManager();
    private String appID;
    /**
     * Held by reference, not copied, so later changes the caller makes to its map are seen here;
     * StatisticsTest relies on this when it clears the role.
     */
    private HashMap<String, String> role_info;

    public static ChannelManager getInstance() {
        return instance;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public HashMap<String, String> getRole_info() {
        return role_info;
    }

    /** The game's current role: "rid" role id, "sid" server id. */
    public void setRole_info(HashMap<String, String> role_info) {
        this.role_info = role_info;
    }
}
