// Replacement for the Fast Android Networking library's request: a form POST sent through OkHttp; see README.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    /** Two sending threads; waiting requests go highest priority first, then in order of sending. */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "ANRequest");
                thread.setDaemon(true);
                return thread;
            });
    private static final AtomicLong SEQUENCE = new AtomicLong();

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final String url;
    private final FormBody form;
    private final Object tag;
    private final Priority priority;

    private ANRequest(PostRequestBuilder builder) {
        url = builder.url;
        form = builder.form.build();
        tag = builder.tag;
        priority = builder.priority;
    }

    /**
     * Sends the request on a background thread and hands the outcome to the listener on the main thread: the
     * response (its body read in full, so nothing is left open) or, for no answer or a 4xx/5xx status, an ANError.
     */
    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        EXECUTOR.execute(new Send(listener));
    }

    private class Send implements Runnable, Comparable<Send> {
        private final OkHttpResponseListener listener;
        private final long sequence = SEQUENCE.getAndIncrement();

        Send(OkHttpResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public int compareTo(Send other) {
            int byPriority = other.request().priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }

        private ANRequest request() {
            return ANRequest.this;
        }

        @Override
        public void run() {
            Handler main = new Handler(Looper.getMainLooper());
            // a malformed url, like a refused connection, ends as a CONNECTION_ERROR
            try (Response response = AndroidNetworking.getClient()
                    .newCall(new Request.Builder().url(url).post(form).tag(tag).build()).execute()) {
                ResponseBody body = response.body();
                byte[] bytes = body != null ? body.bytes() : new byte[0];
                Response read = response.newBuilder()
                        .body(ResponseBody.create(bytes, body != null ? body.contentType() : null)).build();
                if (read.code() >= 400) {
                    ANError error = new ANError(ANError.RESPONSE_FROM_SERVER_ERROR,
                            "HTTP " + read.code() + " " + read.message(), null);
                    main.post(() -> listener.onError(error));
                } else {
                    main.post(() -> listener.onResponse(read));
                }
            } catch (IOException | RuntimeException e) {
                ANError error = new ANError(ANError.CONNECTION_ERROR, e.toString(), e);
                main.post(() -> listener.onError(error));
            }
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        private Object tag;
        private Priority priority = Priority.MEDIUM;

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

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
