/*
 * Builds the ongoing notification shown while location runs in the background, and reads the app's
 * display name for its title. On Android 8.0 and later build() first gets the NotificationManager
 * and registers a notification channel once per process, keyed by the package name, then targets
 * the builder at that channel; earlier versions use the builder without a channel. Tapping the
 * notification opens the system app-details settings page for the package name reported by
 * ContextUtil. getAppName is also used by DrivingStateNotification for its title.
 */
package cn.seltaren.driverapp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.R;

import com.umeng.socialize.utils.ContextUtil;

/**
 * 后台服务的通知类
 */
public class BackgroundLocationNotification {

    /**
     * User-visible channel name; the channel id is the package name, which
     * DrivingStateNotification also uses, so both classes post to one channel.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "AMapBackgroundLocation";
    private static NotificationManager notificationManager = null;
    /**
     * Public id for callers posting this notification; it differs from DrivingStateNotification's
     * 2002, so posting one does not replace the other.
     */
    public static final int NOTIFY_ID = 2001;
    /**
     * Static and set only after createNotificationChannel returns, so an exception before then
     * leaves it false and the next build() tries to register the channel again.
     */
    private static boolean isCreatedChannel = false;


    /**
     * 构建通知
     */
    public static Notification build() {

        try {
            Notification.Builder builder;
            Context context = MainApplication.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (null == notificationManager) {
                    notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                }


                // Package name as channel id: the same id DrivingStateNotification registers, so
                // whichever class creates the channel first fixes its settings.
                String channelId = context.getPackageName();
                if(!isCreatedChannel){
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(false);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setShowBadge(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                    isCreatedChannel = true;
                }

                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", ContextUtil.getPackageName(), null);
            intent.setData(uri);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the data of any existing matching
            // PendingIntent. FLAG_IMMUTABLE: from Android 12 a PendingIntent must state its
            // mutability.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getAppName(context) + " 温馨提示 \uD83D\uDE96")
                    .setContentText("为了准确记录行程，正在后台持续运行")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent);

            return builder.build();
        } catch (Exception e) {
            // Any exception, from channel creation, the settings intent or the builder, makes
            // build() return null, so callers get no notification object.
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 获取应用程序名称
     */
    public static String getAppName(Context context) {
        // Stays empty if the package lookup or the label lookup throws, so the title then begins
        // with the space before 温馨提示.
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(context.getPackageName(), 0);
            // labelRes is the resource id of the application label; a label given as a literal
            // string has no resource, getString then throws, and the empty name is returned.
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return appName;
    }


}
