/*
 * Outcome of a call that returns no data: success, or an Exception explaining the failure.
 */
package org.linphone.plx.service;

public interface SimpleCallback {
    void onSuccess();
    void onError(Exception exception);
}
