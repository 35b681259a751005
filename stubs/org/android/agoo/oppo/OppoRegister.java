package org.android.agoo.oppo;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for a phone maker's push channel, a service not rebuilt here: registration only logs.
 */
public class OppoRegister {

    public static void register(Context context, String appId, String appKey) {
        Log.d("OppoRegister", "the oppo push channel is not available here");
    }
}
