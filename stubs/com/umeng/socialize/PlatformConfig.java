package com.umeng.socialize;

/**
 * Stand-in for UMeng share's platform settings, a service not rebuilt here: nothing is shared
 * from this machine, so the app ids are not kept.
 */
public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setDing(String appId) {
    }
}
