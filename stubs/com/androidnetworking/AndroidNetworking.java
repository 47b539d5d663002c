// Replacement for the Fast Android Networking library (served by no registry here): the members the app calls,
// doing the requests through OkHttp; see README.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {
    private static final String TAG = "AndroidNetworking";
    private static HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;
    private static OkHttpClient client;

    private AndroidNetworking() {
    }

    /** Logs every request and response at this level (to android.util.Log, tag "AndroidNetworking"). */
    public static synchronized void enableLogging(HttpLoggingInterceptor.Level level) {
        if (level != logLevel) {
            logLevel = level;
            client = null;
        }
    }

    /** A form POST to url: add its fields, then build() and send it. */
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    /** The client every request goes through, with the logging level set. */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            okhttp3.logging.HttpLoggingInterceptor logging =
                    new okhttp3.logging.HttpLoggingInterceptor(message -> android.util.Log.d(TAG, message));
            logging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(logLevel.name()));
            client = new OkHttpClient.Builder().addInterceptor(logging).build();
        }
        return client;
    }
}
