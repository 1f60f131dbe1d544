/*
 * Runs a repeating five-minute heartbeat for the logged-in user and logs the user out when the
 * server answers 403. init builds the timer and marks the manager active, and startKickTimer must
 * come after init, since start and stop do nothing while the timer is null. Each finished
 * countdown sends one heartbeat with the app id, the user id and optional role and server ids,
 * then restarts the same timer. A 403 from either HTTP callback logs the user out; when a game
 * callback is registered, it also reports code 6 and stops the cycle.
 */
package prj.iyinghun.platform.sdk.statistics;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.ibingniao.sdk.network_sdk.iapi.OkHttpInterface;
import com.ibingniao.sdk.network_sdk.network.OkHttpClientInstance;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.BnLog;
import prj.iyinghun.platform.sdk.manager.COMMON_URL;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.MyCommon;
import prj.iyinghun.platform.sdk.manager.YH_Common;

public final class KickTimerManager {
    /**
     * Eagerly created single instance, so the timer, flag and activity are shared by every caller.
     */
    private static final KickTimerManager instance = new KickTimerManager();
    private CountDownTimer kickTimer;
    /**
     * Gates sendHeartBeat: init sets it true, and only kickLogout sets it false, and only when a
     * callback is registered.
     */
    private boolean active = false;
    private Activity activity;

    public static KickTimerManager getInstance() {
        return instance;
    }

    /**
     * Only builds the timer and keeps the activity for toasts; counting starts with
     * startKickTimer.
     */
    public final void init(Activity activity){
        this.activity = activity;
        active = true;
        // Sends a heartbeat every five minutes and then restarts itself
        kickTimer = new CountDownTimer(5 * 60 * 1000L, 1000L) {

            @Override
            public final void onTick(long millisUntilFinished) {
            }

            @Override
            public final void onFinish() {
                // The request is asynchronous, so the restart does not wait for the server's
                // answer.
                sendHeartBeat();
                startKickTimer();
            }
        };
    }

    public final void startKickTimer() {
        BnLog.d("startKickTime");
        if (kickTimer != null) {
            kickTimer.start();
        }
    }

    public final void stopKickTimer() {
        BnLog.d("stopKickTime");
        if (kickTimer != null) {
            kickTimer.cancel();
        }
    }

    public final void sendHeartBeat() {
        BnLog.d("YingHun heartBeat Start");
        if(!active){
            return;
        }
        // With no uid, no request is sent, but onFinish still restarts the timer, so the checks
        // keep running.
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            BnLog.d("YingHun heartBeat Fail , UserID is Null");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", ChannelManager.getInstance().getAppID());
        params.put("uid", UserInfo.getInstance().getUid());
        params.put("type", 2);
        HashMap<String, String> role_info = ChannelManager.getInstance().getRole_info();
        // Role fields are optional, e.g. role_info {rid:"10"} adds role_id but no server.
        if (role_info != null && role_info.containsKey("rid")) {
            params.put("role_id", role_info.get("rid"));
        }
        if (role_info != null && role_info.containsKey("sid")) {
            params.put("server", role_info.get("sid"));
        }
        OkHttpClientInstance.getInstance().get(COMMON_URL.URL.KICK_URL, params, new OkHttpInterface.CallBack() {
            @Override
            public final void onSuccess(int code, Call call, Response response, Object body) {
                BnLog.d("HeartBeat Success , Code : " + code);
                // 403 means the user has been kicked offline
                if (code == 403) {
                    kickLogout();
                }
            }

            @Override
            public final void onFailure(int code, Call call, String message) {
                BnLog.d(message);
                // A 403 is treated the same whichever callback carries it.
                if (code == 403) {
                    kickLogout();
                }
            }
        });
    }

    private void kickLogout(){
        try {
            UserInfo.getInstance().Logout();
            // Without a registered callback the user is still logged out, but active and the timer
            // stay on.
            if (YH_Common.getInstance().getCallback() != null) {
                MyCommon.showText(activity, "用户信息异常，请尝试重新登陆");
                YH_Common.getInstance().getCallback().onFinished(6, MyCommon.jsonMsg("用户信息异常，请尝试重新登陆"));
                active = false;
                stopKickTimer();
            }
            BnLog.d("kick Logout Success");
        }catch (Throwable t){
            BnLog.catchLog("kick Logout Fail", t);
            UploadCrash.getInstance().uploadErrInfo("踢下线-踢下线注销账号异常", t);
        }
    }
}
