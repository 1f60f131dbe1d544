// Stand-in for the outside network library's callback type: only the members this project calls.
package com.ibingniao.sdk.network_sdk.iapi;

import okhttp3.Call;
import okhttp3.Response;

public interface OkHttpInterface {

    interface CallBack {
        /** A 2xx answer: its status code, and its body as text. */
        void onSuccess(int code, Call call, Response response, Object body);

        /** Any other status code, or -1 when the request failed before an answer came. */
        void onFailure(int code, Call call, String message);
    }
}
