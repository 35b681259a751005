package com.aliyun.alink.linksdk.cmp.core.base;

/**
 * Stand-in for LinkKit's connection states.
 */
public enum ConnectState {
    CONNECTED,
    DISCONNECTED
}
