/*
 * Shows the registration state as one ongoing notification whose icon, color and text follow a
 * status level. Each public show method maps to a StatusLevel and calls showStatus, which picks an
 * orientation-specific icon, resolves the message from a string resource and posts the
 * notification under id 1. Each call therefore replaces the previous notification, and
 * clearNotification removes it.
 */
package org.linphone.notification2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.came.videoentry.R;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.VideoEntryApp;
import org.linphone.core.ProxyConfig;
import org.linphone.notification.NotificationFactory;

public class RegistrationNotification implements RegistrationNotifier {

    /**
     * Resolved once when the object is created and used for resources and system services.
     */
    private final Context context = VideoEntryApp.getAppContext();

    private enum StatusLevel {Orange, Green, Red, Offline, White}

    private void postNotification(int id, Notification notification) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(id, notification);
    }

    /**
     * status is a string resource id. If its text contains %s and the core exists, the default
     * proxy's username fills the %s, or an empty string fills it when there is no proxy; with no
     * core, the %s stays in the text.
     */
    private String getRegistrationText(int status) {
        String regTxt = VideoEntryApp.getAppContext().getString(status);
        if (regTxt.contains("%s") && LinphoneManager.getCore() != null) {
            ProxyConfig pxy = LinphoneManager.getCore().getDefaultProxyConfig();
            regTxt = String.format(regTxt, pxy != null ? pxy.getIdentityAddress().getUsername() : "");
        }
        return regTxt;
    }

    private PendingIntent getPendingIntent() {
        Log.d("LinphoneRegNotif", "getPendingIntent");
        Intent notifyIntent = new Intent(context, LinphoneActivity.class);
        PendingIntent pIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for LinphoneActivity
        // across updates instead of creating a new one each time.
        pIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pIntent;
    }

    private void showStatus(StatusLevel level, int status) {
        // Landscape picks the _r drawables and portrait picks the _l ones.
        boolean islandscape = LinphoneManager.getInstance().isLandscape();
        int ic_status;
        int status_color;
        switch (level) {
            case Orange:
                ic_status = islandscape ? R.drawable.status_level_orange_r : R.drawable.status_level_orange_l;
                status_color = R.color.brightYellow;
                break;
            case Green:
                ic_status = islandscape ? R.drawable.status_level_green_r : R.drawable.status_level_green_l;
                status_color = R.color.brightGreen;
                break;
            case Red:
                ic_status = islandscape ? R.drawable.status_level_red_r : R.drawable.status_level_red_l;
                status_color = R.color.brightRed;
                break;
            case Offline:
                ic_status = islandscape ? R.drawable.status_level_gray_r : R.drawable.status_level_gray_l;
                status_color = R.color.grey;
                break;
            case White:
            // White is also the fallback for any level not listed above.
            default:
                ic_status = islandscape ? R.drawable.status_level_white_r : R.drawable.status_level_white_l;
                status_color = R.color.grey;
                break;
        }

        String title = context.getString(R.string.app_name);
        String message = getRegistrationText(status);
        int number = 0;
        Bitmap largeIcon = null;
        PendingIntent intent = getPendingIntent();
        // Ongoing, so the user cannot swipe it away; it has no badge number and no large icon.
        boolean onGoing = true;

        Notification notification = NotificationFactory.buildNotification(context, title, message, ic_status, number, status_color, largeIcon, intent, onGoing);

        if (level == StatusLevel.Offline) {
            // A defaults value of 0 turns off the default sound, vibration and lights for this
            // notification.
            notification.defaults = 0;
        } else {
            notification.defaults = 0;
        }
        // Uses the same id as clearNotification; changing one without the other leaves
        // notifications behind.
        postNotification(1, notification);

    }

    @Override
    public void clearNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
    }

    @Override
    public void showWhiteStatus(int status) {
        showStatus(StatusLevel.White, status);
    }

    @Override
    public void showRedStatus(int status) {
        showStatus(StatusLevel.Red, status);
    }

    @Override
    public void showOfflineStatus(int status) {
        showStatus(StatusLevel.Offline, status);
    }

    @Override
    public void showOrangeStatus(int status) {
        showStatus(StatusLevel.Orange, status);
    }

    @Override
    public void showGreenStatus(int status) {
        showStatus(StatusLevel.Green, status);
    }
}
