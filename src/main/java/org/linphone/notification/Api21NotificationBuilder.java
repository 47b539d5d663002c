/*
 * Builds a notification through NotificationCompat for API 21 and later, marking it as a
 * service-category notification hidden from the lock screen (VISIBILITY_SECRET) with default
 * priority. The requested color resource is probed first and replaced by the platform black when
 * it cannot be resolved, so the later setColor calls always get a resolvable id. The ongoing state
 * goes through setOngoing instead of patching the flags.
 */
package org.linphone.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;

import com.came.videoentry.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Api21NotificationBuilder {
    /**
     * number becomes the small icon's level, as in the other builders.
     */
    public static Notification buildNotification(Context context, String title, String text, @DrawableRes int smallIcon, int number, @ColorRes int color, Bitmap largeIcon, PendingIntent contentIntent, boolean isOnGoingEvent) {

        int colorRes = color;
        // The looked-up color is discarded; the call only tests that the resource exists, and a
        // NotFoundException switches colorRes to black.
        try {
            context.getResources().getColor(colorRes);
        } catch (Resources.NotFoundException nfe) {
            colorRes = android.R.color.black;
        }
        final Notification notification;

        // Only this branch sets a large icon; color, category, visibility, priority and ongoing
        // state are the same on both branches.
        if (largeIcon != null) {
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon,number)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(isOnGoingEvent)
                    .setColor(context.getResources().getColor(colorRes)).build();
        } else {
            String str = context.getResources().getString(smallIcon);

            final Bitmap largeIc;

            largeIc = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ve_shortcut_came);



            // No large icon is set on the notification built on this path.
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon,number)
                    .setContentIntent(contentIntent)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(isOnGoingEvent)
                    .setColor(context.getResources().getColor(colorRes)).build();
        }

        return notification;
    }
}
