// Replacement for the Fast Android Networking library's logging levels; the logging itself is OkHttp's; see README.
package com.androidnetworking.interceptors;

public final class HttpLoggingInterceptor {
    public enum Level {
        /**
         * Only NONE and BODY exist in this stub; the library's Level, like OkHttp's, also has
         * BASIC and HEADERS.
         */
        NONE, BODY
    }

    private HttpLoggingInterceptor() {
    }
}
