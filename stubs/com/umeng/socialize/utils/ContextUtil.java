package com.umeng.socialize.utils;

import android.content.Context;

/**
 * Stand-in for UMeng's ContextUtil: the context that UMConfigure.init was given.
 */
public class ContextUtil {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getPackageName() {
        return sContext.getPackageName();
    }
}
