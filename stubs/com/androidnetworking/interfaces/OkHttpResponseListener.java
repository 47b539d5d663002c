// Replacement for the Fast Android Networking library's listener of a raw OkHttp response; see README.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

/** Called on the main thread. */
public interface OkHttpResponseListener {
    /** The server answered, with any status; the body is already read and may be read again here. */
    void onResponse(Response response);

    /** No answer: the exchange failed (getErrorDetail() "connectionError"). */
    void onError(ANError anError);
}
