package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.utils.ContextUtil;

/**
 * Stand-in for UMeng's analytics set-up, a service not rebuilt here: it keeps the application's
 * context for ContextUtil and logs the call.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean sLogEnabled;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        ContextUtil.setContext(context);
        if (sLogEnabled) {
            Log.d("UMConfigure", "analytics is not available here; app key " + appkey + ", channel " + channel);
        }
    }
}
