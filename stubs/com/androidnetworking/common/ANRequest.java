// Replacement for the Fast Android Networking library's request: a form POST sent through OkHttp; see README.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private final String url;
    private final FormBody form;
    private final Object tag;

    private ANRequest(PostRequestBuilder builder) {
        url = builder.url;
        form = builder.form.build();
        tag = builder.tag;
    }

    /**
     * Sends the request in the background and hands the outcome to the listener on the main thread: the response,
     * whatever its status (its body read in full, so nothing is left open), or an ANError when the exchange fails.
     */
    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(ANError.CONNECTION_ERROR, e.toString(), e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    Response read = response.newBuilder().body(ResponseBody.create(body.bytes(), body.contentType())).build();
                    main.post(() -> listener.onResponse(read));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        };
        Request request;
        try {
            request = new Request.Builder().url(url).post(form).tag(tag).build();
        } catch (IllegalArgumentException e) { // a bad url: the exchange fails as without a connection
            callback.onFailure(null, new IOException(e));
            return;
        }
        AndroidNetworking.getClient().newCall(request).enqueue(callback);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        /** A form field, sent as application/x-www-form-urlencoded. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Each request is sent at once: there is no queue for the priority to order. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
