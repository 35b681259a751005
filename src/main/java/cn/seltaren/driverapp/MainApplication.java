/*
 * Sets up the process-wide application object for a React Native app. It supplies a
 * ReactNativeHost whose package list joins the autolinked packages with five added by hand, and at
 * process start it loads the native library loader and starts crash reporting and the UMeng setup.
 * onCreate stores the instance in a static field so that other code, such as the location manager,
 * can reach the application context through getInstance.
 */
package cn.seltaren.driverapp;

import android.app.Application;
import android.content.Context;

import cn.seltaren.driverapp.amap.AMapPackage;
import cn.seltaren.driverapp.app.AppPackage;
import cn.seltaren.driverapp.iot.IotPackage;
import cn.seltaren.driverapp.umeng.UMemgPackage;
import cn.seltaren.driverapp.umeng.UMengConfigure;

import com.beefe.picker.PickerViewPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final static String TAG = "MainApplication";

    /**
     * Null until onCreate runs, so any caller of getInstance before then gets null.
     */
    public static MainApplication instance;



    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Created along with the application object and handed to React Native through
     * getReactNativeHost.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off in every build, whatever the build type.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Starts from the autolinked list, then appends the packages below in this order.
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // Packages that cannot be autolinked yet can be added manually here, for example:
            packages.add(new IotPackage());
            packages.add(new AMapPackage());
            packages.add(new UMemgPackage());
            packages.add(new PickerViewPackage());
            packages.add(new AppPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            // The JavaScript entry module the host loads.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the SDK setup below, so code run during those steps can already use
        // getInstance.
        instance = this;


        // SoLoader has to be initialised before React Native loads native code; false turns
        // exopackage mode off.
        SoLoader.init(this, /* native exopackage */ false);

        CrashReport.initCrashReport(getApplicationContext(),"BUGLY_APP_ID",true);

        // The app key is set before the share, push and channel steps that follow.
        UMengConfigure.initWithAppkey(this);
        UMengConfigure.setupUSharePlatforms();
        UMengConfigure.registerPush(this);
        UMengConfigure.registerFactoryChanel(this);

    }

    private static void initializeFlipper(Context context) {
    }

}
