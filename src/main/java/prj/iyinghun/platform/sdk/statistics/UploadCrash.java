/*
 * Builds an error report from the app id, the current uid, a title, a text and a flag, and hands
 * it to OkHttpClientInstance.get with ERROR_URL. Both Throwable overloads end in the String one:
 * the throwable becomes its stack-trace text, and flag defaults to false in the two-argument form.
 * The send is fire-and-forget: both answers are only logged, and nothing retries a failed report.
 */
package prj.iyinghun.platform.sdk.statistics;

import android.util.Log;

import com.ibingniao.sdk.network_sdk.iapi.OkHttpInterface;
import com.ibingniao.sdk.network_sdk.network.OkHttpClientInstance;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.BnLog;
import prj.iyinghun.platform.sdk.manager.COMMON_URL;
import prj.iyinghun.platform.sdk.manager.ChannelManager;

/** Sends error reports to the SDK server. */
public final class UploadCrash {
    private static final UploadCrash instance = new UploadCrash();

    public static UploadCrash getInstance() {
        return instance;
    }

    public void uploadErrInfo(String title, Throwable t) {
        uploadErrInfo(title, t, false);
    }

    public void uploadErrInfo(String title, Throwable t, boolean flag) {
        // Log.getStackTraceString gives the class and message first, then the frames;
        // StatisticsTest checks the content starts that way.
        uploadErrInfo(title, Log.getStackTraceString(t), flag);
    }

    public void uploadErrInfo(String title, String content, boolean flag) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", ChannelManager.getInstance().getAppID());
        // Read when the report is built, so a report sent after Logout carries no uid.
        params.put("uid", UserInfo.getInstance().getUid());
        params.put("title", title);
        params.put("content", content);
        params.put("flag", flag);
        OkHttpClientInstance.getInstance().get(COMMON_URL.URL.ERROR_URL, params, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int code, Call call, Response response, Object body) {
                BnLog.d("uploadErrInfo Success , Code : " + code);
            }

            @Override
            public void onFailure(int code, Call call, String message) {
                BnLog.d("uploadErrInfo Fail , Code : " + code + ", " + message);
            }
        });
    }
}
