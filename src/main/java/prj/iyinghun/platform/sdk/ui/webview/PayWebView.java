/*
 * WebView set up for the payment page. It enables JavaScript, automatic window opening, the app
 * cache and cookies, exposes a JavaInterface bridge to page scripts as "android", and attaches its
 * own web and chrome clients. The bridge is one static instance shared by every PayWebView, so the
 * static quit and pay listener setters apply to whichever view is on screen. setPageListener
 * passes one listener to both clients.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import prj.iyinghun.platform.sdk.ui.mwebview.WebPageHost;

public final class PayWebView extends WebView {
    /**
     * Static and created once, so listeners registered through the static setters are shared by
     * all PayWebView instances.
     */
    private static JavaInterface jsBridge = new JavaInterface();
    private WebSettings settings;
    private PayWebViewClient webViewClient = new PayWebViewClient();
    private PayWebChromeClient chromeClient = new PayWebChromeClient();
    private Context context;

    public PayWebView(Context context) {
        super(context);
        this.context = context;
        initSettings();
    }

    private void initSettings() {
        settings = getSettings();
        settings.setJavaScriptEnabled(true);//支持JavaScript脚本
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(true);// 启用Web应用缓存

        //设置cookie
        CookieManager.getInstance().setAcceptCookie(true);

        // webView增加与JavaScript的接口
        addJavascriptInterface(jsBridge, "android");

        // 设置WebView的页面加载事件监听器，以便处理页面加载的各个阶段
        setWebViewClient(webViewClient);
        setWebChromeClient(chromeClient);

        // Remote debugging of page content is only turned on for debuggable app builds, and only
        // on KitKat and above where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 开启调试
            if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * h5调用的退出接口
     */
    public static void setQuitListener(JavaInterface.QuitListener listener) {
        PayWebView.getJsBridge().setQuitInterface(listener);
    }

    private static JavaInterface getJsBridge() {
        return jsBridge;
    }

    public static void setWebPayListener(JavaInterface.WebPayListener listener) {
        PayWebView.getJsBridge().setWebPayInterface(listener);
    }

    /**
     * Must be called before loading a page, because the web client calls the listener without a
     * null check.
     */
    public final void setPageListener(WebPageHost.WebPageListener listener) {
        webViewClient.setPageListener(listener);
        chromeClient.setPageListener(listener);
    }
}
