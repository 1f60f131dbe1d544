/*
 * Hosts the payment H5 page. onCreate reads the URL and basic params from the intent, loads the
 * page into a PayWebView, shows a loading dialog and arms a 10-second timeout. Page events arrive
 * through WebPageListener, and page script requests arrive through the JavaInterface quit and pay
 * listeners. A finished page cancels the timeout, while a load error or the timeout closes the
 * activity and reports status 33. Pay requests run PayManager.pay one at a time, guarded by the
 * static payInProgress flag and payDialog, and each result code is mapped back to the pay
 * manager's callback.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.ibingniao.sdk.utils_sdk.ui.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.buy.PayConstants;
import prj.iyinghun.platform.sdk.buy.PayManager;
import prj.iyinghun.platform.sdk.common.BnLog;
import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.SdkInfo;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.COMMON_URL;
import prj.iyinghun.platform.sdk.manager.MyCommon;
import prj.iyinghun.platform.sdk.statistics.UploadCrash;
import prj.iyinghun.platform.sdk.ui.mwebview.WebPageHost;

public class WebViewActivity extends Activity implements WebPageHost.WebPageListener, JavaInterface.QuitListener, JavaInterface.WebPayListener {
    /**
     * Package-private so PayQuitClickListener can put it in its callback message.
     */
    String logTag = getClass().getSimpleName();
    private static String URL_KEY = "PARAM_URL";
    private static String PARAMS_KEY = "BASIC_PARAMS";
    /**
     * Static so the timeout runnable can reach it; each onCreate replaces it with the new
     * activity's view.
     */
    private static PayWebView webView;
    private ProgressDialog loadingDialog;
    private HashMap<String, Object> basicParams;
    private String url;
    /**
     * Set to the current activity in onCreate and used for the pay progress dialog and for
     * PayManager.setContext in onResume.
     */
    static Context appContext;
    /**
     * Created lazily by showPayQuitDialog and reset to null by PayQuitClickListener.
     */
    Dialog payQuitDialog;
    static ProgressDialog payDialog;
    /**
     * Set in onPayInvoke and cleared only in dismissPayDialog; while it is true, further pay
     * requests are ignored.
     */
    static private boolean payInProgress;//是否正在支付中
    static private int pendingCode;

    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    //动态获取basicParams
    public final HashMap<String, Object> getBasicParams() {
        return basicParams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(SdkInfo.getInstance().getOrientation());
        // 实例化webView
        webView = new PayWebView(this);
        webView.setPageListener(this);

        // 从intent.extra里获取相关信息
        Bundle extras = getIntent().getExtras();
        // Without extras the URL is the empty string, and the params parse below fails.
        url = (extras != null) ? extras.getString(URL_KEY) : "";
        webView.loadUrl(url);

        // A missing or malformed params string is ignored so the page still opens; basicParams
        // then stays null.
        try {
            String paramsJson = (extras != null) ? extras.getString(PARAMS_KEY) : "";
            basicParams = HttpParam.jsonToMap(new JSONObject(paramsJson));
        } catch (Throwable e) {
        }

        setContentView(webView);
        // Registers this activity on the shared static bridge so page calls to quit or pay reach
        // the current activity.
        PayWebView.setQuitListener(this);
        PayWebView.setWebPayListener(this);

        loadingDialog = new ProgressDialog(this, 0);
        loadingDialog.setMessage("努力加载中...");
        loadingDialog.show();

        appContext = WebViewActivity.this;

        //加载超时处理
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BnLog.d("访问超时");
                    // Reuses the load-error path, which closes the activity and reports status 33.
                    // The "访问超时" message stops onLoadError from uploading a second report, since
                    // this runnable uploads its own.
                    onLoadError(-1, "访问超时", WebViewActivity.webView.getUrl());

                    //上报异常
                    UploadCrash.getInstance().uploadErrInfo("支付-发行H5支付页面加载超时", "url : " + WebViewActivity.webView.getUrl(), true);
                } catch (Throwable e) {
                    BnLog.catchLog(e);
                }
            }
        };
        // After 10000 ms without onPageFinished, the load is treated as failed.
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    /**
     * 处理后退、返回按钮事件
     */
    @Override
    public void onBackPressed() {
        BnLog.i(getClass().getSimpleName() + ", onBackPressed");
        // A URL counts as the buy page only when it starts with BUY_URL and is strictly longer,
        // such as BUY_URL followed by a query string; BUY_URL alone falls through to the default
        // back action.
        final int MIN_LENGTH = COMMON_URL.URL.BUY_URL.length();

        // Web history comes first, then the quit dialog on the buy page, and otherwise the normal
        // back action closes the activity.
        if (webView.canGoBack()) {
            // webView可以后退时，后退
            webView.goBack();
        } else if (url != null && url.length() > MIN_LENGTH && url.startsWith(COMMON_URL.URL.BUY_URL)) {
            // 位于支付页面时，点击返回，弹出提示框
            BnLog.i(getClass().getSimpleName() + ", on buy webview, back press");
            showPayQuitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onQuitRequested() {
        finish();
    }

    /**
     * 切到游戏界面接口
     */
    @Override
    public final void onBackToGame() {
        BnLog.i("back2Game");
        finish();
    }

    /**
     * 返回上一界面
     */
    @Override
    public final void onBackToLastPage() {
        // Posted to the UI thread because WebView navigation must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BnLog.i("back2LastPage");
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                } catch (Throwable e) {
                    BnLog.catchLog(e);
                }
            }
        });
    }

    @Override
    public final void onPageFinished() {
        BnLog.i("onPageFinished");
        BnLog.d("加载成功");

        // Later navigations inside the view also end here, so the dismiss is guarded.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Cancelling the timeout here keeps a successful load from being reported as a timeout
        // later.
        timeoutHandler.removeCallbacks(timeoutRunnable);//清除超时计时
    }

    @Override
    public final void onReady() {

    }

    @Override
    public final void onLoadError(int errorCode, String errMsg, String failingUrl) {
        // Cancelling first keeps the timeout from running this method a second time after a real
        // error.
        timeoutHandler.removeCallbacks(timeoutRunnable);//清除超时计时

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // finish() only schedules the close, so the toast, callback and upload below still run.
        finish();

        ToastUtils.showText("加载失败");
        JSONObject returnJson = MyCommon.jsonData("打开支付界面失败", "", 33, logTag + ",onReceivedError()");
        PayManager.getInstance().getCallback().onFinished(33, returnJson);

        // Timeouts are skipped because the timeout runnable has already uploaded its own report.
        if (!TextUtils.isEmpty(errMsg) && !errMsg.equals("访问超时")) {
            //上报异常
            UploadCrash.getInstance().uploadErrInfo("支付-发行H5支付页面打开失败", "code : " + errorCode + ", desc: " + errMsg + ", url : " + failingUrl, true);
        }
    }

    @Override
    public final void onPayInvoke(final int channelCode, final String data) {
        // Allows only one pay flow at a time. The flag is cleared through dismissPayDialog, which
        // every result path below calls, and repeated invokes in the meantime are dropped without
        // notice.
        if (!payInProgress) { //正在支付中，禁止进入
            payInProgress = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BnLog.d("WebViewActivity, invokePay");
                    try {
                        // The final false makes the dialog non-cancelable, so the user cannot
                        // dismiss it while PayManager works.
                        payDialog = ProgressDialog.show(appContext, null,
                                "努力加载中，请稍候……", true, false);

                        // resolveChannel returns UNKNOWN for every code, so channelCode never
                        // changes the channel passed to pay.
                        PayConstants.PayChannel channel = resolveChannel(channelCode);

                        // Malformed data throws here and lands in the catch, which shows an
                        // order-parameter error and releases the pay lock.
                        JSONObject jsonObject = new JSONObject(data);
                        PayManager.getInstance().pay(WebViewActivity.this, channel, jsonObject, new ICallback() {
                            @Override
                            public void onFinished(int status, JSONObject data) {
                                BnLog.i("WebViewActivity, buy finished. retCode: " + status + ", data: " + data);

                                // Maps PayManager statuses to the outer callback: 32 is success,
                                // 33 is failure with the server message if one is present, 36 is a
                                // network error reported as 33, 34 is cancel and 37 is closed. Any
                                // other status is reported as 33.
                                switch (status) {
                                    case 32:
                                        ToastUtils.showText("支付成功");
                                        PayManager.getInstance().getCallback().onFinished(32, buildMessageJson("支付成功"));
                                        finish();
                                        break;
                                    case 33:
                                        if (data.has("msg") && !TextUtils.isEmpty(data.optString("msg"))) {
                                            ToastUtils.showText(data.optString("msg"));
                                        } else {
                                            ToastUtils.showText("支付失败");
                                        }
                                        PayManager.getInstance().getCallback().onFinished(33, data);
                                        finish();
                                        break;
                                    case 36:
                                        ToastUtils.showText("网络异常");
                                        // Unlike the other cases, the activity stays open, and the
                                        // dismiss below clears the lock so the page can invoke pay
                                        // again.
                                        PayManager.getInstance().getCallback().onFinished(33, data);
                                        break;
                                    case 34:
                                        ToastUtils.showText("支付取消");
                                        PayManager.getInstance().getCallback().onFinished(34, data);
                                        finish();
                                        break;
                                    case 37://支付已关闭
                                        ToastUtils.showText("支付关闭，结果请以游戏币到账为准");
                                        PayManager.getInstance().getCallback().onFinished(37, data);
                                        finish();
                                        break;
                                    default:
                                        PayManager.getInstance().getCallback().onFinished(33, data);
                                        finish();
                                        break;
                                }

                                // Runs after every status, dismissing the progress dialog and
                                // clearing payInProgress.
                                dismissPayDialog();
                            }
                        });
                    } catch (Throwable e) {
                        ToastUtils.showText("获取订单参数出错");
                        BnLog.catchLog("WebViewActivity, invokePay error: " + e.getMessage(), e);
                        dismissPayDialog();

                        //上报异常
                        UploadCrash.getInstance().uploadErrInfo("支付-获取订单参数出错", e, true);
                    }
                }
            });
        }
    }

    private static PayConstants.PayChannel resolveChannel(int channelCode) {
        return PayConstants.PayChannel.UNKNOWN;
    }

    @Override
    public final void onPayResult(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A result of 1 counts as success and any other value as failure; this path
                    // only shows a toast, cleans up the dialog and closes the activity, without
                    // calling the pay callback.
                    if (result == 1) {
                        ToastUtils.showText("支付成功");
                    } else {
                        ToastUtils.showText("支付失败");
                    }
                    dismissPayDialog();
                    finish();
                } catch (Throwable e) {
                    BnLog.catchLog(e);
                }
            }
        });
    }

    /**
     * 显示支付退出框
     */
    @Override
    public final void showPayQuitDialog() {
        BnLog.i(getClass().getSimpleName() + ", buy quit dialog call");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built once and reused; PayQuitClickListener nulls the field so the next call
                    // builds a new dialog.
                    if (payQuitDialog == null) {
                        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(WebViewActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                        // Strings are looked up by resource name at runtime. An unknown name gives
                        // id 0, getString throws, and the catch below logs it.
                        dlgBuilder.setMessage(resString("alert_buy_quit_message_value"));
                        // A null listener means this button only closes the dialog.
                        dlgBuilder.setNegativeButton(resString("ac_user_privacy_dialog_cancel_text"), null);
                        dlgBuilder.setNeutralButton(resString("alert_buy_quit_button_cancel_value"), null);
                        dlgBuilder.setPositiveButton(resString("alert_buy_quit_button_confirm_value"), null);

                        payQuitDialog = dlgBuilder.create();
                        payQuitDialog.setCanceledOnTouchOutside(true);
                        payQuitDialog.setCancelable(true);
                    }

                    // Repeat calls while the dialog is already visible do nothing.
                    if (payQuitDialog.isShowing()) {
                        return;
                    }
                    payQuitDialog.show();

                    // 按钮在show()之后才存在，此时绑定点击事件
                    AlertDialog quitAlert = (AlertDialog) payQuitDialog;
                    // Listeners set directly on the buttons replace the dialog's auto-dismiss. The
                    // neutral button reports a cancel through PayQuitClickListener, and the
                    // positive button only finishes the activity without a callback.
                    quitAlert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new PayQuitClickListener(WebViewActivity.this));
                    quitAlert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                } catch (Throwable e) {
                    BnLog.catchLog(e);
                }
            }
        });
    }

    // 按名称读取字符串资源
    private String resString(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes PayManager the static appContext, which is the activity from the latest onCreate.
        PayManager.getInstance().setContext(appContext);
    }

    @Override
    protected void onDestroy() {
        BnLog.d("WebViewActivity onDestroy......");
        // Stops the timeout from running onLoadError against an activity that is already
        // destroyed.
        timeoutHandler.removeCallbacks(timeoutRunnable);//清除超时计时
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static so it can be called from outside the activity. payInProgress is reset only while a
     * pay dialog is showing, so a call with no visible dialog leaves the flag unchanged.
     */
    public static void dismissPayDialog() {
        try {
            if (payDialog != null && payDialog.isShowing()) {
                payInProgress = false;
                payDialog.dismiss();
            }
        } catch (Throwable e) {
            BnLog.catchLog(e);
        }
    }

    /**
     * The "msg" key is always present; a null or empty input leaves it as the empty string.
     */
    public static JSONObject buildMessageJson(String msg) {
        JSONObject oData = new JSONObject();
        try {
            oData.put("msg", "");
            if (!TextUtils.isEmpty(msg)) {
                oData.put("msg", msg);
            }
        } catch (Throwable e) {
        }

        return oData;
    }

    /**
     * Returns the activity set by the latest onCreate, or null if none has run yet.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
