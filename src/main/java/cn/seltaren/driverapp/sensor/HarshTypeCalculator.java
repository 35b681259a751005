/*
 * Detects harsh driving events (hard acceleration, braking, cornering and lane changes) from
 * acceleration and heading, and reports them. Each sample passed to the public
 * saveToLocalWithAccelerationArray is rotated from the device frame into the world frame and kept
 * in short sliding windows. The detection methods average those windows and compare the result and
 * the heading change with fixed thresholds. start schedules a task that, while driving, runs
 * checkHarshBehaviorByAzimuth and, on an event, notifies the user, sets processingHarsh and
 * reports the event with recent IMU data. The windows are plain lists that the scheduled task
 * reads and the sample caller writes.
 */
package cn.seltaren.driverapp.sensor;

import android.util.Log;

import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.iot.AliyunIotManager;
import cn.seltaren.driverapp.util.DrivingStateNotification;
import cn.seltaren.driverapp.util.NumberUtil;

import com.aliyun.alink.h2.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

//四急计算器（负责四急行为的计算及上报）
public class HarshTypeCalculator {
    private static final String TAG = "HarshDataManager";

    /**
     * Result of each detector; HarshTypeNone means no event, or not enough data yet.
     */
    public enum HarshType {
        HarshTypeNone,
        HarshTypeAcceleration,
        HarshTypeBrake,
        HarshTypeCorneringLeft,
        HarshTypeCorneringRight,
        HarshTypeChangeLanesLeft,
        HarshTypeChangeLanesRight,
    }

    /**
     * While true, the scheduled task skips detection, so an event is reported once until
     * setProcessingHarsh(false) is called.
     */
    private boolean processingHarsh;
    /**
     * Epoch milliseconds of the last reported event, or of construction if there has been none.
     */
    private long harshTime;
    public volatile static HarshTypeCalculator sInstance;
    public HarshTypeCalculator() {
        processingHarsh = false;
        harshTime = new Date().getTime();
    }
    /**
     * Double-checked locking on the volatile field gives concurrent first callers one shared
     * instance.
     */
    public static HarshTypeCalculator getInstance() {
        if (sInstance == null) {
            synchronized (HarshTypeCalculator.class) {
                if (sInstance == null) {
                    sInstance = new HarshTypeCalculator();
                }
            }
        }
        return sInstance;
    }

    /// 方位角数组首尾的差值（弧度）
    private double radianDifference;

    /// 方位角保存长度
    private final int AZIMUTH_SAVE_M = 4;

    /// 变道行为过程时长内，航向角的变化阈值
    private double LANES_THRESHOLD = 0.349;

    /// 转弯行为过程时长内，航向角的变化阈值
    private double CORNER_THRESHOLD = 0.785;

    /// 非刹车类加速度阈值
    private double OTHER_ACC_THRESHOLD = 4.0;
    /// 刹车加速度阈值
    private double BRAKE_ACC_THRESHOLD = -4.5;
    /// 加速加速度阈值
    private double ACCELERATION_THRESHOLD = 3.0;

    /// AccelerationArray 保存的平均化数据长度
    private static final int MOVING_AVERAGE_N = 10;

    /// Yaw 保存的平均化数据长度
    private static final int YAW_SAVE_M = 5;

    /**
     * Last 200 raw device-frame samples, read only by checkDrivingStatusByAzimuth for its variance
     * test.
     */
    private ArrayList<ArrayList<Double>> originalAccelerationArray = new ArrayList<>();
    /**
     * Last MOVING_AVERAGE_N world-frame accelerations; every detector waits until this window is
     * full.
     */
    private ArrayList<ArrayList<Double>> AccelerationArray = new ArrayList<>();
    /**
     * Last MOVING_AVERAGE_N yaw readings; checkHarshBehavior averages them into one value per
     * call.
     */
    private ArrayList<Double> YawNormalArray = new ArrayList<>();
    /**
     * Last YAW_SAVE_M yaw averages; the first and last give the yaw change across the window.
     */
    private ArrayList<Double> YawMovingAverageArray = new ArrayList<>();
    /**
     * Last AZIMUTH_SAVE_M headings, appended by both azimuth-based checks, so each call to either
     * one shifts the same window.
     */
    private ArrayList<Double> azimuthRadianArray=new ArrayList<>();
    private ArrayList<Double> azimuthRadianMovingArray=new ArrayList<>();

    /**
     * Heading change from the last checkHarshBehaviorByAzimuth call that got past its early
     * returns.
     */
    public double getRadianDifference() {
        return radianDifference;
    }

