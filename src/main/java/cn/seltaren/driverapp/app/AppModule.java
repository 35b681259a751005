/*
 * Exposes a React Native module named "AndroidApp" whose one bridged method starts permission
 * handling through the PermissionUtil singleton. Any exception from that call is printed and
 * swallowed, so the JavaScript side gets no error.
 */
package cn.seltaren.driverapp.app;

import cn.seltaren.driverapp.util.PermissionUtil;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AppModule extends ReactContextBaseJavaModule {
    private static final String ModuleName = "AndroidApp";

    /**
     * Static, so each new module instance overwrites the context held by any earlier one.
     */
    private static ReactApplicationContext reactContext;

    public AppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        AppModule.reactContext = reactContext;
    }

    @ReactMethod
    public void startBackgroundLocation() {
        try {
            PermissionUtil.getInstance().handlePermission();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return ModuleName;
    }

}
