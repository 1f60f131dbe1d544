/*
 * Web client for the payment WebView. It keeps every navigation inside the same view, cancels
 * loads that hit an SSL error, and forwards page-finished and load-error events to the page
 * listener, which must be set before loading begins.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import prj.iyinghun.platform.sdk.ui.mwebview.WebPageHost;

public final class PayWebViewClient extends WebViewClient {
    private WebPageHost.WebPageListener pageListener;

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageListener.onPageFinished();
    }

    public final void setPageListener(WebPageHost.WebPageListener listener) {
        this.pageListener = listener;
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        pageListener.onLoadError(errorCode, description, failingUrl);
    }
}
