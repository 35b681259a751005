package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for UMeng's push agent: there is no push service here, so registration fails.
 */
public class PushAgent {

    private static PushAgent sInstance;

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onFailure("-1", "no push service here");
    }
}
