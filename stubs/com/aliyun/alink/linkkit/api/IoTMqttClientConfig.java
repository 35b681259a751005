package com.aliyun.alink.linkkit.api;

/**
 * Stand-in for LinkKit's MQTT settings; the stand-in opens no connection.
 */
public class IoTMqttClientConfig {

    public String productKey;
    public String deviceName;
    public String deviceSecret;
    public String productSecret;
    public String channelHost;
    public int secureMode;
    public boolean receiveOfflineMsg;

    public IoTMqttClientConfig(String productKey, String deviceName, String deviceSecret) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.deviceSecret = deviceSecret;
    }
}
