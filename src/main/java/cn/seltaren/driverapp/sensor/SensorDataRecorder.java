/*
 * Samples the latest IMU readings from SensorDataManager every 50 ms on a background schedule.
 * Each sample goes to DrivingStateCalculator and HarshTypeCalculator, and a rolling history of the
 * last 200 samples is kept per sensor. While HarshTypeCalculator reports a harsh event in
 * progress, samples also go into a future buffer. Once that buffer holds 100 samples, the flag is
 * cleared and the history is sent through AliyunIotManager with the harsh time. The shared
 * instance's lists are changed on the scheduler thread and handed out directly by the getters.
 */
package cn.seltaren.driverapp.sensor;

import android.hardware.SensorManager;

import cn.seltaren.driverapp.iot.AliyunIotManager;

import com.aliyun.alink.h2.utils.ThreadPool;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SensorDataRecorder {
    private static final String TAG = "SensorDataRecorder";
    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so other
     * threads see a fully built instance.
     */
    public static volatile SensorDataRecorder sInstance = null;

    private ArrayList<float[]> accelerometerList = new ArrayList<>();
    private ArrayList<float[]> gyroscopeList = new ArrayList<>();
    private ArrayList<float[]> magnetometerList = new ArrayList<>();

    /**
     * The three previous lists are appended and trimmed together, so index i in each belongs to
     * the same tick.
     */
    private ArrayList<double[]> previousAccelerometerArray = new ArrayList<>();
    /**
     * These lists are filled only while a harsh event is processing, and they are cleared on every
     * tick when it is not.
     */
    private ArrayList<double[]> futureAccelerometerArray = new ArrayList<>();

    private ArrayList<double[]> previousGyroscopeArray = new ArrayList<>();
    private ArrayList<double[]> futureGyroscopeArray = new ArrayList<>();

    private ArrayList<double[]> previousMagnetometerArray = new ArrayList<>();
    private ArrayList<double[]> futureMagnetometerArray = new ArrayList<>();

    /**
     * At the 50 ms period, 200 samples cover about 10 seconds before an event and 100 samples
     * about 5 seconds after it.
     */
    private final int PREVIOUS_DATA_COUNT = 200;
    private final int FUTURE_DATA_COUNT = 100;

    public static SensorDataRecorder getInstance() {
        if (sInstance == null) {
            synchronized (SensorDataRecorder.class) {
                if (sInstance == null) {
                    sInstance = new SensorDataRecorder();
                }
            }
        }
        return sInstance;
    }


    /**
     * The getters return the live lists, not copies, so callers see them change as the scheduler
     * thread appends and removes entries.
     */
    public ArrayList<float[]> getAccelerometerList() {
        return accelerometerList;
    }

    public ArrayList<float[]> getGyroscopeList() {
        return gyroscopeList;
    }

    public ArrayList<float[]> getMagnetometerList() {
        return magnetometerList;
    }

    public ArrayList<double[]> getPreviousAccelerometerArray() {
        return previousAccelerometerArray;
    }

    public ArrayList<double[]> getFutureAccelerometerArray() {
        return futureAccelerometerArray;
    }

    public ArrayList<double[]> getPreviousGyroscopeArray() {
        return previousGyroscopeArray;
    }

    public ArrayList<double[]> getFutureGyroscopeArray() {
        return futureGyroscopeArray;
    }

    public ArrayList<double[]> getPreviousMagnetometerArray() {
        return previousMagnetometerArray;
    }

    public ArrayList<double[]> getFutureMagnetometerArray() {
        return futureMagnetometerArray;
    }

    /**
     * Each call schedules another repeating task, so call it once; the first tick runs after 1000
     * ms and then every 50 ms.
     */
    public void start() {
        ThreadPool.scheduleAtFixedRate(() -> {
            try {
                // Cloning gives each stored sample its own array, so later writes to the source
                // array cannot alter the history. Each array must hold at least four values,
                // because index 3 is read below.
                double[] accelerometer = SensorDataManager.getInstance().getAccelerometer().clone();
                double[] gyroscope = SensorDataManager.getInstance().getGyroscope().clone();
                double[] magnetometer = SensorDataManager.getInstance().getMagnetometer().clone();
                DrivingStateCalculator.getInstance().saveIMUData(
                        new float[]{(float) accelerometer[0], (float) accelerometer[1], (float) accelerometer[2], (float) accelerometer[3]},
                        new float[]{(float) gyroscope[0], (float) gyroscope[1], (float) gyroscope[2], (float) gyroscope[3]},
                        new float[]{(float) magnetometer[0], (float) magnetometer[1], (float) magnetometer[2], (float) magnetometer[3]}
                );
                ArrayList<Double> acceleration = new ArrayList<>();
                acceleration.add(accelerometer[0]);
                acceleration.add(accelerometer[1]);
                acceleration.add(accelerometer[2]);

                float[] quaternion = new float[4];
                float[] rotationVector = SensorDataManager.getInstance().getRotationVector();
                // Without a rotation vector the tick stops here: the sample has already reached
                // DrivingStateCalculator but is neither sent to HarshTypeCalculator nor added to
                // the history.
                if(rotationVector.length==0)return;
                SensorManager.getQuaternionFromVector(quaternion, rotationVector);

                ArrayList<Double> quat = new ArrayList<>();
                quat.add((double)quaternion[0]);
                quat.add((double)quaternion[1]);
                quat.add((double)quaternion[2]);
                quat.add((double)quaternion[3]);

                // Element 0 of Android's orientation output is the azimuth in radians, which is
                // used here as yaw.
                double yaw = getOrientation(accelerometer, magnetometer)[0];
                HarshTypeCalculator.getInstance().saveToLocalWithAccelerationArray(acceleration,quat,yaw);
                previousAccelerometerArray.add(accelerometer);
                previousGyroscopeArray.add(gyroscope);
                previousMagnetometerArray.add(magnetometer);
                // Only the accelerometer list's size is checked, because all three lists grow
                // together; at 201 entries the oldest of each is dropped, keeping 200.
                if (previousAccelerometerArray.size() > PREVIOUS_DATA_COUNT) {
                    previousAccelerometerArray.remove(0);
                    previousGyroscopeArray.remove(0);
                    previousMagnetometerArray.remove(0);
                }

                if (HarshTypeCalculator.getInstance().isProcessingHarsh()) {
                    futureAccelerometerArray.add(accelerometer);
                    futureGyroscopeArray.add(gyroscope);
                    futureMagnetometerArray.add(magnetometer);
                    // Reaching exactly 100 ends the capture: clearing the flag makes the next tick
                    // take the else branch, which empties the future lists. Only the previous
                    // lists and the harsh time are reported.
                    if (futureMagnetometerArray.size() == FUTURE_DATA_COUNT) {
                        HarshTypeCalculator.getInstance().setProcessingHarsh(false);
                        AliyunIotManager.getInstance().reportIMUData(
                                getInstance().getPreviousAccelerometerArray(),
                                getInstance().getPreviousGyroscopeArray(),
                                getInstance().getPreviousMagnetometerArray(),
                                HarshTypeCalculator.getInstance().getHarshTime());
                    }
                } else {
                    futureAccelerometerArray.clear();
                    futureGyroscopeArray.clear();
                    futureMagnetometerArray.clear();
                }
            } catch (Exception e) {
                // An exception only prints a stack trace and ends that tick.
                e.printStackTrace();
            }
        }, 1000, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds a rotation matrix from the first three accelerometer and magnetometer values, without
     * an inclination matrix, and converts it to azimuth, pitch and roll.
     */
    private float[] getOrientation(double[] accelerometer, double[] magnetometer) {
        float[] values = new float[3];
        float[] inR = new float[9];
        SensorManager.getRotationMatrix(inR, null,
                new float[]{(float) accelerometer[0], (float) accelerometer[1], (float) accelerometer[2]},
                new float[]{(float) magnetometer[0], (float) magnetometer[1], (float) magnetometer[2]});
        SensorManager.getOrientation(inR, values);
        return values;
    }
}
