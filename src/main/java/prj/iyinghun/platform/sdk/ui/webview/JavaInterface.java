/*
 * Bridge object whose @JavascriptInterface methods the page's script calls. Each method forwards
 * straight to QuitListener or WebPayListener and does no threading of its own. WebView runs these
 * calls on a background thread rather than the UI thread, so listeners must move to the UI thread
 * before they touch views.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.webkit.JavascriptInterface;

/** The bridge the pay page calls as "android". */
public final class JavaInterface {
    private QuitListener quitListener;
    private WebPayListener webPayListener;

    public interface QuitListener {
        void onQuitRequested();

        void onBackToGame();

        void onBackToLastPage();

        void showPayQuitDialog();
    }

    public interface WebPayListener {
        void onPayInvoke(int channelCode, String data);

        void onPayResult(int result);
    }

    public void setQuitInterface(QuitListener listener) {
        quitListener = listener;
    }

    public void setWebPayInterface(WebPayListener listener) {
        webPayListener = listener;
    }

    @JavascriptInterface
    public void quit() {
        // Both listeners have to be set before the page calls in, because each method uses its
        // field directly.
        quitListener.onQuitRequested();
    }

    @JavascriptInterface
    public void back2Game() {
        quitListener.onBackToGame();
    }

    @JavascriptInterface
    public void back2LastPage() {
        quitListener.onBackToLastPage();
    }

    @JavascriptInterface
    public void showPayQuitDialog() {
        quitListener.showPayQuitDialog();
    }

    @JavascriptInterface
    public void invokePay(int channelCode, String data) {
        webPayListener.onPayInvoke(channelCode, data);
    }

    @JavascriptInterface
    public void payResult(int result) {
        webPayListener.onPayResult(result);
    }
}
