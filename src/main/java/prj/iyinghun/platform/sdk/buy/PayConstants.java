/*
 * Holds PayChannel, whose only value, UNKNOWN, PayManager.pay writes to the log.
 */
package prj.iyinghun.platform.sdk.buy;

public final class PayConstants {

    public enum PayChannel {
        UNKNOWN
    }
}
