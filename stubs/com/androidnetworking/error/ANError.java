// Replacement for the Fast Android Networking library's request error; see README.
package com.androidnetworking.error;

public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";

    private final String errorDetail;

    public ANError(String errorDetail, String message, Throwable cause) {
        super(message, cause);
        this.errorDetail = errorDetail;
    }

    /** CONNECTION_ERROR when the server could not be reached, RESPONSE_FROM_SERVER_ERROR when it answered an error. */
    public String getErrorDetail() {
        return errorDetail;
    }
}
