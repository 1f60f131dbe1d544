/*
 * Tests the pay page activity in Robolectric. The cases cover opening the page from its PARAM_URL
 * and BASIC_PARAMS extras, the loading dialog and its ten-second timeout, load errors, and
 * back-key and bridge navigation. They also cover how the payment channel's answer codes become a
 * toast, a pay callback, and the page either closing or staying. PaymentChannel.setAnswer fixes
 * what the channel answers, and the pay callback is a Calls queue read with now. Failures also
 * send an error report, which the tests take from MockWebServer.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prj.iyinghun.platform.sdk.Calls;
import prj.iyinghun.platform.sdk.buy.PayManager;
import prj.iyinghun.platform.sdk.buy.channel.PaymentChannel;
import prj.iyinghun.platform.sdk.manager.COMMON_URL;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final MockWebServer server = new MockWebServer();
    private final Calls payCalls = new Calls();
    private String cashierUrl;
    private WebViewActivity activity;
    private WebView webView;
    private JavaInterface bridge;

    @Before
    public void setUp() throws Exception {
        server.start();
        COMMON_URL.URL.BUY_URL = server.url("/pay/buy").toString();
        COMMON_URL.URL.ERROR_URL = server.url("/error").toString();
        cashierUrl = COMMON_URL.URL.BUY_URL + "?order_id=A1";
        PayManager.getInstance().setCallback(payCalls);
        // Default answer for tests that invoke pay without setting their own: code 33 with a
        // message.
        PaymentChannel.setAnswer(33, "未支付");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds and sets up a fresh activity on each call and replaces the three fields. The bridge
     * is the object registered under the name android.
     */
    private void open(String url, String basicParams) {
        Intent intent = new Intent().putExtra("PARAM_URL", url).putExtra("BASIC_PARAMS", basicParams);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (JavaInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    /**
     * Robolectric keeps only the most recently created AlertDialog, ProgressDialog included, so
     * after several dialogs this returns the last one.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs everything already posted to the main looper without moving the clock, so delayed work
     * such as the timeout stays pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to five seconds for the next request to the mock server; a report's fields are read
     * from that request URL's query.
     */
    private HttpUrl nextReport() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
    }

    /**
     * The shared outcome of a failed page: the loading dialog is gone, the activity is finishing,
     * a failure toast shows, and the pay callback gets 33 with a fixed failure message.
     */
    private void assertPageFailed() {
        assertFalse(latestDialog().isShowing());
        assertTrue(activity.isFinishing());
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals("33 打开支付界面失败", payCalls.now());
    }

    @Test
    public void opensPayPageWithBridgeAndLoadingDialog() {
        open(cashierUrl, "{\"app_id\":\"10\"}");
        assertEquals(cashierUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertTrue(latestDialog().isShowing());
        assertEquals("努力加载中...", shadowOf(latestDialog()).getMessage().toString());
        assertEquals("10", activity.getBasicParams().get("app_id"));

        // A BASIC_PARAMS that is not JSON still loads the page, and getBasicParams then gives null
        // instead of failing.
        open(cashierUrl, "not json");
        assertEquals(cashierUrl, shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.getBasicParams());
    }

    @Test
    public void pageFinishedClosesLoadingAndClearsTimeout() {
        // A missing BASIC_PARAMS is accepted too.
        open(cashierUrl, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, cashierUrl);
        assertFalse(latestDialog().isShowing());
        // Eleven seconds is past the ten-second timeout. The page staying open with no callback
        // shows that onPageFinished cancelled the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(activity.isFinishing());
        assertNull(payCalls.now());
    }

    @Test
    public void loadErrorClosesPageAndReportsIt() throws Exception {
        open(cashierUrl, null);
        // The code, description and URL given here appear in the report content in that order, as
        // the next asserts show.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_FAILED", cashierUrl);
        assertPageFailed();
        HttpUrl report = nextReport();
        assertEquals("支付-发行H5支付页面打开失败", report.queryParameter("title"));
        assertEquals("code : -2, desc: net::ERR_FAILED, url : " + cashierUrl, report.queryParameter("content"));
    }

    @Test
    public void timeoutClosesPageAndSendsOnlyTheTimeoutReport() throws Exception {
        open(cashierUrl, null);
        // Exactly ten seconds fires the timeout, because the page never finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertPageFailed();
        assertEquals("支付-发行H5支付页面加载超时", nextReport().queryParameter("title"));
        // Half a second of silence shows the timeout sends one report and no second report for the
        // same failure.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closingPageBeforeItLoadsDropsOnlyItsOwnTimeout() throws Exception {
        // A first page is built and later destroyed before its timeout while a second page is
        // open. After ten seconds only the second page fails, so destroying a page cancels its own
        // timer and not the other's.
        ActivityController<WebViewActivity> closed = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("PARAM_URL", cashierUrl)).setup();
        open(cashierUrl, null);
        closed.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertPageFailed();
        // assertPageFailed already took the open page's 33, so null here means the destroyed page
        // sent nothing.
        assertNull(payCalls.now());
        // Exactly one report arrives, from the open page only.
        assertNotNull(nextReport());
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void backKeyGoesBackElseQuitDialogOnCashierElseCloses() {
        open(cashierUrl, null);
        // With history to return to, back goes back in the WebView and creates no quit dialog: the
        // latest dialog is still a ProgressDialog.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(latestDialog() instanceof ProgressDialog);

        // On the page opened with the order query and with no history, back opens the quit dialog
        // instead of closing the page.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(latestDialog() instanceof ProgressDialog);
        assertFalse(activity.isFinishing());

        // Opened at BUY_URL without the query, the page closes on back instead.
        open(COMMON_URL.URL.BUY_URL, null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payQuitDialogNeutralButtonCancelsPay() {
        open(cashierUrl, null);
        activity.onBackPressed();
        AlertDialog dialog = latestDialog();
        // The quit dialog has three buttons: neutral gives up the payment, negative only closes
        // the dialog, and positive closes the page, as the next test shows.
        assertEquals("确定要退出支付吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("放弃支付", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // The neutral button reports 34 with the cancel text, whereas the positive button closes
        // the page with no callback.
        assertEquals("34 支付取消", payCalls.now());
    }

    @Test
    public void payQuitDialogNegativeClosesDialogAndPositiveClosesPage() {
        open(cashierUrl, null);
        // The page can ask for the same quit dialog through the bridge.
        bridge.showPayQuitDialog();
        AlertDialog dialog = latestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idle before checking, so any work the click posted has run.
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        bridge.showPayQuitDialog();
        // The same dialog object shows again, so no new one was built.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertNull(payCalls.now());
    }

    @Test
    public void bridgeNavigation() {
        open(cashierUrl, null);
        shadowOf(webView).setCanGoBack(true);
        // back2LastPage goes back in the WebView and keeps the activity open, while quit and
        // back2Game both finish it.
        bridge.back2LastPage();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        bridge.quit();
        assertTrue(activity.isFinishing());

        open(cashierUrl, null);
        bridge.back2Game();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokePayHandsOrderToChannelAndIgnoresASecondWhileItRuns() {
        open(cashierUrl, null);
        // The first call shows a pay dialog. The second, made while the first is still running,
        // must not reach the channel, so exactly one answer arrives.
        bridge.invokePay(1, "{\"order_id\":\"A1\"}");
        AlertDialog payDialog = latestDialog();
        assertTrue(payDialog.isShowing());
        bridge.invokePay(1, "{\"order_id\":\"A2\"}");
        // Checked after idle, so answers posted to the main looper have arrived.
        idle();

        assertEquals("33 未支付", payCalls.now());
        assertNull(payCalls.now());
        assertFalse(payDialog.isShowing());
    }

    @Test
    public void payAnswerCodesDecideToastCallbackAndWhetherPageStays() {
        // Each row maps one channel answer to what the game sees. 32, 34 and 37 keep their code,
        // while 36 and unknown codes become 33. Only 36 leaves the page open. A null message on 33
        // gives a default toast and an empty message on the callback. An unknown code shows no
        // toast.
        Object[][] cases = {
                // channel code, channel msg, toast, game callback, page closes
                {32, "", "支付成功", "32 支付成功", true},
                {33, "余额不足", "余额不足", "33 余额不足", true},
                {33, null, "支付失败", "33 ", true},
                {34, "", "支付取消", "34 ", true},
                {36, "", "网络异常", "33 ", false},
                {37, "", "支付关闭，结果请以游戏币到账为准", "37 ", true},
                {99, "", null, "33 ", true},
        };
        for (Object[] answer : cases) {
            // Reset so that a row expecting no toast is not fooled by the previous row's toast.
            ShadowToast.reset();
            PaymentChannel.setAnswer((Integer) answer[0], (String) answer[1]);
            open(cashierUrl, null);
            bridge.invokePay(1, "{}");
            // Taken before idle, so it is this row's pay dialog, which must be closed once the
            // answer is in.
            AlertDialog payDialog = latestDialog();
            idle();

            // Every assert is labelled with the code, so a failure names its row.
            String code = "code " + answer[0];
            assertEquals(code, answer[2], ShadowToast.getTextOfLatestToast());
            assertEquals(code, answer[3], payCalls.now());
            assertEquals(code, answer[4], activity.isFinishing());
            assertFalse(code, payDialog.isShowing());
        }
    }

    @Test
    public void invokePayWithOrderThatIsNotJsonReportsError() throws Exception {
        open(cashierUrl, null);
        // An order that is not JSON never reaches the channel: the test gets a toast, a closed
        // dialog, an error report, and no pay callback.
        bridge.invokePay(1, "not json");
        assertEquals("获取订单参数出错", ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());
        assertNull(payCalls.now());
        assertEquals("支付-获取订单参数出错", nextReport().queryParameter("title"));
    }

    @Test
    public void payResultFromPageClosesIt() {
        open(cashierUrl, null);
        // 1 shows the success toast and 0 the failure toast, and both close the page.
        bridge.payResult(1);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        open(cashierUrl, null);
        bridge.payResult(0);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
