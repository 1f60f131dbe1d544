/*
 * Keeps one uid for the whole process; Logout sets it back to null.
 */
package prj.iyinghun.platform.sdk;

public final class UserInfo {
    private static final UserInfo instance = new UserInfo();
    /**
     * Volatile, so a uid set on one thread is seen by readers on other threads.
     */
    private volatile String uid;

    public static UserInfo getInstance() {
        return instance;
    }

    public String getUid() {
        return uid;
    }

    /** Set by the game's sign-in. */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public void Logout() {
        uid = null;
    }
}
