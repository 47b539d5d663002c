/*
 * Receives the outcome of one HTTP call: the response body text on success, or a bare error signal
 * without details.
 */
package org.linphone.plx.api;

public interface ApiCallback {
    void onSuccess(String content);
    void onError();
}
