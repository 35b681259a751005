package com.aliyun.alink.linksdk.tmp.listener;

import com.aliyun.alink.linksdk.tools.AError;

/**
 * Stand-in for LinkKit's publish callback.
 */
public interface IPublishResourceListener {

    void onSuccess(String resourceId, Object data);

    void onError(String resourceId, AError error);
}
