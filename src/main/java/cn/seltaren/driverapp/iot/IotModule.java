/*
 * Bridges React Native calls under the name "AliyunIot" to the native sensor, trip and IoT
 * singletons. init registers the sensor listeners and stores the four device credentials in
 * AliyunIotManager without connecting. startTrip and stopTrip set DrivingStateCalculator's driving
 * status and predict status as a pair.
 */
package cn.seltaren.driverapp.iot;

import android.util.Log;

import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.sensor.SensorDataManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class IotModule extends ReactContextBaseJavaModule {

  private static final String TAG = "IotModule";

  private static ReactApplicationContext reactContext;

  IotModule(ReactApplicationContext context) {
    super(context);
    IotModule.reactContext = context;
  }

  @Override
  public String getName() {
    return "AliyunIot";
  }

  @ReactMethod
  public void init(String productKey, String productSecret, String deviceName, String deviceSecret) {
    Log.d(TAG, "init");
    SensorDataManager.getInstance().registerSensorListener();
    AliyunIotManager.getInstance().setProductKey(productKey);
    AliyunIotManager.getInstance().setProductSecret(productSecret);
    AliyunIotManager.getInstance().setDeviceName(deviceName);
    AliyunIotManager.getInstance().setDeviceSecret(deviceSecret);
  }

  @ReactMethod
  public void startTrip() {
    DrivingStateCalculator.getInstance().setDrivingStatus(DrivingStateCalculator.DrivingStatus.Driving);
    DrivingStateCalculator.getInstance().setPredictStatus("5");
  }

  @ReactMethod
  public void stopTrip() {
    DrivingStateCalculator.getInstance().setDrivingStatus(DrivingStateCalculator.DrivingStatus.NotDriving);
    DrivingStateCalculator.getInstance().setPredictStatus("0");
  }
}
