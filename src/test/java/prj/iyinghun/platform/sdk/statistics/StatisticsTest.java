/*
 * Tests the kick heartbeat and the error upload against MockWebServer. Each test sets the app id,
 * role and uid, starts the kick timer on a fresh activity, and then moves Robolectric's clock five
 * minutes at a time. A 200 keeps the cycle going. A 403 logs the user out, shows a toast, tells
 * the main callback with status 6, and stops the timer; with no main callback set it only logs
 * out. A missing uid skips the request for that cycle only.
 */
package prj.iyinghun.platform.sdk.statistics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import prj.iyinghun.platform.sdk.Calls;
import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.manager.COMMON_URL;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private static final String KICK_TEXT = "用户信息异常，请尝试重新登陆";
    private final MockWebServer server = new MockWebServer();
    private final Calls mainCalls = new Calls();
    private final HashMap<String, String> role = new HashMap<>();
    /**
     * One shared timer, so tearDown has to stop it, or its cycle would carry on into the next
     * test.
     */
    private final KickTimerManager kickTimer = KickTimerManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // URLs and singletons are set again in every setUp because they are static and outlive
        // each test.
        server.start();
        COMMON_URL.URL.KICK_URL = server.url("/kick").toString();
        COMMON_URL.URL.ERROR_URL = server.url("/error").toString();
        ChannelManager.getInstance().setAppID("10");
        role.put("rid", "r1");
        role.put("sid", "s1");
        ChannelManager.getInstance().setRole_info(role);
        UserInfo.getInstance().setUid("u1");
        YH_Common.getInstance().setCallback(mainCalls);
        kickTimer.init(Robolectric.buildActivity(Activity.class).setup().get());
        kickTimer.startKickTimer();
    }

    @After
    public void tearDown() throws Exception {
        kickTimer.stopKickTimer();
        server.shutdown();
    }

    /** Lets one five-minute cycle pass and takes the heartbeat it sent, or null. */
    private HttpUrl nextCycle(int status) throws InterruptedException {
        // The response is queued before the wait so the heartbeat sent during idleFor takes it. A
        // response left unused when no request comes stays queued for the next request, so tests
        // only queue 200s after a skipped cycle.
        server.enqueue(new MockResponse().setResponseCode(status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        RecordedRequest request = server.takeRequest(2, TimeUnit.SECONDS);
        return request == null ? null : request.getRequestUrl();
    }

    /**
     * The 403 is handled off the test thread, so this polls Robolectric's captured log every 50
     * ms, up to 100 times (about five seconds), for the logout line. It then idles the main looper
     * so the posted toast has run before the asserts.
     */
    private static void awaitKickLogout() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if ("kick Logout Success".equals(item.msg)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no kick logout");
    }

    @Test
    public void sendsHeartbeatEveryFiveMinutes() throws Exception {
        // The heartbeat's query holds app_id, uid, type 2, role_id from "rid" and server from
        // "sid".
        HttpUrl heartbeat = nextCycle(200);
        assertEquals("/kick", heartbeat.encodedPath());
        assertEquals("10", heartbeat.queryParameter("app_id"));
        assertEquals("u1", heartbeat.queryParameter("uid"));
        assertEquals("2", heartbeat.queryParameter("type"));
        assertEquals("r1", heartbeat.queryParameter("role_id"));
        assertEquals("s1", heartbeat.queryParameter("server"));
        // A second cycle sends again, which shows the timer repeats.
        assertNotNull(nextCycle(200));

        // After stopKickTimer, a further five minutes brings no request.
        kickTimer.stopKickTimer();
        assertNull(nextCycle(200));
    }

    @Test
    public void roleIdAndServerOnlyWhenRoleInfoHasThem() throws Exception {
        // Clearing the shared map takes effect because ChannelManager keeps the same reference;
        // the heartbeat then leaves out role_id and server instead of sending them empty.
        role.clear();
        HttpUrl heartbeat = nextCycle(200);
        assertNull(heartbeat.queryParameter("role_id"));
        assertNull(heartbeat.queryParameter("server"));
    }

    @Test
    public void noUidSendsNothingButTheCycleGoesOn() throws Exception {
        // The cycle with no uid sends nothing, but the timer keeps running, so the next cycle
        // sends once the uid is back.
        UserInfo.getInstance().setUid(null);
        assertNull(nextCycle(200));

        UserInfo.getInstance().setUid("u1");
        assertEquals("u1", nextCycle(200).queryParameter("uid"));
    }

    @Test
    public void kickedOfflineLogsOutTellsTheGameAndStopsHeartbeats() throws Exception {
        // Only the 403 matters here; the request URL nextCycle returns is ignored.
        nextCycle(403);
        awaitKickLogout();

        assertNull(UserInfo.getInstance().getUid());
        assertEquals(KICK_TEXT, ShadowToast.getTextOfLatestToast());
        // now is enough, because awaitKickLogout has already waited for the logout and idled the
        // looper.
        assertEquals("6 " + KICK_TEXT, mainCalls.now());
        // Even with a uid set again, the stopped timer sends nothing.
        UserInfo.getInstance().setUid("u1");
        assertNull(nextCycle(200));
    }

    @Test
    public void kickedWithoutMainCallbackOnlyLogsOut() throws Exception {
        // With no main callback set, the logout still happens, but no toast shows and the timer
        // keeps going.
        YH_Common.getInstance().setCallback(null);
        nextCycle(403);
        awaitKickLogout();

        assertNull(UserInfo.getInstance().getUid());
        assertNull(ShadowToast.getTextOfLatestToast());
        UserInfo.getInstance().setUid("u1");
        assertEquals("u1", nextCycle(200).queryParameter("uid"));
    }

    @Test
    public void uploadErrInfoSendsTheStackTrace() throws Exception {
        // Calls the upload directly, with no timer involved; each field arrives as a query
        // parameter of the request to /error.
        UploadCrash.getInstance().uploadErrInfo("踢下线-踢下线注销账号异常", new IllegalStateException("boom"));

        HttpUrl report = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("/error", report.encodedPath());
        assertEquals("10", report.queryParameter("app_id"));
        assertEquals("u1", report.queryParameter("uid"));
        assertEquals("踢下线-踢下线注销账号异常", report.queryParameter("title"));
        // content is Log.getStackTraceString's text, so it starts with the exception's class and
        // message.
        assertTrue(report.queryParameter("content").startsWith("java.lang.IllegalStateException: boom"));
        // The two-argument overload defaults flag to false, and it arrives as the text false.
        assertEquals("false", report.queryParameter("flag"));
    }
}
