package cn.seltaren.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import cn.seltaren.driverapp.amap.AMapModule;
import cn.seltaren.driverapp.app.AppModule;
import cn.seltaren.driverapp.ddshare.DDShareActivity;
import cn.seltaren.driverapp.testing.Phone;
import cn.seltaren.driverapp.util.DrivingStateNotification;
import cn.seltaren.driverapp.util.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application app;

    @Before
    public void setUp() {
        Phone.reset();
        app = Phone.app();
    }

    @Test
    public void appStartSetsUpTheServicesAndGivesTheThreeNativeModulesByName() {
        assertSame(app, MainApplication.getInstance());
        assertEquals("AliyunIot", Phone.module("AliyunIot").getName());
        assertTrue(Phone.module("AMap") instanceof AMapModule);
        assertTrue(Phone.module("AndroidApp") instanceof AppModule);
        // UMeng's push registration ran, and its answer reached the app's callback
        assertFalse(ShadowLog.getLogsForTag("UMengConfigure").isEmpty());
    }

    @Test
    public void mainScreenOpensFromLauncherAndNotificationAndHandsPermissionAnswersOn() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // below Android 8 there are no channels, and the notification shows all the same
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            DrivingStateNotification.show("行程结束，请关好车门！");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("行程结束，请关好车门！", Phone.notificationText(DrivingStateNotification.NOTIFY_ID));
        DrivingStateNotification.show("行程开始，请系好安全带！");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DrivingStateNotification.NOTIFY_ID);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(notification.contentIntent.isImmutable());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionUtil.getInstance().setAMapOnceLocationListener(location -> { });
        PermissionUtil.getInstance().handleLocationOncePermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionUtil.PERMISSION_ONCE_LOCATION_REQUEST_CODE, request.requestCode);

        Phone.grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(Phone.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void guidePageOpensOnFirstRunAndLeadsToTheSettings() {
        Phone.grantLocation();
        Phone.allowNotifications(true);
        ((AppModule) Phone.module("AndroidApp")).startBackgroundLocation();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), guide.getComponent().getClassName());

        RequestPermissionActivity page = Robolectric.buildActivity(RequestPermissionActivity.class, guide).setup().get();
        assertEquals(page.getString(R.string.notification_enabled),
                ((TextView) page.findViewById(R.id.notification_status)).getText().toString());
        assertEquals(page.getString(R.string.battery_optimised),
                ((TextView) page.findViewById(R.id.battery_status)).getText().toString());
        page.findViewById(R.id.notification_button).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        page.findViewById(R.id.battery_button).performClick();
        Intent battery = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
    }

    @Test
    public void afterTheFirstRunTheGuidePageOpensOnlyWhileASettingIsOff() {
        Phone.grantLocation();
        Phone.allowNotifications(true);
        AppModule androidApp = (AppModule) Phone.module("AndroidApp");
        androidApp.startBackgroundLocation();
        shadowOf(app).clearNextStartedActivities();

        androidApp.startBackgroundLocation();
        assertEquals(RequestPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        androidApp.startBackgroundLocation();
        assertNull(shadowOf(app).getNextStartedActivity());

        Phone.allowNotifications(false);
        androidApp.startBackgroundLocation();
        assertEquals(RequestPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dingTalkCallbackOpensAndCloses() throws Exception {
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, DDShareActivity.class), 0).exported);
        assertTrue(Robolectric.buildActivity(DDShareActivity.class).setup().get().isFinishing());
    }
}
