package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for a phone maker's push channel, a service not rebuilt here: registration only logs.
 */
public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
        Log.d("MiPushRegistar", "the xiaomi push channel is not available here");
    }
}
