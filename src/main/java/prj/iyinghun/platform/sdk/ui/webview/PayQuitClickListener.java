/*
 * Handles the pay-quit dialog's neutral button. It shows a cancel toast, dismisses the activity's
 * dialog and clears its reference, then closes the activity and reports status 34 (payment
 * cancelled) to the pay manager's callback.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.view.View;

import com.ibingniao.sdk.utils_sdk.ui.ToastUtils;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.buy.PayManager;
import prj.iyinghun.platform.sdk.manager.MyCommon;

final class PayQuitClickListener implements View.OnClickListener {
    private WebViewActivity activity;

    PayQuitClickListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ToastUtils.showText("支付取消");

        activity.payQuitDialog.dismiss();
        // Nulling the field makes the next showPayQuitDialog build a fresh dialog.
        activity.payQuitDialog = null;
        activity.finish();

        JSONObject returnJson = MyCommon.jsonData("支付取消", "", 34, activity.logTag + ",showPayQuitDialog()");
        PayManager.getInstance().getCallback().onFinished(34, returnJson);
    }
}
