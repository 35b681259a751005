package com.aliyun.alink.linkkit.api;

/**
 * Stand-in for LinkKit's HTTP/2 channel settings; the stand-in opens no channel.
 */
public class IoTH2Config {

    public String clientId;
    public String endPoint = "";
}