    /**
     * Entry point for each sensor sample: keeps the raw vector in the 200-sample history, then
     * stores its world-frame rotation together with yawNormal.
     */
    public void saveToLocalWithAccelerationArray(ArrayList<Double> x_y_z, ArrayList<Double> quaternion4, double yawNormal) {
        originalAccelerationArray.add(x_y_z);
        if (originalAccelerationArray.size() > 200) {
            originalAccelerationArray.remove(0);
        }
        ArrayList<Double> accelerationInfo = calculateAccelerationInfoWithAccelerationArray(x_y_z, quaternion4);
        saveToLocalWithAccelerationArray(accelerationInfo, yawNormal);
    }

    //计算获取全局加速度（x_y_z为设备坐标系下的加速度xyz，quaternion4为设备姿态四元数wxyz）
    private ArrayList<Double> calculateAccelerationInfoWithAccelerationArray(ArrayList<Double> x_y_z, ArrayList<Double> quaternion4) {

        // A sample with too few components still counts, as a zero vector, so it takes a window
        // slot and pulls the averages toward zero.
        if (x_y_z.size() < 3 || quaternion4.size() < 4) {
            ArrayList<Double> accelerationInfo = new ArrayList<>();
            accelerationInfo.add(0.0);
            accelerationInfo.add(0.0);
            accelerationInfo.add(0.0);
            return accelerationInfo;
        }
        //补出0实部（使用副本，不改动已保存的原始加速度数据）
        ArrayList<Double> vector = new ArrayList<>(x_y_z);
        vector.add(0,0.0);
        //四元数乘法 qnq*
        ArrayList<Double> result1 = multiplyQuaternions(quaternion4,vector);
        ArrayList<Double> qnqStar = conjugateQuaternion(quaternion4);
        ArrayList<Double> result2 = multiplyQuaternions(result1,qnqStar);
        // For a unit quaternion the real part of the result is zero, so dropping it leaves the
        // rotated x, y and z.
        result2.remove(0);
        return result2;
    }

    //原四元数的共轭四元数计算
    private ArrayList<Double> conjugateQuaternion(ArrayList<Double> quaternion) {
        ArrayList<Double> single = new ArrayList<>(4);

        single.add(quaternion.get(0));
        single.add(0 - quaternion.get(1));
        single.add(0 - quaternion.get(2));
        single.add(0 - quaternion.get(3));
        return single;
    }

    //两个四元数相乘计算
    private ArrayList<Double> multiplyQuaternions(ArrayList<Double> left, ArrayList<Double> right) {
        double r1 = left.get(0);
        double i1 = left.get(1);
        double j1 = left.get(2);
        double k1 = left.get(3);
        double r2 = right.get(0);
        double i2 = right.get(1);
        double j2 = right.get(2);
        double k2 = right.get(3);

        ArrayList<Double> result = new ArrayList<>(4);

        result.add(r1 * r2 - i1 * i2 - j1 * j2 - k1 * k2);
        result.add(r1 * i2 + i1 * r2 + j1 * k2 - k1 * j2);
        result.add(r1 * j2 - i1 * k2 + j1 * r2 + k1 * i2);
        result.add(r1 * k2 + i1 * j2 - j1 * i2 + k1 * r2);
        return result;
    }

    //保存全局加速度与偏航角
     private void saveToLocalWithAccelerationArray(ArrayList<Double> acceleration, double yawNormal) {
        // Both windows drop their oldest entry from the front, so they keep the newest
        // MOVING_AVERAGE_N entries.
        AccelerationArray.add(acceleration);
        if (AccelerationArray.size() > MOVING_AVERAGE_N) {
            AccelerationArray.remove(0);
        }

        YawNormalArray.add(yawNormal);
        if (YawNormalArray.size() > MOVING_AVERAGE_N) {
            YawNormalArray.remove(0);
        }
    }

