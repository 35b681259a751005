package org.android.agoo.mezu;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for a phone maker's push channel, a service not rebuilt here: registration only logs.
 */
public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
        Log.d("MeizuRegister", "the mezu push channel is not available here");
    }
}
