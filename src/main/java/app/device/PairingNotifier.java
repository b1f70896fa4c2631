/*
 * Posts a high-priority notification announcing that a printer was paired successfully. The
 * notification dismisses itself, and tapping it opens an intent for the class of the passed
 * context. On Android 8 and later the importance comes from the notification channel created here;
 * older versions get vibration and maximum priority from the builder instead.
 */
package app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.allavik.player.android.threex.R;

import androidx.core.app.NotificationCompat;

public class PairingNotifier {

    public static void showNotification(Context activity, NotificationManager notifyMgr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = activity.getString(R.string.receiptprinters_notificationchannel_name);
            String description = activity.getString(R.string.receiptprinters_notificationchannel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists does not reset it: the platform keeps
            // settings the user has changed. The id must match the one passed to the builder
            // below.
            NotificationChannel channel = new NotificationChannel("PRINTERPAIRINGSUCCESS", name, importance);
            channel.setDescription(description);
            notifyMgr.createNotificationChannel(channel);
        }
        // Clears every notification this app has posted, not only earlier pairing notices, before
        // posting the new one.
        notifyMgr.cancelAll();
        String notificationTitle = activity.getString(R.string.receiptprinters_notification_pair_success_title);
        String notificationSummary = activity.getString(R.string.receiptprinters_notification_pair_success_content);
        Bitmap largeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
        Intent notifyIntent = new Intent();
        notifyIntent.setClass(activity, activity.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notifyIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "PRINTERPAIRINGSUCCESS");
        builder.setTicker(notificationTitle);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationSummary);
        builder.setColor(activity.getResources().getColor(R.color.brand_primary));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationSummary);
        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        // Uses the fixed id 1, so a repeated call replaces the earlier notice rather than adding
        // another.
        notifyMgr.notify(1, builder.build());
    }
}
