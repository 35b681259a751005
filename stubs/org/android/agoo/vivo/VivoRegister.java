package org.android.agoo.vivo;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for a phone maker's push channel, a service not rebuilt here: registration only logs.
 */
public class VivoRegister {

    public static void register(Context context) {
        Log.d("VivoRegister", "the vivo push channel is not available here");
    }
}
