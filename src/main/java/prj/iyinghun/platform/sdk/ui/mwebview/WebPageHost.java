/*
 * Holds WebPageListener, for page-finished, ready and load-error (code, message, URL) events.
 */
package prj.iyinghun.platform.sdk.ui.mwebview;

public interface WebPageHost {

    interface WebPageListener {
        void onPageFinished();

        void onReady();

        void onLoadError(int errorCode, String errMsg, String failingUrl);
    }
}
