package com.aliyun.alink.dm.api;

/**
 * Stand-in for LinkKit's API client settings; the stand-in connects nowhere, so it holds none.
 */
public class IoTApiClientConfig {
}
