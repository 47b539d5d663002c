/*
 * Single entry point that picks a notification builder by the running SDK level, testing from
 * newest to oldest so the first match wins: 26 and up, 21 and up, 16 and up, then 11 and up. Only
 * the API 21 and API 26 builders receive the color; the older ones drop it.
 */
package org.linphone.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import org.linphone.mediastream.Version;

public class NotificationFactory {

    public static Notification buildNotification(Context context, String title, String text, @DrawableRes int smallIcon, int number, @ColorRes int color ,Bitmap largeIcon, PendingIntent contentIntent, boolean isOnGoingEvent) {

        // Example: on SDK 23 the first test fails and the second passes, so the API 21 builder is
        // used.
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            return Api26NotificationBuilder.buildNotification(context, title, text, smallIcon, number, color, largeIcon, contentIntent, isOnGoingEvent);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            return Api21NotificationBuilder.buildNotification(context, title, text, smallIcon, number, color, largeIcon, contentIntent, isOnGoingEvent);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN)) {
            return Api16NotificationBuilder.buildNotification(context, title, text, smallIcon, number,
                    largeIcon, contentIntent, isOnGoingEvent);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB)) {
            return LegacyNotificationBuilder.buildNotification(context, title, text, smallIcon, number,
                    largeIcon, contentIntent, isOnGoingEvent);
        }

        // Below API 11 the legacy builder is used as well, so this path builds the same
        // notification as the previous branch.
        return LegacyNotificationBuilder.buildNotification(context, title, text, smallIcon,number,
                largeIcon, contentIntent, isOnGoingEvent);
    }
}
