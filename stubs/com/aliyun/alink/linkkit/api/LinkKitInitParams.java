package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.dm.api.IoTApiClientConfig;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;

import java.util.Map;

/**
 * Stand-in for what LinkKit's init is given.
 */
public class LinkKitInitParams {

    public DeviceInfo deviceInfo;
    public Map<String, ValueWrapper> propertyValues;
    public IoTApiClientConfig connectConfig;
    public IoTH2Config iotH2InitParams;
    public IoTMqttClientConfig mqttClientConfig;
    public IoTDMConfig ioTDMConfig;
}
