package com.aliyun.alink.linkkit.api;

/**
 * Stand-in for LinkKit's device-model settings.
 */
public class IoTDMConfig {

    public boolean enableNotify;
}
