package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.linksdk.tools.AError;

/**
 * Stand-in for LinkKit's init callback.
 */
public interface ILinkKitConnectListener {

    void onError(AError error);

    void onInitDone(Object data);
}