    //四急行为检测
    public HarshType checkHarshBehavior() {
        if (AccelerationArray.size() >= MOVING_AVERAGE_N && YawNormalArray.size() >= MOVING_AVERAGE_N) {
            ArrayList<Double> yawMovingAverageArray = new ArrayList<>();

            // When the field has entries, the local list is the field itself; otherwise a new list
            // is used and assigned back below, so either way the new average ends up in the field.
            if (YawMovingAverageArray.size() > 0) {
                yawMovingAverageArray = YawMovingAverageArray;
            }

            double yawMovingAverage = getYawMovingAverage();
            yawMovingAverageArray.add(yawMovingAverage);

            if (yawMovingAverageArray.size() > YAW_SAVE_M) {
                yawMovingAverageArray.remove(0);
            }

            YawMovingAverageArray = yawMovingAverageArray;

            if (yawMovingAverageArray.size() < YAW_SAVE_M) {
                return HarshType.HarshTypeNone;
            }

            ArrayList<Double> accelerationMovingAverageArray = getAccelerationMovingAverageArray();
            double x_acceleration = accelerationMovingAverageArray.get(0);
            double y_acceleration = accelerationMovingAverageArray.get(1);

            double yawOne = yawMovingAverageArray.get(0);
            double yawLast = yawMovingAverageArray.get(yawMovingAverageArray.size() - 1);
            double yawDiff = yawLast - yawOne;

            // Cornering is tested first, so a lane change covers yaw changes above LANES_THRESHOLD
            // up to CORNER_THRESHOLD. For example, x=4.5 with yawDiff 0.5 gives ChangeLanesRight,
            // and with yawDiff -0.9 gives CorneringLeft.
            if (Math.abs(x_acceleration) >= OTHER_ACC_THRESHOLD && Math.abs(yawDiff) > CORNER_THRESHOLD) {
                if (yawDiff > 0) {
                    return HarshType.HarshTypeCorneringRight;
                } else {
                    return HarshType.HarshTypeCorneringLeft;
                }
            } else if (Math.abs(x_acceleration) >= OTHER_ACC_THRESHOLD && Math.abs(yawDiff) > LANES_THRESHOLD) {
                if (yawDiff > 0) {
                    return HarshType.HarshTypeChangeLanesRight;
                } else {
                    return HarshType.HarshTypeChangeLanesLeft;
                }
            } else {
                // Reached when lateral acceleration is under OTHER_ACC_THRESHOLD or the yaw change
                // is small. y=3.2 gives Acceleration, y=-5 gives Brake, and values in between give
                // None.
                if (y_acceleration >= ACCELERATION_THRESHOLD) {
                    return HarshType.HarshTypeAcceleration;
                } else if (y_acceleration <= BRAKE_ACC_THRESHOLD) {
                    return HarshType.HarshTypeBrake;
                }
            }

            return HarshType.HarshTypeNone;
        }
        return HarshType.HarshTypeNone;
    }

    /**
     * Heading-based detector used by the scheduled task. It takes the map heading, rotates the
     * averaged acceleration about z by it, and compares the heading change across the last
     * AZIMUTH_SAVE_M readings with the thresholds.
     */
    public HarshType checkHarshBehaviorByAzimuth() {
        if(AccelerationArray.size() < MOVING_AVERAGE_N){
            return HarshType.HarshTypeNone;
        }

        // Index 2 of AMapManager's location array is used as the heading here and in the rotation
        // below.
        double azimuthRadian=AMapManager.getInstance().getLocation()[2];
        // A heading of exactly 0.0 is not stored, so it neither fills nor shifts the window.
        if (azimuthRadian==0.0){
            return HarshType.HarshTypeNone;
        }
        azimuthRadianArray.add(azimuthRadian);
        if(azimuthRadianArray.size() > AZIMUTH_SAVE_M) {
            azimuthRadianArray.remove(0);
        }
        if(azimuthRadianArray.size() < AZIMUTH_SAVE_M){
            return HarshType.HarshTypeNone;
        }
        ArrayList<Double> accelerationMovingAverageArray = getAccelerationMovingAverageArray();
        // Prepending 0 makes the averaged vector a pure quaternion for the rotation; the list is
        // new from getAccelerationMovingAverageArray, so no window is altered.
        accelerationMovingAverageArray.add(0, 0.0);
        ArrayList<Double> quaternion =  getAzimuthRadianQuaternion(azimuthRadian);
        ArrayList<Double> result1= multiplyQuaternions(quaternion,accelerationMovingAverageArray);//N*acceleration
        ArrayList<Double>QnStar=conjugateQuaternion(quaternion);//Qn*
        ArrayList<Double> result2= multiplyQuaternions(result1,QnStar);
        result2.remove(0);
        double x_acceleration = result2.get(0);
        double y_acceleration = result2.get(1);
        double z_acceleration = result2.get(2);

        // Compares the oldest and newest of the four headings; for example, 1.0 then 1.5 gives
        // 0.5, which with |x| ≥ 4.0 is ChangeLanesRight.
        double radianLast= azimuthRadianArray.get(0);
        double radianNow=azimuthRadianArray.get(azimuthRadianArray.size()-1);
        double radianDifference=radianNow-radianLast;
        this.radianDifference=radianDifference;
        // As in checkHarshBehavior, a lane change needs a heading change above LANES_THRESHOLD and
        // below CORNER_THRESHOLD; a smaller one leaves only the forward checks.
        if (Math.abs(x_acceleration) >= OTHER_ACC_THRESHOLD && Math.abs(radianDifference) > LANES_THRESHOLD && Math.abs(radianDifference) < CORNER_THRESHOLD) {
            return radianDifference > 0 ? HarshType.HarshTypeChangeLanesRight : HarshType.HarshTypeChangeLanesLeft;
        }
        else if (Math.abs(x_acceleration) >= OTHER_ACC_THRESHOLD && Math.abs(radianDifference) >= CORNER_THRESHOLD) {
            return radianDifference > 0 ? HarshType.HarshTypeCorneringRight : HarshType.HarshTypeCorneringLeft;
        }
        else {
            if(y_acceleration >= ACCELERATION_THRESHOLD){
                return HarshType.HarshTypeAcceleration;
            }else if(y_acceleration <= BRAKE_ACC_THRESHOLD){
                return HarshType.HarshTypeBrake;
            }
            return HarshType.HarshTypeNone;
        }
    }

