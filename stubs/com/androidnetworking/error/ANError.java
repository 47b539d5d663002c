// Replacement for the Fast Android Networking library's request error; see README.
package com.androidnetworking.error;

public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";

    private final String errorDetail;

    public ANError(String errorDetail, String message, Throwable cause) {
        super(message, cause);
        this.errorDetail = errorDetail;
    }

    /** CONNECTION_ERROR: the server could not be reached or the url is none. */
    public String getErrorDetail() {
        return errorDetail;
    }
}
