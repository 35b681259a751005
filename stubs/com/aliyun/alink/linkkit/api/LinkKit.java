package com.aliyun.alink.linkkit.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;
import com.aliyun.alink.linksdk.tmp.listener.IPublishResourceListener;
import com.aliyun.alink.linksdk.tools.AError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Aliyun's IoT LinkKit (a platform that commands devices, not rebuilt here). init
 * succeeds when the device info is complete and tells the push listeners CONNECTED; deinit tells
 * them DISCONNECTED. A property post is logged under the tag "LinkKit", a line a property, and
 * answered with success, or with an error before init.
 */
public class LinkKit {

    private static final String TAG = "LinkKit";
    private static final String CONNECT_ID = "LINK_PERSISTENT";
    private static final int CODE_INIT_FAILED = 1101;
    private static final int CODE_NOT_INITIALISED = 1102;

    private static final LinkKit sInstance = new LinkKit();

    private final List<IConnectNotifyListener> pushListeners = new CopyOnWriteArrayList<>();
    private final DeviceThing deviceThing = new DeviceThing();
    private volatile boolean initialised;

    public static LinkKit getInstance() {
        return sInstance;
    }

    public void registerOnPushListener(IConnectNotifyListener listener) {
        if (!pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    public void unRegisterOnPushListener(IConnectNotifyListener listener) {
        pushListeners.remove(listener);
    }

    /**
     * Reports success and then CONNECTED to every push listener at once, on the caller's thread,
     * with no network connection; the real LinkKit connects to Aliyun's IoT platform and reports
     * only after that connection is made.
     */
    public void init(Context context, LinkKitInitParams params, ILinkKitConnectListener listener) {
        DeviceInfo deviceInfo = params.deviceInfo;
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.productKey)
                || TextUtils.isEmpty(deviceInfo.deviceName) || TextUtils.isEmpty(deviceInfo.deviceSecret)) {
            listener.onError(new AError(CODE_INIT_FAILED, "device info incomplete"));
            return;
        }
        initialised = true;
        Log.d(TAG, "init " + deviceInfo.productKey + "/" + deviceInfo.deviceName);
        listener.onInitDone(null);
        for (IConnectNotifyListener pushListener : pushListeners) {
            pushListener.onConnectStateChange(CONNECT_ID, ConnectState.CONNECTED);
        }
    }

    public void deinit() {
        initialised = false;
        Log.d(TAG, "deinit");
        for (IConnectNotifyListener pushListener : pushListeners) {
            pushListener.onConnectStateChange(CONNECT_ID, ConnectState.DISCONNECTED);
        }
    }

    public DeviceThing getDeviceThing() {
        return deviceThing;
    }

    /**
     * The device's thing model: where its properties are posted.
     */
    public class DeviceThing {

        /**
         * Only logs each property and answers success, with a null resource id and data. The real
         * LinkKit publishes the properties to the IoT platform.
         */
        public void thingPropertyPost(Map<String, ValueWrapper> properties, IPublishResourceListener listener) {
            if (!initialised) {
                listener.onError(null, new AError(CODE_NOT_INITIALISED, "LinkKit is not initialised"));
                return;
            }
            for (Map.Entry<String, ValueWrapper> property : properties.entrySet()) {
                Log.i(TAG, property.getKey() + " = " + property.getValue().getValue());
            }
            listener.onSuccess(null, null);
        }
    }
}
