/*
 * Chrome client for the payment WebView that keeps the default progress handling and stores the
 * page listener that PayWebView hands to both of its clients.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import prj.iyinghun.platform.sdk.ui.mwebview.WebPageHost;

public final class PayWebChromeClient extends WebChromeClient {
    private WebPageHost.WebPageListener listener;

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    public final void setPageListener(WebPageHost.WebPageListener listener) {
        this.listener = listener;
    }
}
