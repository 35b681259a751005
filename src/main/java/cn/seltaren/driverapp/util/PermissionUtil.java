/*
 * Manages runtime location permissions and the follow-up checks that lead to
 * RequestPermissionActivity. One shared instance keeps the Activity used for permission dialogs
 * and a listener for one-time location. handlePermission() sorts the version-dependent permission
 * list into granted and missing, starts background location through AMapManager when location is
 * allowed, and either requests the missing ones or goes straight to the notification and battery
 * checks. handlePermissionResult() must receive the results of those requests: it starts location
 * on the relevant grant and then runs the same checks; for the one-time request it starts a single
 * location fix.
 */
package cn.seltaren.driverapp.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.RequestPermissionActivity;
import cn.seltaren.driverapp.amap.AMapManager;

import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 动态权限管理类
 *
 */
public class PermissionUtil {

    /**
     * Created lazily with double-checked locking; volatile so a reference published inside the
     * lock is seen fully built by other threads. The lock is AMapManager.class, so it shares a
     * monitor with anything else synchronizing on that class.
     */
    public volatile static PermissionUtil sInstance;
    /**
     * Needed by ActivityCompat.requestPermissions in handlePermission and
     * handleLocationOncePermissions; setActivity must be called before either.
     */
    private Activity activity;
    public static final int PERMISSION_REQUEST_CODE = 10000;
    public static final int PERMISSION_ONCE_LOCATION_REQUEST_CODE = 10001;


    /**
     * Handed to AMapManager.startOnceLocation either at once or after the one-time permission
     * result; set it before handleLocationOncePermissions.
     */
    private AMapLocationListener aMapOnceLocationListener;

    /**
     * 获取实例对象
     */
    public static PermissionUtil getInstance() {
        if (sInstance == null) {
            synchronized (AMapManager.class) {
                if (sInstance == null) {
                    sInstance = new PermissionUtil();
                }
            }
        }
        return sInstance;
    }


    /**
     * 设置Activity
     *
     * @param activity 传入Activity对象
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * 设置一次性定位回调
     */
    public void setAMapOnceLocationListener(AMapLocationListener aMapOnceLocationListener) {
        this.aMapOnceLocationListener = aMapOnceLocationListener;
    }

    /**
     * 所有应当申请的权限 注意顺序
     */
    private final String[] allPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    } : new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * 处理权限
     */
    public void handlePermission() {
        // Index 0 holds the granted permissions and index 1 the missing ones, each in
        // allPermissions order.
        ArrayList<String[]> permissionList = checkPermissions();
        String[] hasPermissions = permissionList.get(0);
        String[] shouldRequestPermissions = permissionList.get(1);

        if (hasPermissions.length > 0) {
            for (String permission : hasPermissions) {
                switch (permission) {
                    // Location starts once: on the background grant where it is held, else on
                    // the fine-location grant (below Android 10, or allowed only while in use).
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if (!Arrays.asList(hasPermissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            AMapManager.getInstance().startBackgroundLocation();
                        }
                        break;
                    case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                        AMapManager.getInstance().startBackgroundLocation();
                        break;
                }

            }
        }

        // When something is missing, the page check waits for handlePermissionResult, which runs
        // it after the dialog; an exception from the request is printed and the page check is
        // skipped for this call.
        if (shouldRequestPermissions.length > 0) {
            try {
                ActivityCompat.requestPermissions(activity, shouldRequestPermissions, PERMISSION_REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            gotoPermissionActivity();
        }
    }

    /**
     * 跳转到提示页检查权限页
     */
    private void gotoPermissionActivity() {
        // The application context has no task of its own, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        Context context = MainApplication.getInstance();
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // hasLoaded is false on the first run; that run always opens the page and sets the flag.
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        final boolean hasLoaded = sharedPreferences.getBoolean("hasLoaded",false);
        if(!hasLoaded){
            context.startActivity(intent);
            sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("hasLoaded",true);
            // apply() saves asynchronously; with the flag stored, later calls skip this branch and
            // go on to the notification and battery checks.
            editor.apply();
            return;
        }


        // After the first run the page opens only when notifications are off or the app is not
        // exempt from battery optimization; with both in order nothing is started.
        if (!isNotificationsPermissionEnabled()) {
            context.startActivity(intent);
        } else if (!isIgnoringBatteryOptimizations()) {
            context.startActivity(intent);
        }
    }

    /**
     * 处理授权结果
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {

            // permissions and grantResults are parallel arrays, so index i of one matches index i
            // of the other.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    int resultCode = grantResults[i];
                }


                // From Android 10 the background grant starts location; below it the requested
                // list holds no ACCESS_BACKGROUND_LOCATION, so the fine-location grant does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            AMapManager.getInstance().startBackgroundLocation();

                        }
                    }
                } else {
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            AMapManager.getInstance().startBackgroundLocation();
                        }
                    }
                }


            }

            // Runs after the loop whatever was granted, so the page check follows every answered
            // location dialog.
            gotoPermissionActivity();

        } else if (requestCode == PERMISSION_ONCE_LOCATION_REQUEST_CODE) {
            // Starts the one-time location with the stored listener without reading grantResults.
            AMapManager.getInstance().startOnceLocation(aMapOnceLocationListener);
        }

    }

    /**
     * 检查权限是否授予
     */
    private ArrayList<String[]> checkPermissions() {
        ArrayList<String[]> result = new ArrayList<>();

        ArrayList<String> hasPermissionList = new ArrayList<>();
        ArrayList<String> shouldRequestList = new ArrayList<>();

        // Example on Android 10 and later with only fine and coarse location granted: the granted
        // array becomes [COARSE, FINE] and the missing one [BACKGROUND], in allPermissions order.
        for (String permission : allPermissions) {
            int grantResult = ContextCompat.checkSelfPermission(MainApplication.getInstance(), permission);
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                //已同意授权
                hasPermissionList.add(permission);
            } else {
                shouldRequestList.add(permission);
            }
        }


        String[] hasPermissions = new String[hasPermissionList.size()];
        hasPermissionList.toArray(hasPermissions);

        String[] shouldRequestPermissions = new String[shouldRequestList.size()];
        shouldRequestList.toArray(shouldRequestPermissions);
        result.add(hasPermissions);
        result.add(shouldRequestPermissions);

        return result;
    }


    /**
     * 判断是否开通了通知权限
     */
    public static boolean isNotificationsPermissionEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 the app-wide importance is checked; IMPORTANCE_NONE means the user
            // has blocked the app's notifications.
            return NotificationManagerCompat.from(MainApplication.getInstance()).getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
            return NotificationManagerCompat.from(MainApplication.getInstance()).areNotificationsEnabled();
        }
    }


    /**
     * 应用是否在白名单中
     * 白名单中的后台耗电管控默认关闭
     */
    public static boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) MainApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // Stays false without a PowerManager and below Android 6.0, where the exemption query does
        // not exist, so there gotoPermissionActivity treats the app as not exempt.
        if (powerManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(MainApplication.getInstance().getPackageName());
            }
        }
        return isIgnoring;
    }


    public void handleLocationOncePermissions() {

        // With fine location granted the fix starts at once; otherwise only fine location is
        // requested under the one-time code, and handlePermissionResult starts the fix after the
        // answer.
        int grantResult = ContextCompat.checkSelfPermission(MainApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            AMapManager.getInstance().startOnceLocation(aMapOnceLocationListener);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ONCE_LOCATION_REQUEST_CODE);
        }

    }

}
