// Stand-in for the payment channel (billing is not rebuilt): every order is answered unpaid,
// unless a test's own call to setAnswer says otherwise.
package prj.iyinghun.platform.sdk.buy.channel;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.MyCommon;

public final class PaymentChannel {
    private static int answerCode = 33;
    private static String answerMsg = "未支付";

    /** For tests only: the code and msg that the next orders are answered with. */
    public static void setAnswer(int code, String msg) {
        answerCode = code;
        answerMsg = msg;
    }

    /** Answers the order later on the main thread, as a channel that returns from its own page would. */
    public static void pay(final JSONObject order, final ICallback callback) {
        final int code = answerCode;
        final JSONObject answer = MyCommon.jsonData(answerMsg, order, code, "PaymentChannel");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(code, answer);
            }
        });
    }
}
