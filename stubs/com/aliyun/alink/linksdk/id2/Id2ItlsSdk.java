package com.aliyun.alink.linksdk.id2;

import android.content.Context;

/**
 * Stand-in for LinkKit's ID2 secure-channel set-up; the stand-in opens no channel.
 */
public class Id2ItlsSdk {

    public static void init(Context context) {
    }
}
