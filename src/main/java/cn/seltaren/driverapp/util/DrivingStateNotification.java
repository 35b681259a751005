/*
 * Posts a notification with the given text that opens MainActivity when tapped and is dismissed by
 * the tap. show() lazily gets the NotificationManager, on Android 8.0 and later registers a
 * channel once per process under the package name, the same channel id
 * BackgroundLocationNotification uses, then builds the notification and posts it under NOTIFY_ID.
 * The title reuses BackgroundLocationNotification.getAppName.
 */
package cn.seltaren.driverapp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import cn.seltaren.driverapp.MainActivity;
import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.R;

/**
 * 驾驶状态提示通知
 */
public class DrivingStateNotification {
    private static final String NOTIFICATION_CHANNEL_NAME = "DrivingState";
    private static NotificationManager notificationManager = null;
    /**
     * Every show() posts under this fixed id, so a new message replaces the one still shown
     * instead of stacking; it differs from the background notification's 2001.
     */
    public static final int NOTIFY_ID = 2002;

    /**
     * Separate from BackgroundLocationNotification's flag, so each class calls
     * createNotificationChannel for the same id once; the platform keeps the light setting of
     * whichever call created the channel first.
     */
    private static boolean isCreatedChannel = false;


    public static void show(String content) {
        try {
            Notification.Builder builder;
            Notification notification;
            Context context = MainApplication.getInstance();

            String title = BackgroundLocationNotification.getAppName(context) + " 温馨提示 \uD83D\uDE96";

            // Needed on every version: it posts the notification below.
            if (null == notificationManager) {
                notificationManager = (NotificationManager) MainApplication.getInstance().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getPackageName();
                if (!isCreatedChannel) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setShowBadge(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                    isCreatedChannel = true;
                }

                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }


            Intent notificationIntent = new Intent(MainApplication.getInstance(), MainActivity.class);

            // FLAG_ONE_SHOT makes the PendingIntent usable once; the intent opens MainActivity
            // with no extras. FLAG_IMMUTABLE: from Android 12 a PendingIntent must state its
            // mutability.
            PendingIntent mPendingIntent = PendingIntent.getActivity(MainApplication.getInstance(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setContentIntent(mPendingIntent);

            notification = builder.build();

            notificationManager.notify(DrivingStateNotification.NOTIFY_ID, notification);

        } catch (Exception e) {
            // Any exception while building or posting is printed and swallowed, so the caller gets
            // no sign that the message was not shown.
            e.printStackTrace();
        }
    }


}
