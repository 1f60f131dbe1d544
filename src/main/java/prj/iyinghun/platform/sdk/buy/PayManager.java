/*
 * Single shared pay entry point. It stores the game's pay callback and a Context. pay logs the
 * channel and the order, then passes the order to PaymentChannel.pay.
 */
package prj.iyinghun.platform.sdk.buy;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.buy.channel.PaymentChannel;
import prj.iyinghun.platform.sdk.common.BnLog;
import prj.iyinghun.platform.sdk.iapi.ICallback;

public final class PayManager {
    private static final PayManager instance = new PayManager();
    private ICallback callback;
    private Context context;

    public static PayManager getInstance() {
        return instance;
    }

    public ICallback getCallback() {
        return callback;
    }

    /** The game's pay callback. */
    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Hands the order to the payment channel; its answer (32 paid, 33 failed, 34 cancelled, 36 network, 37 closed) goes to callback. */
    public void pay(Activity activity, PayConstants.PayChannel channel, JSONObject order, ICallback callback) {
        BnLog.i("PayManager, pay through " + channel + ": " + order);
        // The callback handed on is pay's own argument, not the stored field. The activity and
        // channel go no further than the log line above.
        PaymentChannel.pay(order, callback);
    }
}
