/*
 * Connects the device to the Aliyun IoT platform through LinkKit and posts driving data to it as
 * thing properties. Callers set the four credentials and then call init, which builds the init
 * params from them, while a push listener keeps isDeviceOnline in step with the connection state.
 * Each report method flattens locations, trip events, harsh events or IMU samples into pipe- and
 * comma-separated strings and posts them with the trip start time under trip_time. Init and
 * publish failures go to reportError, which POSTs a JSON body through a lazily created Volley
 * queue.
 */
package cn.seltaren.driverapp.iot;

import android.content.Context;
import android.os.BatteryManager;
import android.util.Log;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.sensor.HarshTypeCalculator;
import cn.seltaren.driverapp.sensor.SensorDataManager;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.dm.api.IoTApiClientConfig;
import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;
import com.aliyun.alink.linkkit.api.IoTDMConfig;
import com.aliyun.alink.linkkit.api.IoTH2Config;
import com.aliyun.alink.linkkit.api.IoTMqttClientConfig;
import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linkkit.api.LinkKitInitParams;
import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.id2.Id2ItlsSdk;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;
import com.aliyun.alink.linksdk.tmp.listener.IPublishResourceListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AliyunIotManager {
    private static final String TAG = "AliyunIotManager";

    public static volatile AliyunIotManager sInstance;

    /**
     * These fields are read only when getLinkKitInitParams runs inside init, so setting them
     * afterwards has no effect until the next init. deviceName is also sent as the mobile field of
     * error reports.
     */
    private String productKey, productSecret, deviceName, deviceSecret;

    /**
     * Written from the connect-state callback and read through isDeviceOnline(), and volatile so
     * readers on other threads see the latest value. It starts false, and states other than
     * CONNECTED and DISCONNECTED leave it unchanged.
     */
    private volatile boolean isDeviceOnline = false;

    /**
     * One queue for every error report: each queue runs its own dispatcher threads.
     */
    private RequestQueue requestQueue;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock ensures only one is constructed.
     */
    public static AliyunIotManager getInstance() {
        if (sInstance == null) {
            synchronized (AliyunIotManager.class) {
                if (sInstance == null) {
                    sInstance = new AliyunIotManager();
                }
            }
        }
        return sInstance;
    }

    public boolean isDeviceOnline(){
        return isDeviceOnline;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setProductSecret(String productSecret) {
        this.productSecret = productSecret;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    /**
     * Accepts every topic in shouldHandle but drops pushed messages in onNotify, so its only
     * effect is tracking connection state.
     */
    private IConnectNotifyListener notifyListener = new IConnectNotifyListener() {
        @Override
        public void onNotify(String connectId, String topic, AMessage aMessage) {
        }
        @Override
        public boolean shouldHandle(String connectId, String topic) {
            return true;
        }
        @Override
        public void onConnectStateChange(String connectId, ConnectState connectState) {
            Log.d("IOTDebugTag", "onConnectStateChange: " + connectState);
            if (connectState.equals(ConnectState.CONNECTED)) {
                Log.d("IOTDebugTag", "ready for post data: ");
                isDeviceOnline = true;
            } else if (connectState.equals(ConnectState.DISCONNECTED)) {
                isDeviceOnline = false;
            }
        }
    };
    /**
     * Used by the no-argument init. On failure it reports with the mark " aliyun iot init", so the
     * error type becomes "android aliyun iot init".
     */
    private ILinkKitConnectListener linkKitConnectListener = new ILinkKitConnectListener() {

        @Override
        public void onError(AError aError) {
            Log.d(TAG, "onError() called with: error = [" + (aError == null ? "null" : aError.getCode() + aError.getMsg()) + "]");
            reportError(" aliyun iot init", aError.toString());
        }

        @Override
        public void onInitDone(Object data) {
            Log.d(TAG, "onInitDone() called with: data = [" + data + "]");
        }
    };

    /**
     * Same as init(), except the caller's listener receives the init result instead of
     * linkKitConnectListener, so init failures are not passed to reportError here.
     */
    public void init(ILinkKitConnectListener listener) {
        LinkKit.getInstance().registerOnPushListener(notifyListener);
        LinkKit.getInstance().init(MainApplication.getInstance(), getLinkKitInitParams(), listener);
    }
    /**
     * Registers the push listener before starting the SDK, so connection-state changes from this
     * init update isDeviceOnline. The credential fields are read at this point.
     */
    public void init() {
        LinkKit.getInstance().registerOnPushListener(notifyListener);
        LinkKit.getInstance().init(MainApplication.getInstance(), getLinkKitInitParams(), linkKitConnectListener);
    }
    /**
     * isDeviceOnline is not cleared here; it keeps whatever value the last state callback left.
     */
    public void deinit() {
        LinkKit.getInstance().unRegisterOnPushListener(notifyListener);
        LinkKit.getInstance().deinit();
    }

    /**
     * Posts every buffered AMap point as loc. Entry i yields element 0|element 1|the i-th value of
     * the parallel timestamp list|element 3, with element 2 left out. Entries are joined by commas
     * with none trailing, e.g. two points give "a|b|t1|c,d|e|t2|f". An empty buffer posts an empty
     * string.
     */
    public void reportLocation() {

        StringBuilder aMapInfo = new StringBuilder();
        // The loop sits outside the try, so an exception here, such as one from a shorter
        // timestamp list, reaches the caller instead of being logged.
        for (int i = 0; i < AMapManager.getInstance().getLocationArray().size(); i++) {
            double[] doubles = AMapManager.getInstance().getLocationArray().get(i);
            long timeStamp = AMapManager.getInstance().getLocationTimeStampArray().get(i);
            if (i == AMapManager.getInstance().getLocationArray().size() - 1) {
                aMapInfo.append(doubles[0]).append("|").append(doubles[1]).append("|").append(timeStamp).append("|").append(doubles[3]);
            } else {
                aMapInfo.append(doubles[0]).append("|").append(doubles[1]).append("|").append(timeStamp).append("|").append(doubles[3]).append(",");
            }
        }
        try {
            Map<String, ValueWrapper> map = new HashMap<>();
            ValueWrapper.StringValueWrapper locationWrapper = new ValueWrapper.StringValueWrapper(aMapInfo.toString());
            map.put("loc", locationWrapper);
            // Every report in this class adds DrivingStateCalculator's trip start time, as a
            // string, under trip_time.
            ValueWrapper.StringValueWrapper tsWrapper = new ValueWrapper.StringValueWrapper(String.valueOf(DrivingStateCalculator.getInstance().getTripStartTime()));
            map.put("trip_time", tsWrapper);
            LinkKit.getInstance().getDeviceThing().thingPropertyPost(map, getIPublishResourceListener("Location"));
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
    }

    /**
     * Builds time|lat|lng|battery| from the given coordinates. batteryLevel starts as "|", so a
     * missing BatteryManager still leaves an empty field: 85 percent gives "t|lat|lng|0.85|", and
     * none gives "t|lat|lng||". A trip end appends one more "|" and posts under trip_end instead
     * of trip_start.
     */
    public void reportTripStatus(boolean isTripStart, double lat, double lng) {
        try {
            BatteryManager bm = (BatteryManager) MainApplication.getInstance().getSystemService(Context.BATTERY_SERVICE);
            String batteryLevel = "|";
            if (bm != null){
                // Capacity is a 0 to 100 percentage, and dividing by 100.0 turns it into a
                // fraction, e.g. 85 becomes 0.85.
                double b = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0;
                batteryLevel = b + "|";
            }
            String loc = new Date().getTime() + "|" + lat + "|" + lng + "|" + batteryLevel;
            Map<String, ValueWrapper> map = new HashMap<>();
            String paraName = "trip_start";
            if (!isTripStart) {
                loc += "|";
                paraName = "trip_end";
            }
            ValueWrapper.StringValueWrapper valueWrapper = new ValueWrapper.StringValueWrapper(loc);
            map.put(paraName, valueWrapper);
            ValueWrapper.StringValueWrapper tsWrapper = new ValueWrapper.StringValueWrapper(String.valueOf(DrivingStateCalculator.getInstance().getTripStartTime()));
            map.put("trip_time", tsWrapper);
            LinkKit.getInstance().getDeviceThing().thingPropertyPost(map, getIPublishResourceListener(isTripStart ? "trip start" : "trip end"));
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
    }

    /**
     * Gives the same payload shape as the lat/lng overload, but the coordinates come from elements
     * 0 and 1 of AMapManager's current location. The separator after the battery value is appended
     * here rather than carried in batteryLevel.
     */
    public void reportTripStatus(boolean isTripStart) {
        try {
            BatteryManager bm = (BatteryManager) MainApplication.getInstance().getSystemService(Context.BATTERY_SERVICE);
            String batteryLevel = "";
            if (bm != null){
                double b = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0;
                batteryLevel = b + "";
            }
            // A trip end is stamped 180000 ms (3 * 60 * 1000) before now, while a trip start uses
            // the current time.
            long timeStamp = isTripStart ? new Date().getTime() : new Date().getTime() - 3 * 60 * 1000;
            String loc = timeStamp + "|" + AMapManager.getInstance().getLocation()[0] + "|" + AMapManager.getInstance().getLocation()[1] + "|" + batteryLevel + "|";
            Map<String, ValueWrapper> map = new HashMap<>();
            String paraName = "trip_start";
            if (!isTripStart) {
                loc += "|";
                paraName = "trip_end";
            }
            ValueWrapper.StringValueWrapper valueWrapper = new ValueWrapper.StringValueWrapper(loc);
            map.put(paraName, valueWrapper);
            ValueWrapper.StringValueWrapper tsWrapper = new ValueWrapper.StringValueWrapper(String.valueOf(DrivingStateCalculator.getInstance().getTripStartTime()));
            map.put("trip_time", tsWrapper);
            LinkKit.getInstance().getDeviceThing().thingPropertyPost(map, getIPublishResourceListener(isTripStart ? "trip start" : "trip end"));
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
    }

    /**
     * Identical to reportTripStatus(boolean) except the caller's listener receives the publish
     * result. Failures therefore are not sent to reportError by this class, and the caller must
     * handle them.
     */
    public void reportTripStatus(boolean isTripStart, IPublishResourceListener listener) {
        try {
            BatteryManager bm = (BatteryManager) MainApplication.getInstance().getSystemService(Context.BATTERY_SERVICE);
            String batteryLevel = "";
            if (bm != null){
                double b = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0;
                batteryLevel = b + "";
            }
            long timeStamp = isTripStart ? new Date().getTime() : new Date().getTime() - 3 * 60 * 1000;
            String loc = timeStamp + "|" + AMapManager.getInstance().getLocation()[0] + "|" + AMapManager.getInstance().getLocation()[1] + "|" + batteryLevel + "|";
            Map<String, ValueWrapper> map = new HashMap<>();
            String paraName = "trip_start";
            if (!isTripStart) {
                loc += "|";
                paraName = "trip_end";
            }
            ValueWrapper.StringValueWrapper valueWrapper = new ValueWrapper.StringValueWrapper(loc);
            map.put(paraName, valueWrapper);
            ValueWrapper.StringValueWrapper tsWrapper = new ValueWrapper.StringValueWrapper(String.valueOf(DrivingStateCalculator.getInstance().getTripStartTime()));
            map.put("trip_time", tsWrapper);
            LinkKit.getInstance().getDeviceThing().thingPropertyPost(map, listener);
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
    }


    /**
     * Reports a harsh event as type code|lat|lng|now|accX|accY|accZ|radian, taking the position
     * from elements 0 and 1 of the newest buffered location.
     */
    public void reportHarsh(HarshTypeCalculator.HarshType harshType) {
        try {
            ArrayList<double[]> locationArray = AMapManager.getInstance().getLocationArray();
            // An empty location buffer makes get(-1) throw; the catch below logs it and nothing is
            // posted.
            double[] gpsLocation = locationArray.get(locationArray.size() - 1);
            Map<String, ValueWrapper> map = new HashMap<>();
            int harshTypeValue = getHarshTypeValue(harshType);
            double lat = gpsLocation[0];
            double lng = gpsLocation[1];
            long timeStamp = new Date().getTime();
            // The three accelerometer axes are narrowed to float before being turned into text, so
            // the payload carries only float precision.
            float accX = (float) SensorDataManager.getInstance().getAccelerometer()[0];
            float accY = (float) SensorDataManager.getInstance().getAccelerometer()[1];
            float accZ = (float) SensorDataManager.getInstance().getAccelerometer()[2];
            double radian = HarshTypeCalculator.getInstance().getRadianDifference();
            String str = harshTypeValue + "|" + lat + "|" + lng + "|" + timeStamp + "|" + accX + "|" + accY + "|" + accZ + "|" + radian;
            ValueWrapper.StringValueWrapper valueWrapper = new ValueWrapper.StringValueWrapper(str);
            map.put("harsh", valueWrapper);
            ValueWrapper.StringValueWrapper tsWrapper = new ValueWrapper.StringValueWrapper(String.valueOf(DrivingStateCalculator.getInstance().getTripStartTime()));
            map.put("trip_time", tsWrapper);
            LinkKit.getInstance().getDeviceThing().thingPropertyPost(map, getIPublishResourceListener("harsh type: " + harshType));
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
    }

    /**
     * Maps each listed harsh type to its wire code, 1 to 6, and any other constant to 0. A null
     * argument makes the switch throw, which reportHarsh catches.
     */
    private int getHarshTypeValue(HarshTypeCalculator.HarshType harshType) {
        int value;
        switch (harshType) {
            case HarshTypeAcceleration:
                value = 1;
                break;
            case HarshTypeBrake:
                value = 2;
                break;
            case HarshTypeCorneringLeft:
                value = 3;
                break;
            case HarshTypeCorneringRight:
                value = 4;
                break;
            case HarshTypeChangeLanesLeft:
                value = 5;
                break;
            case HarshTypeChangeLanesRight:
                value = 6;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Posts IMU samples in chunks of at most 40 per post. The three lists are index-aligned, so
     * unequal sizes return without posting anything.
     */
    public void reportIMUData(ArrayList<double[]> accArray, ArrayList<double[]> gyroArray, ArrayList<double[]> magnArray, long harshTimeStamp) {
        int accSize = accArray.size();
        int gyroSize = gyroArray.size();
        int magnSize = magnArray.size();
        if (accSize != gyroSize || gyroSize != magnSize)
            return;
        try {
            // 一次上报太多数据时分段发送，每次上报40个点
            int numberInOneReport = 40;
            // arrayNumber is the index of the last chunk. For 95 samples, (95 - 1) / 40 = 2,
            // giving chunks 0-39, 40-79 and 80-94. For 40 samples it is 0 and the lists go out in
            // one post. For 0 samples, -1 / 40 truncates to 0, so empty strings are posted.
            int arrayNumber = (accSize - 1) / numberInOneReport;
            if (arrayNumber == 0) {
                reportIMUDataToIOT(accArray, gyroArray, magnArray, harshTimeStamp);
            } else {
                for (int i = 0; i <= arrayNumber; i++) {
                    // The last chunk runs to the end of the list and takes the remaining 1 to 40
                    // samples; earlier chunks take exactly 40.
                    if (i == arrayNumber) {
                        ArrayList<double[]> accSplitArray = new ArrayList<>();
                        ArrayList<double[]> gyroSplitArray = new ArrayList<>();
                        ArrayList<double[]> magnSplitArray = new ArrayList<>();
                        for (int j = i*numberInOneReport; j <= accArray.size()-1; j++) {
                            accSplitArray.add(accArray.get(j));
                            gyroSplitArray.add(gyroArray.get(j));
                            magnSplitArray.add(magnArray.get(j));
                        }
                        reportIMUDataToIOT(accSplitArray, gyroSplitArray, magnSplitArray, harshTimeStamp);
                    } else {
                        ArrayList<double[]> accSplitArray = new ArrayList<>();
                        ArrayList<double[]> gyroSplitArray = new ArrayList<>();
                        ArrayList<double[]> magnSplitArray = new ArrayList<>();
                        for (int j = i*numberInOneReport; j <= ((i+1)*numberInOneReport - 1); j++) {
                            accSplitArray.add(accArray.get(j));
                            gyroSplitArray.add(gyroArray.get(j));
                            magnSplitArray.add(magnArray.get(j));
                        }
                        reportIMUDataToIOT(accSplitArray, gyroSplitArray, magnSplitArray, harshTimeStamp);
                    }
                }
            }
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
    }

    /**
     * Formats each sample as x|y|z|fourth value, narrowing the first three to float while element
     * 3 stays double. Samples are joined with commas, e.g. "0.1|0.2|9.8|e1,0.1|0.3|9.7|e2", and
     * each sensor goes under its own key.
     */
    private void reportIMUDataToIOT(ArrayList<double[]> accArray, ArrayList<double[]> gyroArray, ArrayList<double[]> magnArray, long harshTimeStamp) {
        try {
            StringBuilder accInfo = new StringBuilder();
            StringBuilder gyroInfo = new StringBuilder();
            StringBuilder magnInfo = new StringBuilder();
            int accSize = accArray.size();
            for (int i = 0; i < accSize; i++) {
                double[] accValue = accArray.get(i);
                accInfo.append((float) accValue[0]).append("|").append((float) accValue[1]).append("|").append((float) accValue[2]).append("|").append(accValue[3]);
                if (i < accSize - 1)
                    accInfo.append(",");
            }
            int gyroSize = gyroArray.size();
            for (int i = 0; i < gyroSize; i++) {
                double[] gyroValue = gyroArray.get(i);
                gyroInfo.append((float) gyroValue[0]).append("|").append((float) gyroValue[1]).append("|").append((float) gyroValue[2]).append("|").append(gyroValue[3]);
                if (i < gyroSize - 1)
                    gyroInfo.append(",");
            }
            int magnSize = magnArray.size();
            for (int i = 0; i < magnSize; i++) {
                double[] magnValue = magnArray.get(i);
                magnInfo.append((float) magnValue[0]).append("|").append((float) magnValue[1]).append("|").append((float) magnValue[2]).append("|").append(magnValue[3]);
                if (i < magnSize - 1)
                    magnInfo.append(",");
            }
            Map<String, ValueWrapper> map = new HashMap<>();
            ValueWrapper.StringValueWrapper accValueWrapper = new ValueWrapper.StringValueWrapper(accInfo.toString());
            ValueWrapper.StringValueWrapper gyroValueWrapper = new ValueWrapper.StringValueWrapper(gyroInfo.toString());
            ValueWrapper.StringValueWrapper magnValueWrapper = new ValueWrapper.StringValueWrapper(magnInfo.toString());
            map.put("acc", accValueWrapper);
            map.put("gyro", gyroValueWrapper);
            map.put("magn", magnValueWrapper);
            ValueWrapper.StringValueWrapper tsWrapper = new ValueWrapper.StringValueWrapper(harshTimeStamp + "");
            // Every chunk of one event carries the same caller-supplied timestamp, so chunks split
            // by reportIMUData share harsh_time.
            map.put("harsh_time", tsWrapper);
            ValueWrapper.StringValueWrapper tsWrapper1 = new ValueWrapper.StringValueWrapper(DrivingStateCalculator.getInstance().getTripStartTime() + "");
            map.put("trip_time", tsWrapper1);
            LinkKit.getInstance().getDeviceThing().thingPropertyPost(map, getIPublishResourceListener("IMU DATA"));
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
    }

    /**
     * Builds a publish listener tagged with logMarkForData. A failure is forwarded to reportError
     * with that mark, so the error type reads e.g. "androidIMU DATA", and then the code and
     * sub-code details are logged.
     */
    private IPublishResourceListener getIPublishResourceListener(String logMarkForData) {
        return new IPublishResourceListener() {
            @Override
            public void onSuccess(String s, Object o) {
                Log.d(TAG, "onSuccess: report " + logMarkForData + " data succeed");
            }

            @Override
            public void onError(String s, AError aError) {
                reportError(logMarkForData, aError.toString());
                Log.d(TAG, "onError: report " + logMarkForData + "data failed");
                Log.d(TAG, "aError Code: " + aError.getCode());
                Log.d(TAG, "onFailed Msg: " + aError.getMsg());
                Log.d(TAG, "onFailed SubCode: " + aError.getSubCode());
                Log.d(TAG, "onFailed SubMsg: " + aError.getSubMsg());
            }
        };
    }

    /**
     * Assembles LinkKit init params from the four credential fields, passing null for any that
     * were never set. A new params object, a new MQTT config and an Id2ItlsSdk.init call happen on
     * every init.
     */
    private LinkKitInitParams getLinkKitInitParams() {
        // 创建DeviceInfo对象，用于传递设备信息
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.productKey = productKey;      // ProductKey
        deviceInfo.deviceName = deviceName;   // DeviceName
        deviceInfo.deviceSecret = deviceSecret; // DeviceSecret
        deviceInfo.productSecret = productSecret;
        IoTApiClientConfig userData = new IoTApiClientConfig();
        // 初始化请求参数，用于传递设备属性
        Map<String, ValueWrapper> propertyValues = new HashMap<>();
        // 创建LinkKitInitParams对象，用于传递初始化SDK需要的参数
        LinkKitInitParams initParams = new LinkKitInitParams();
        // 传递设备信息用于认证
        initParams.deviceInfo = deviceInfo;
        // 传递请求参数
        initParams.propertyValues = propertyValues;
        // 传递ioTApiClientConfig
        initParams.connectConfig = userData;
        // 传递IoTH2Config
        IoTH2Config ioth2Config = new IoTH2Config();
        ioth2Config.clientId = "client-id";
        // Prefixes the endPoint value that the new IoTH2Config already holds with the scheme and
        // productKey.
        ioth2Config.endPoint =  "https://" + productKey + ioth2Config.endPoint;
        initParams.iotH2InitParams = ioth2Config;

        // Id2ItlsSdk 注册
        Id2ItlsSdk.init(MainApplication.getInstance());

        // deviceSecret 为 itls_secret 时走ITLS通道：
        // channelHost 设置为 "productKey.itls.cn-shanghai.aliyuncs.com:1883"
        // secureMode 设置为 8，表示ITLS接入方式
        IoTMqttClientConfig clientConfig = new IoTMqttClientConfig(productKey, deviceName, deviceSecret);
        clientConfig.receiveOfflineMsg = true;
        clientConfig.receiveOfflineMsg = false;
        // Only the exact deviceSecret "itls_secret" switches to the ITLS host; any other secret
        // keeps the host and secure mode set by the constructor.
        if ("itls_secret".equals(deviceSecret)) {
            clientConfig.channelHost = productKey + ".itls.cn-shanghai.aliyuncs.com:1883";
            clientConfig.productSecret = productSecret;
            clientConfig.secureMode = 8;
        }
        initParams.mqttClientConfig = clientConfig;

        IoTDMConfig ioTDMConfig = new IoTDMConfig();
        ioTDMConfig.enableNotify = true;
        initParams.ioTDMConfig = ioTDMConfig;
        return initParams;
    }
    /**
     * Sends one error as JSON to the server named by the driverapp.errorServer system property,
     * falling back to a built-in address, at path /app/error/mess. Both outcomes are only logged,
     * and any exception while building the request is printed and dropped.
     */
    public synchronized void reportError(String mark, String errorInfo) {
        try {
            // The method is synchronized, so the queue is created once and then shared by every
            // later report.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(MainApplication.getInstance());
            }
            JSONObject jsonObjectBody = new JSONObject();
            jsonObjectBody.put("mobile", deviceName);
            // mark is appended directly, so callers include their own leading space if they want
            // one: " aliyun iot init" becomes "android aliyun iot init" and "Location" becomes
            // "androidLocation".
            jsonObjectBody.put("type", "android" + mark);
            jsonObjectBody.put("error", errorInfo);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, System.getProperty("driverapp.errorServer", "http://203.0.113.10:8081") + "/app/error/mess", jsonObjectBody, response -> {
                Log.d(TAG, "报告错误成功，返回：" + response);
            }, error -> {
                Log.d(TAG, "报告错误失败，错误信息：" + error.toString());
            });
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
