package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's ReactNativeHost (the JavaScript host and its native bridge are not
 * rebuilt here). Its calling side is the bridge's in its plainest form: the registered packages
 * are turned into native modules once, and JavaScript's side finds them by name.
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private Map<String, NativeModule> mNativeModules;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    /**
     * The native module registered under name, as JavaScript's NativeModules[name] finds it, or
     * null when no package gives one.
     */
    public synchronized NativeModule getNativeModule(String name) {
        if (mNativeModules == null) {
            mNativeModules = new HashMap<>();
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    mNativeModules.put(module.getName(), module);
                }
            }
        }
        return mNativeModules.get(name);
    }
}
