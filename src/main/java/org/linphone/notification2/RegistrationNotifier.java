/*
 * Shows a colored registration status notification from a string resource id, or removes it.
 */
package org.linphone.notification2;

public interface RegistrationNotifier {

    void clearNotification();

    void showWhiteStatus(int status);

    void showRedStatus(int status);

    void showOfflineStatus(int status);

    void showOrangeStatus(int status);

    void showGreenStatus(int status);
}
