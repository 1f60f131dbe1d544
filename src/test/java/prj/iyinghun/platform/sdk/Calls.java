/*
 * Test callback that queues each call as the status, a space and data's msg (empty when msg is
 * absent). The queue is thread-safe, so calls made on network threads can be read from the test
 * thread.
 */
package prj.iyinghun.platform.sdk;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.iapi.ICallback;

/** Records a callback's calls as "status msg", from any thread. */
public final class Calls implements ICallback {
    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Override
    public void onFinished(int status, JSONObject data) {
        calls.add(status + " " + data.optString("msg"));
    }

    /** The next call, waiting up to five seconds; null when none came. */
    public String next() throws InterruptedException {
        return calls.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Returns at once, null when nothing is queued, so a test can check that a call already came
     * or never came.
     */
    public String now() {
        return calls.poll();
    }
}
