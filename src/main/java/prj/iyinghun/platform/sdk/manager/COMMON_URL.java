/*
 * Mutable static endpoints. UploadCrash reads ERROR_URL at each call, so tests can point these at
 * a MockWebServer before anything sends.
 */
package prj.iyinghun.platform.sdk.manager;

public final class COMMON_URL {

    /** The SDK server's addresses; the host points them at its server. */
    public static final class URL {
        public static String BUY_URL = "https://sdk.example.com/pay/buy";
        public static String KICK_URL = "https://sdk.example.com/user/kick";
        public static String ERROR_URL = "https://sdk.example.com/statistics/error";
    }
}
