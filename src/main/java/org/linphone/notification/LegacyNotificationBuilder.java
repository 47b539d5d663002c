/*
 * Builds a notification for API 11 and later with the platform Notification.Builder, finishing
 * with getNotification() instead of build(), which only exists from API 16. Like the API 16
 * builder it adds the large icon only when one is given, uses number as the small icon's level,
 * stamps the current time and sets FLAG_ONGOING_EVENT on the result when asked.
 */
package org.linphone.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.DrawableRes;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LegacyNotificationBuilder {
    public static Notification buildNotification(Context context, String title, String text, @DrawableRes int smallIcon, int number, Bitmap largeIcon, PendingIntent contentIntent, boolean isOnGoingEvent) {
        final Notification notification;

        if (largeIcon != null) {
            notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon,number)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .getNotification();
        } else {
            notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon,number)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .getNotification();
        }

        // The flag is OR-ed in so any flags the builder already set remain.
        if (isOnGoingEvent) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        return notification;
    }
}
