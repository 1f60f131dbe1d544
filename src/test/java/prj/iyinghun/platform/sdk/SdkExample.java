/*
 * Walks one scripted session in Robolectric, with MockWebServer standing in for the SDK server,
 * and prints each step instead of asserting. It points the three URLs at the mock server,
 * registers the main and pay callbacks, and sets the app id, uid and role. It then drives the kick
 * timer through a 200 and then a 403 heartbeat. Last, it opens the pay page and invokes pay
 * through the bridge.
 */
package prj.iyinghun.platform.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import prj.iyinghun.platform.sdk.buy.PayManager;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.COMMON_URL;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.statistics.KickTimerManager;
import prj.iyinghun.platform.sdk.ui.webview.JavaInterface;
import prj.iyinghun.platform.sdk.ui.webview.WebViewActivity;

/** Plays the game's part, MockWebServer the SDK server's: mvn -B -ntp test -Dtest=SdkExample */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // Set before anything is sent, so every request in the session reaches the mock server.
        COMMON_URL.URL.BUY_URL = server.url("/pay/buy").toString();
        COMMON_URL.URL.KICK_URL = server.url("/kick").toString();
        COMMON_URL.URL.ERROR_URL = server.url("/error").toString();

        // Counted down by the main callback, which the 403 heartbeat below triggers.
        final CountDownLatch kicked = new CountDownLatch(1);
        YH_Common.getInstance().setCallback(new ICallback() {
            @Override
            public void onFinished(int status, JSONObject data) {
                System.out.println("main callback: " + status + " " + data);
                kicked.countDown();
            }
        });
        PayManager.getInstance().setCallback(new ICallback() {
            @Override
            public void onFinished(int status, JSONObject data) {
                System.out.println("pay callback: " + status + " " + data);
            }
        });
        ChannelManager.getInstance().setAppID("10");
        UserInfo.getInstance().setUid("u1");
        HashMap<String, String> role = new HashMap<>();
        role.put("rid", "r1");
        role.put("sid", "s1");
        ChannelManager.getInstance().setRole_info(role);

        // Robolectric's main looper runs posted work only when the test idles it, and idleFor also
        // moves the clock on; the five-minute timer depends on both.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        KickTimerManager.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
        KickTimerManager.getInstance().startKickTimer();
        // Each response is queued before its five-minute wait, so the heartbeat sent during
        // idleFor gets this 200.
        server.enqueue(new MockResponse());
        main.idleFor(Duration.ofMinutes(5));
        System.out.println("heartbeat: " + server.takeRequest(5, TimeUnit.SECONDS).getRequestLine() + " -> 200");
        // A 403 makes the SDK log the user out: the main callback fires, a toast shows, and the
        // uid becomes null.
        server.enqueue(new MockResponse().setResponseCode(403));
        main.idleFor(Duration.ofMinutes(5));
        System.out.println("heartbeat: " + server.takeRequest(5, TimeUnit.SECONDS).getRequestLine() + " -> 403");
        // The answer is handled off the main thread, so the test waits for the callback, then
        // idles the main looper so work posted to it, such as the toast, runs.
        kicked.await(5, TimeUnit.SECONDS);
        main.idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", uid now: " + UserInfo.getInstance().getUid());

        // The pay page URL carries an order_id query. BASIC_PARAMS is parsed as JSON into
        // getBasicParams, which is null when the text is not JSON.
        String cashierUrl = COMMON_URL.URL.BUY_URL + "?order_id=A1";
        Intent intent = new Intent().putExtra("PARAM_URL", cashierUrl).putExtra("BASIC_PARAMS", "{\"app_id\":\"10\"}");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("pay page: " + shadowOf(webView).getLastLoadedUrl() + ", basic params: " + page.getBasicParams());
        // Robolectric's WebView loads nothing, so the test fires onPageFinished itself; that
        // closes the loading dialog.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, cashierUrl);
        System.out.println("page finished, loading dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());

        JavaInterface bridge = (JavaInterface) shadowOf(webView).getJavascriptInterface("android");
        // Called straight from the test thread, as the page's script would; the idle after it lets
        // the channel's answer reach the toast and the pay callback.
        bridge.invokePay(1, "{\"order_id\":\"A1\",\"amount\":600}");
        main.idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", pay page closed: " + page.isFinishing());
        server.shutdown();
    }
}
