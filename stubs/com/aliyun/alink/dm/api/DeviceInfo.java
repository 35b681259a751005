package com.aliyun.alink.dm.api;

/**
 * Stand-in for LinkKit's device identity (the IoT platform is not rebuilt here).
 */
public class DeviceInfo {

    public String productKey;
    public String productSecret;
    public String deviceName;
    public String deviceSecret;
}
