package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Bugly crash-report service, which is not rebuilt here: it only logs the call.
 */
public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.d("CrashReport", "crash reporting is not available here; app id " + appId);
    }
}
