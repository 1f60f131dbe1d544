// Stand-in for the outside network library's client: a GET through the real OkHttp, only the members this project calls.
package com.ibingniao.sdk.network_sdk.network;

import com.ibingniao.sdk.network_sdk.iapi.OkHttpInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpClientInstance {
    private static final OkHttpClientInstance instance = new OkHttpClientInstance();
    private final OkHttpClient client = new OkHttpClient();

    public static OkHttpClientInstance getInstance() {
        return instance;
    }

    /** Sends params as the query of a GET to url; the answer comes on OkHttp's thread. */
    public void get(String url, HashMap<String, Object> params, final OkHttpInterface.CallBack callBack) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), Objects.toString(param.getValue(), null));
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    callBack.onSuccess(response.code(), call, response, body);
                } else {
                    callBack.onFailure(response.code(), call, body);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(-1, call, String.valueOf(e.getMessage()));
            }
        });
    }
}
