package org.android.agoo.huawei;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for a phone maker's push channel, a service not rebuilt here: registration only logs.
 */
public class HuaWeiRegister {

    public static void register(Application application) {
        Log.d("HuaWeiRegister", "the huawei push channel is not available here");
    }
}
