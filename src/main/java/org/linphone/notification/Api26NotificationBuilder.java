/*
 * Builds a notification for API 26 and later, where each notification must name a channel: the
 * method first makes sure the channel with ANDROID_CHANNEL_ID exists, creating it on first use,
 * and posts every notification to it. Otherwise it mirrors the API 21 builder: the color resource
 * is probed and falls back to black, the category is service, lock-screen visibility is secret and
 * the ongoing state is set through the builder. No priority is set here, since on these versions
 * the channel's importance governs how notifications are shown.
 */
package org.linphone.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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

@TargetApi(Build.VERSION_CODES.O)
public class Api26NotificationBuilder {

    /**
     * Shared by the existence check, the channel creation and setChannelId, so all three always
     * refer to the same channel.
     */
    private final static String ANDROID_CHANNEL_ID = "ve_notification_channel";
    
    public static Notification buildNotification(Context context, String title, String text, @DrawableRes int smallIcon, int number, @ColorRes int color, Bitmap largeIcon, PendingIntent contentIntent, boolean isOnGoingEvent) {

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        // The channel is created only when the manager does not yet know this id, so the first
        // notification built sets it up and later ones reuse it.
        if(notificationManager.getNotificationChannel(ANDROID_CHANNEL_ID) == null){
            createNotificationChannel(context);
        }
        int colorRes = color;
        // Probe only; a NotFoundException swaps in the platform black so setColor below gets a
        // resolvable id.
        try {
            context.getResources().getColor(colorRes);
        } catch (Resources.NotFoundException nfe) {
            colorRes = android.R.color.black;
        }

        final Notification notification;

        if (largeIcon != null) {
            // Only this branch sets the large icon; both branches attach the same channel id.
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon,number)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setOngoing(isOnGoingEvent)
                    .setColor(context.getResources().getColor(colorRes))
                    .setChannelId(ANDROID_CHANNEL_ID).build();
        } else {

            Resources res = context.getResources();
            String str = res.getString(smallIcon);
            Bitmap largeIc = BitmapFactory.decodeResource(context.getResources(),
                    smallIcon);



            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(smallIcon,number)
                    .setContentIntent(contentIntent)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setOngoing(isOnGoingEvent)
                    .setColor(context.getResources().getColor(colorRes))
                    .setChannelId(ANDROID_CHANNEL_ID).build();
        }

        return notification;

    }

    /**
     * Registers the channel under ANDROID_CHANNEL_ID with low importance, a fixed display name and
     * a description from resources. buildNotification calls it only when the channel is absent,
     * but it is public and can be called directly.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        String description = context.getResources().getString(R.string.channeldescription);
        // Low importance means notifications on this channel appear without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, "VideoEntry Status", importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

}