    //判断驾驶状态
    public DrivingStateCalculator.DrivingStatus checkDrivingStatusByAzimuth() {
        if(AccelerationArray.size() < MOVING_AVERAGE_N){
            return DrivingStateCalculator.DrivingStatus.NotDriving;
        }

        double azimuthRadian=AMapManager.getInstance().getLocation()[2];
        azimuthRadianArray.add(azimuthRadian);
        if(azimuthRadianArray.size() > AZIMUTH_SAVE_M) {
            azimuthRadianArray.remove(0);
        }
        if(azimuthRadianArray.size() < AZIMUTH_SAVE_M){
            return DrivingStateCalculator.DrivingStatus.NotDriving;
        }
        ArrayList<Double> accelerationMovingAverageArray = getAccelerationMovingAverageArray();
        accelerationMovingAverageArray.add(0, 0.0);
        ArrayList<Double> quaternion =  getAzimuthRadianQuaternion(azimuthRadian);
        ArrayList<Double> result1= multiplyQuaternions(quaternion,accelerationMovingAverageArray);//N*acceleration
        ArrayList<Double>QnStar=conjugateQuaternion(quaternion);//Qn*
        ArrayList<Double> result2= multiplyQuaternions(result1,QnStar);
        result2.remove(0);
        double x_acceleration = result2.get(0);
        double y_acceleration = result2.get(1);
        double z_acceleration = result2.get(2);

        try {
            // Needs the full raw window; the list is capped at 200, so the loop fills the arrays
            // exactly.
            if (originalAccelerationArray.size() < 200) {
                return DrivingStateCalculator.DrivingStatus.NotDriving;
            }
            double[] xAccArr = new double[200];
            double[] yAccArr = new double[200];
            double[] zAccArr = new double[200];
            for (int i = 0; i < originalAccelerationArray.size(); i++) {
                ArrayList<Double> origin = originalAccelerationArray.get(i);
                xAccArr[i] = origin.get(0);
                yAccArr[i] = origin.get(1);
                zAccArr[i] = origin.get(2);
            }
            // Sums NumberUtil.var over the raw x, y and z axes. Start needs y≥1.0 and a sum ≥1.0;
            // end needs |y|<0.1 and a sum <0.2. For example, y=0.05 with sum 0.1 gives EndDriving,
            // and y=0.5 with sum 0.5 gives NotDriving.
            double totalVar = NumberUtil.var(xAccArr) + NumberUtil.var(yAccArr) + NumberUtil.var(zAccArr);
            if (y_acceleration >= 1.0 && totalVar >= 1.0) {
                return DrivingStateCalculator.DrivingStatus.StartDriving;
            } else if (Math.abs(y_acceleration) < 0.1 && totalVar < 0.2) {
                return DrivingStateCalculator.DrivingStatus.EndDriving;
            } else {
                return DrivingStateCalculator.DrivingStatus.NotDriving;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DrivingStateCalculator.DrivingStatus.NotDriving;
    }




    /**
     * Averages each axis of AccelerationArray, skipping entries with fewer than three components,
     * and returns a new three-element list.
     */
    private ArrayList<Double> getAccelerationMovingAverageArray() {
        ArrayList<Double> x_arr = new ArrayList<>();
        ArrayList<Double> y_arr = new ArrayList<>();
        ArrayList<Double> z_arr = new ArrayList<>();

        for (ArrayList<Double> accelerationTemp :
                AccelerationArray) {
            if (accelerationTemp.size() > 2) {
                x_arr.add(accelerationTemp.get(0));
                y_arr.add(accelerationTemp.get(1));
                z_arr.add(accelerationTemp.get(2));
            }
        }

        double x_average = getAvg(x_arr);
        double y_average = getAvg(y_arr);
        double z_average = getAvg(z_arr);

        ArrayList<Double> accelerationMovingAverageArray = new ArrayList<>(3);
        accelerationMovingAverageArray.add(x_average);
        accelerationMovingAverageArray.add(y_average);
        accelerationMovingAverageArray.add(z_average);

        return accelerationMovingAverageArray;
    }

    private double getYawMovingAverage() {
        return getAvg(YawNormalArray);
    }

    /**
     * An empty list gives 0.0/0, which for doubles is NaN. NaN fails every threshold comparison,
     * so the detectors then return None or NotDriving.
     */
    private static double getAvg(ArrayList<Double> valData) {
        double sum = 0;
        for (int i = 0; i < valData.size(); i++) {
            sum += valData.get(i);
        }
        return sum / valData.size();
    }

    //通过偏航角得到其四元数
    private ArrayList<Double> getAzimuthRadianQuaternion(double azimuthRadian) {
        // Unit quaternion for a rotation of azimuthRadian about z. For example, π/2 gives (0.7071,
        // 0, 0, 0.7071), which turns (1, 0, 0) into (0, 1, 0).
        ArrayList<Double> quaternionResult=new ArrayList<>();
        quaternionResult.add(Math.cos(azimuthRadian/2));
        quaternionResult.add(0.0);
        quaternionResult.add(0.0);
        quaternionResult.add(Math.sin(azimuthRadian/2));

        return quaternionResult;
    }

    public boolean isProcessingHarsh() {
        return processingHarsh;
    }

    public void setProcessingHarsh(boolean processingHarsh) {
        this.processingHarsh = processingHarsh;
    }

    public long getHarshTime() {
        return harshTime;
    }

    public void start() {
        // First run after 6 s, then every 500 ms. Exceptions are caught and printed inside the
        // task.
        ThreadPool.scheduleAtFixedRate(() -> {
            try {
                if(!DrivingStateCalculator.getInstance().isDriving()) {
                    return;
                }
                // After handleHarsh sets the flag, each later run returns here until
                // setProcessingHarsh(false) is called; the default branch below runs only while
                // the flag is already false.
                if (isProcessingHarsh()) {
                    return;
                }
                // Uses the singleton rather than this, so start must be called on that same
                // instance for the flag checked above to match.
                HarshType type = HarshTypeCalculator.getInstance().checkHarshBehaviorByAzimuth();
                switch (type){
                    case HarshTypeAcceleration:
                        Log.d(TAG, "急加速");
                        DrivingStateNotification.show("发生急加速，请谨慎驾驶！");
                        handleHarsh(type);
                        break;

                    case HarshTypeBrake:
                        Log.d(TAG, "急刹车");
                        DrivingStateNotification.show("发生急刹车，请谨慎驾驶！");
                        handleHarsh(type);
                        break;

                    case HarshTypeCorneringRight:
                        Log.d(TAG, "右急转弯");
                        DrivingStateNotification.show("发生右急转弯，请谨慎驾驶！");
                        handleHarsh(type);
                        break;

                    case HarshTypeCorneringLeft:
                        Log.d(TAG, "左急转弯");
                        DrivingStateNotification.show("发生左急转弯，请谨慎驾驶！");
                        handleHarsh(type);
                        break;

                    case HarshTypeChangeLanesRight:
                        Log.d(TAG, "右急变道");
                        DrivingStateNotification.show("发生右急变道，请谨慎驾驶！");
                        handleHarsh(type);
                        break;

                    case HarshTypeChangeLanesLeft:
                        Log.d(TAG, "左急变道");
                        DrivingStateNotification.show("发生左急变道，请谨慎驾驶！");
                        handleHarsh(type);
                        break;

                    default:
                        Log.d(TAG, "未发生四急行为");
                        setProcessingHarsh(false);
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }, 6000, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the flag and stamps harshTime before reporting, so the IMU report carries the same time
     * as the state change.
     */
    private void handleHarsh(HarshType type) {
        setProcessingHarsh(true);
        harshTime = new Date().getTime();
        AliyunIotManager.getInstance().reportHarsh(type);
        AliyunIotManager.getInstance().reportIMUData(
                SensorDataRecorder.getInstance().getPreviousAccelerometerArray(),
                SensorDataRecorder.getInstance().getPreviousGyroscopeArray(),
                SensorDataRecorder.getInstance().getPreviousMagnetometerArray(),
                harshTime);
    }
}
