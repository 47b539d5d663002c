// Replacement for the Fast Android Networking library's listener of a raw OkHttp response; see README.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

/** Called on the main thread. */
public interface OkHttpResponseListener {
    /** The server answered with a 1xx-3xx status; the body is already read and may be read again here. */
    void onResponse(Response response);

    /** No answer (getErrorDetail() "connectionError") or an error status ("responseFromServerError"). */
    void onError(ANError anError);
}
