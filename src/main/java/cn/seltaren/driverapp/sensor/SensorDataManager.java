/*
 * Listens to the accelerometer, gyroscope, magnetometer and rotation-vector sensors and keeps the
 * latest reading of each for other classes to read. registerSensorListener registers all four
 * listeners at the game rate, then starts SensorDataRecorder, DrivingStateCalculator and
 * HarshTypeCalculator, whose scheduled work reads these values through the getters.
 */
package cn.seltaren.driverapp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.seltaren.driverapp.MainApplication;

import java.util.Date;

//传感器数据管理器（负责传感器监听和数据保存）
public class SensorDataManager {
    private static final String TAG = "SensorDataManager";

    public volatile static SensorDataManager sInstance;
    public SensorDataManager() {
    }

    /**
     * Double-checked locking on the volatile field gives concurrent first callers one shared
     * instance.
     */
    public static SensorDataManager getInstance() {
        if (sInstance == null) {
            synchronized (SensorDataManager.class) {
                if (sInstance == null) {
                    sInstance = new SensorDataManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Index 3 holds the arrival time in ms since the epoch; a double keeps it to the millisecond,
     * where a float would round it to about two minutes. The listeners overwrite these arrays in
     * place.
     */
    private double[] accelerometer = new double[4];
    private double[] gyroscope = new double[4];
    private double[] magnetometer = new double[4];
    /**
     * Empty until the first rotation-vector event; the listener then replaces the reference with
     * the event's values array rather than copying into it.
     */
    private float[] rotationVector = new float[0];

    /**
     * The getters return the live arrays, not copies, so later events change what a caller already
     * holds.
     */
    public double[] getAccelerometer() {
        return accelerometer;
    }

    public double[] getGyroscope() {
        return gyroscope;
    }

    public double[] getMagnetometer() {
        return magnetometer;
    }

    public float[] getRotationVector() {
        return rotationVector;
    }

    private final SensorEventListener AccelerometerSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the first three values are copied, and index 3 gets the wall-clock time of
            // delivery, not the event's own timestamp; the other two listeners do the same.
            accelerometer[0] = event.values[0];
            accelerometer[1] = event.values[1];
            accelerometer[2] = event.values[2];
            accelerometer[3] = new Date().getTime();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private final SensorEventListener GyroscopeSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            gyroscope[0] = event.values[0];
            gyroscope[1] = event.values[1];
            gyroscope[2] = event.values[2];
            gyroscope[3] = new Date().getTime();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private final SensorEventListener magnetometerSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            magnetometer[0] = event.values[0];
            magnetometer[1] = event.values[1];
            magnetometer[2] = event.values[2];
            magnetometer[3] = new Date().getTime();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private final SensorEventListener RotationVectorSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            rotationVector = event.values;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public void registerSensorListener() {
        try {
            // All four sensors use SENSOR_DELAY_GAME. Any exception here, such as a missing system
            // service, is caught and printed, and the three calculators below are then not
            // started.
            SensorManager sm = (SensorManager) MainApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            final Sensor magnetometerSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            final Sensor accelerometerSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            final Sensor gyroscopeSensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            final Sensor rotationVector = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            sm.registerListener(magnetometerSensorListener, magnetometerSensor, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(AccelerometerSensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(GyroscopeSensorListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(RotationVectorSensorListener, rotationVector, SensorManager.SENSOR_DELAY_GAME);

            // Started after the listeners are registered, so their tasks read arrays the sensors
            // are already filling.
            SensorDataRecorder.getInstance().start();
            DrivingStateCalculator.getInstance().start();
            HarshTypeCalculator.getInstance().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
