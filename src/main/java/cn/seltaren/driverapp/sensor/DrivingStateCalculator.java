/*
 * Turns buffered accelerometer, gyroscope and magnetometer samples into trip start and end
 * decisions. saveIMUData fills three fixed-length sliding windows, and the feature builders filter
 * each window with Butterworth filters and reduce it to summary statistics, either keyed by name
 * for a PMML model or ordered in an array for a classifier. start() runs a periodic tick that
 * feeds the 78-feature map through predict(), combines the label with values from AMapManager's
 * location, and then reports a trip start or end through AliyunIotManager and shows a
 * notification. The checkDrivingStaus methods apply similar start and end logic but return it as a
 * DrivingStatus, driven by the PMML model, the classifier or a manually set status. All of these
 * paths read and flip the same driving flag, so a transition made by one is seen by the others.
 */
package cn.seltaren.driverapp.sensor;

import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.util.Log;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.iot.AliyunIotManager;
import cn.seltaren.driverapp.util.DrivingStateNotification;
import cn.seltaren.driverapp.util.NumberUtil;
import cn.seltaren.driverapp.util.TransformNewOrientationUtil;

import com.aliyun.alink.h2.utils.ThreadPool;
import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;
import com.aliyun.alink.linksdk.tmp.listener.IPublishResourceListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.github.psambit9791.jdsp.filter.Butterworth;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.dmg.pmml.FieldName;
import org.dmg.pmml.PMML;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.ModelEvaluator;
import org.jpmml.evaluator.ModelEvaluatorFactory;
import org.jpmml.evaluator.TargetField;
import org.jpmml.model.SerializationUtil;

/**
 * 根据IMU数据（加速度、陀螺仪、磁力计）判断行程状态。
 */
public class DrivingStateCalculator {

    private static final String TAG = "DrivingStateCalculator";

    /**
     * 行程状态
     */
    public enum DrivingStatus {
        /**
         * Driving and NotDriving are steady answers. StartDriving and EndDriving are returned only
         * by the one checkDrivingStaus call that flips the driving flag, so a caller sees each
         * transition once.
         */
        Driving,
        NotDriving,
        StartDriving,
        EndDriving
    }

    // TensorFLow model
    private static final String MODEL_FILE = "file:///android_asset/model_54.pb";
    // TensorFlow classifier
    private Classifier classifier;
    // 每个窗口的IMU数据条数
    public static final int IMU_DATA_COUNT = 120;

    /**
     * Manual status read only by checkDrivingStausByHuMan; any value other than Driving is treated
     * as not driving there.
     */
    private DrivingStatus drivingStatus = DrivingStatus.NotDriving;
    private String predictStatus = "0";
    /**
     * Asset name opened by createEvaluator; its content is a serialized PMML object, read back
     * with jpmml's SerializationUtil.
     */
    private String PMML_MODEL_FILE = "model_78_new.pmml.ser";
    /**
     * Created lazily on the first tick or the first checkDrivingStausByPMML call. If
     * createEvaluator fails, this stays null, the next call tries again, and predict() meanwhile
     * yields an empty label.
     */
    private Evaluator evaluator;
    /**
     * Trip flag shared by start() and every checkDrivingStaus method; in start() it is set as the
     * trip starts, before the IoT init and the start report. volatile, as the ticks run on pool
     * threads.
     */
    volatile boolean driving = false;
    /**
     * Sliding windows of raw samples, oldest first; each element is one reading with x, y and z at
     * indices 0 to 2. They are filled by saveIMUData and read by the feature builders.
     */
    private ArrayList<float[]> accelerationArray = new ArrayList<>();
    private ArrayList<float[]> gyroscopeArray = new ArrayList<>();
    private ArrayList<float[]> magnetometerArray = new ArrayList<>();
    /**
     * Last label parsed by predict(); it keeps its previous value when a prediction fails.
     * property below holds the text that follows probability_entries= in the same result.
     */
    private String status = "";
    private String property = "";

    /**
     * Time of the last classifier window labelled 0; checkDrivingStausByTensorFlow ends a trip
     * once this is more than three minutes old. It starts at construction time.
     */
    long timestampForTensorFlow = new Date().getTime();

    //方向计算用的两个数组
    private float[] accMagOrientation;
    /**
     * Scratch arrays for calculateAccMagOrientation. getHandledIMUDataForPMML78 replaces both with
     * fresh arrays for every sample before the call writes into them.
     */
    private float[] rotationMatrix;

    public static volatile DrivingStateCalculator sInstance;

    /**
     * Lazily creates the shared instance with double-checked locking; the volatile field lets a
     * thread that skips the lock still see a fully built object.
     */
    public static DrivingStateCalculator getInstance() {
        if (sInstance == null) {
            synchronized (DrivingStateCalculator.class) {
                if (sInstance == null) {
                    sInstance = new DrivingStateCalculator();
                }
            }
        }

        return sInstance;
    }

    public long getTripStartTime() {
        return tripStartTime;
    }

    /**
     * Wall-clock millis set by start()'s tick when a trip begins. It is 0 until the first trip and
     * is not reset when a trip ends.
     */
    private long tripStartTime;

    /**
     * Takes effect on the next checkDrivingStausByHuMan call.
     */
    public void setDrivingStatus(DrivingStatus drivingStatus) {
        this.drivingStatus = drivingStatus;
    }

    public void setPredictStatus(String predictStatus) {
        this.predictStatus = predictStatus;
    }

    public boolean isDriving() {
        return driving;
    }

    public String getStatus() {
        return status;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Time of the last tick, from start() or checkDrivingStausByPMML, that met the driving
     * condition. A trip ends once no such tick has occurred for more than 180000 ms (3 × 60 ×
     * 1000).
     */
    volatile long timestamp = new Date().getTime();

    /**
     * Schedules the detection tick on the SDK's ThreadPool, with 6000 and 1500 ms passed as
     * initial delay and period. Each tick acts only when the driving condition and the driving
     * flag disagree, or when the end timeout expires.
     */
    public void start() {

        ThreadPool.scheduleAtFixedRate(() -> {
            try {
                // Does nothing until all three windows hold IMU_DATA_COUNT (120) samples, since
                // getHandledIMUDataForPMML78 reads indices 0 to 119 of each buffer.
                if (accelerationArray.size() >= IMU_DATA_COUNT && gyroscopeArray.size() >= IMU_DATA_COUNT && magnetometerArray.size() >= IMU_DATA_COUNT) {

                    if (evaluator == null) {
                        evaluator = createEvaluator();
                    }

                    // If feature building fails, the map is empty and predict() looks up null for
                    // every input field. Whatever predict() returns, the tick acts only on the
                    // label "5".
                    Map<String, Double> map = getHandledIMUDataForPMML78();

                    String predictResult = predict(map);

                    Log.d(TAG, "模型计算的结果：" + predictResult);

                    // A tick counts as driving only when the model returns "5" and the third and
                    // fourth entries of AMapManager's location array exceed 0 and 7.2. Each
                    // comparison calls getLocation() afresh.
                    if (predictResult.equals("5") && AMapManager.getInstance().getLocation()[2] > 0 && AMapManager.getInstance().getLocation()[3] > 7.2) {
                        // Refreshed on every qualifying tick, including during a trip, so the end
                        // timer measures the time since the last such tick.
                        timestamp = new Date().getTime();

                        // driving turns true here, before the IoT init and the start report, so a
                        // pending or failed report does not start the trip again on the next tick;
                        // a failure goes to the error server.
                        if (!driving) {
                            driving = true;
                            DrivingStateNotification.show("行程开始，请系好安全带！");

                            // Recorded before the IoT connection starts, so it reflects when the
                            // condition first held, not when the report got through.
                            tripStartTime = new Date().getTime();

                            // The start report is sent only from onInitDone, so it waits for the
                            // connection. An init failure skips the report; the error is only
                            // logged and forwarded.
                            AliyunIotManager.getInstance().init(new ILinkKitConnectListener() {
                                @Override
                                public void onError(AError aError) {
                                    Log.d(TAG, aError.getMsg());
                                    AliyunIotManager.getInstance().reportError("aliyun iot init", aError.toString());
                                }

                                @Override
                                public void onInitDone(Object o) {
                                    AliyunIotManager.getInstance().reportTripStatus(true, new IPublishResourceListener() {
                                        @Override
                                        public void onSuccess(String s, Object o) {
                                        }

                                        @Override
                                        public void onError(String s, AError aError) {
                                            Log.d(TAG, aError.getMsg());
                                            AliyunIotManager.getInstance().reportError("trip start", aError.toString());
                                        }
                                    });

                                }
                            });

                        }
                    } else if (driving) {
                        // Uses a strict comparison: with the last qualifying tick at t ms, a tick
                        // at t + 180000 still keeps the trip, and the first tick at t + 180001 or
                        // later ends it.
                        if (new Date().getTime() - timestamp > 3 * 60 * 1000) {
                            driving = false;
                            DrivingStateNotification.show("行程结束，请关好车门！");

                            // deinit() is called only after the end report succeeds; on failure it
                            // is not called here, and the error is logged and forwarded.
                            AliyunIotManager.getInstance().reportTripStatus(false, new IPublishResourceListener() {
                                @Override
                                public void onSuccess(String s, Object o) {
                                    AliyunIotManager.getInstance().deinit();
                                }

                                @Override
                                public void onError(String s, AError aError) {
                                    Log.d(TAG, aError.getMsg());
                                    AliyunIotManager.getInstance().reportError("trip end", aError.toString());
                                }
                            });
                        }
                    }
                }
            }catch (Exception e){
                // Any exception in a tick is printed and swallowed, so no exception escapes the
                // scheduled task.
                e.printStackTrace();
            }
        }, 6000, 1500, TimeUnit.MILLISECONDS);

    }

    /**
     * Keeps a sliding window of the newest IMU_DATA_COUNT samples per sensor, dropping the oldest
     * once full. Adding all three together keeps the buffers the same length, which the feature
     * builders rely on when they size every axis array from accelerationArray; this and the
     * builders hold the instance's lock, so a builder never sees a save half done. The arrays are
     * stored as passed, so callers must hand in a fresh array for each sample.
     */
    public synchronized void saveIMUData(float[] acc, float[] gyro, float[] mag) {
        accelerationArray.add(acc);
        if (accelerationArray.size() > IMU_DATA_COUNT) {
            accelerationArray.remove(0);
        }

        gyroscopeArray.add(gyro);
        if (gyroscopeArray.size() > IMU_DATA_COUNT) {
            gyroscopeArray.remove(0);
        }

        magnetometerArray.add(mag);
        if (magnetometerArray.size() > IMU_DATA_COUNT) {
            magnetometerArray.remove(0);
        }
    }

    /**
     * Polled variant based on the classifier. It returns a transition or steady state from the
     * 54-feature vector and shares the driving flag with start(). Only the acceleration buffer
     * length is checked, which suffices because saveIMUData keeps the three buffers equal.
     */
    public DrivingStatus checkDrivingStausByTensorFlow() {

        if (accelerationArray.size() < IMU_DATA_COUNT) {
            return DrivingStatus.NotDriving;
        }

        float[] values = getHandledIMUDataForTensorFlow();

        if (classifier == null) {
            // Loaded lazily from MODEL_FILE on first use, then reused for every later call.
            classifier = new Classifier(MainApplication.getInstance().getAssets(), MODEL_FILE);
        }
        long classifierResult = classifier.predict(values);

        Log.d(TAG, "checkDrivingStausByTensorFlow classifierResult: " + classifierResult);

        // 结果为0表示在开车
        if (classifierResult == 0) {
            // A window labelled 0 restarts the three-minute timer. This path uses
            // timestampForTensorFlow, which is separate from the PMML paths' timestamp.
            timestampForTensorFlow = new Date().getTime();
            if (driving) {
                return DrivingStatus.Driving;
            } else {
                driving = true;
                return DrivingStatus.StartDriving;
            }

        } else {
            if (driving) {
                // Ends the trip only after more than 180000 ms without a 0 label. Until then this
                // path returns NotDriving while the driving flag stays true.
                if ((new Date().getTime() - timestampForTensorFlow) > (3 * 60 * 1000)) {
                    driving = false;
                    return DrivingStatus.EndDriving;
                }

                return DrivingStatus.NotDriving;

            } else {
                return DrivingStatus.NotDriving;
            }
        }

    }

    /**
     * Maps the manually set drivingStatus onto transitions. The first call after it becomes
     * Driving returns StartDriving; the first call after it leaves Driving returns EndDriving at
     * once, with no three-minute delay.
     */
    public DrivingStatus checkDrivingStausByHuMan() {
        if (drivingStatus == DrivingStatus.Driving) {

            if (driving) {
                return DrivingStatus.Driving;
            } else {
                driving = true;
                return DrivingStatus.StartDriving;
            }

        } else {

            if (driving) {
                driving = false;
                return DrivingStatus.EndDriving;

            } else {
                return DrivingStatus.NotDriving;
            }

        }
    }

    /**
     * Polled counterpart of start()'s tick, with the same label, location and timeout rules. It
     * only returns the state and sends no notification or IoT report.
     */
    public DrivingStatus checkDrivingStausByPMML(){

        // If the gyroscope or magnetometer buffer were ever shorter than this one,
        // getHandledIMUDataForPMML78 would catch the index error and return an empty map.
        if (accelerationArray.size() < IMU_DATA_COUNT) {
            return DrivingStatus.NotDriving;
        }

        if (evaluator == null) {
            evaluator = createEvaluator();
        }

        Map<String, Double> map = getHandledIMUDataForPMML78();

        String predictResult = predict(map);

        Log.d(TAG, "status: " + predictResult);

        if (predictResult.equals("5") && AMapManager.getInstance().getLocation()[2] > 0 && AMapManager.getInstance().getLocation()[3] > 7.2) {
            timestamp = new Date().getTime();
            if (driving)
                return DrivingStatus.Driving;
            else {
                driving = true;
                return DrivingStatus.StartDriving;
            }
        } else {
            if (driving) {
                if ((new Date().getTime() - timestamp) > (3 * 60 * 1000)) {
                    driving = false;
                    return DrivingStatus.EndDriving;
                }
                // Still within three minutes of the last qualifying call, so the trip stays
                // Driving.
                return DrivingStatus.Driving;
            } else {
                return DrivingStatus.NotDriving;
            }
        }
    }

    /**
     * Runs the classifier over the rows of the asset data_54.csv. The first line is skipped as a
     * header, and each later row's first 54 comma-separated values are classified and logged.
     * Nothing is returned or stored.
     */
    public void checkDrivingStausByTensorFlowWithCSV(){
        try (InputStream inputStream = MainApplication.getInstance().getAssets().open("data_54.csv")) {
            // The whole asset is read into one buffer sized by available(), decoded as UTF-8 and
            // split on newlines.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String CSVString = new String(buffer, StandardCharsets.UTF_8);
            String[] CSVStrings = CSVString.split("\n");

            // One row per data line, with 54 columns to match the classifier input. A row with
            // fewer fields or a non-numeric value throws an unchecked exception, which the
            // IOException catch does not handle.
            float[][] values = new float[CSVStrings.length - 1][54];

            if (classifier == null) {
                classifier = new Classifier(MainApplication.getInstance().getAssets(), MODEL_FILE);
            }


            for (int i = 1; i < CSVStrings.length; i++) {
                String[] strings = CSVStrings[i].split(",");
                for (int j = 0; j < 54; j++) {
                    values[i - 1][j] = Float.parseFloat(strings[j]);
                }

                long classifierResult = classifier.predict(values[i - 1]);

                Log.d(TAG, "checkDrivingStausByTensorFlowWithCSV classifierResult: " + classifierResult);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 54个特征值（模型文件的要求）
     * @return
     */
    private synchronized float[] getHandledIMUDataForTensorFlow() {
        // Layout: 18 slots per sensor, in the order acceleration, gyroscope, magnetometer. Within
        // each sensor come six statistics (mean, var, mad, max, min, iqr), each for x, y and z, so
        // slot = 18·sensor + 3·stat + axis. Example: results[22] is the variance of gyroscope y
        // (18 + 3 + 1).
        float[] results = new float[54];

        double[] xReal, yReal, zReal;
        double[] xImg, yImg, zImg;
        double[] xMag, yMag, zMag;

        //Read values
        int i = 0;
        // Every axis array is sized from accelerationArray, which works because saveIMUData keeps
        // the three buffers equal in length.
        xReal=new double[accelerationArray.size()];
        yReal=new double[accelerationArray.size()];
        zReal=new double[accelerationArray.size()];

        for(float[] point : accelerationArray){
            xReal[i] = point[0];
            yReal[i] = point[1];
            zReal[i] = point[2];
            i += 1;
        }

        // Filtering comes before the statistics, so every feature describes the filtered signal.
        // Acceleration and magnetometer series go through the low-pass filter.
        xReal = getDataByLowPass(xReal);
        yReal = getDataByLowPass(yReal);
        zReal = getDataByLowPass(zReal);

        i = 0;
        xImg=new double[accelerationArray.size()];
        yImg=new double[accelerationArray.size()];
        zImg=new double[accelerationArray.size()];

        for(float[] point : gyroscopeArray){
            xImg[i] = point[0];
            yImg[i] = point[1];
            zImg[i] = point[2];
            i += 1;
        }

        // Gyroscope series go through the high-pass filter instead.
        xImg = getDataByHighPass(xImg);
        yImg = getDataByHighPass(yImg);
        zImg = getDataByHighPass(zImg);

        i = 0;
        xMag=new double[accelerationArray.size()];
        yMag=new double[accelerationArray.size()];
        zMag=new double[accelerationArray.size()];

        for(float[] point : magnetometerArray){
            xMag[i] = point[0];
            yMag[i] = point[1];
            zMag[i] = point[2];
            i += 1;
        }

        xMag = getDataByLowPass(xMag);
        yMag = getDataByLowPass(yMag);
        zMag = getDataByLowPass(zMag);

        results[0]=(float) NumberUtil.mean(xReal);
        results[1]=(float) NumberUtil.mean(yReal);
        results[2]=(float) NumberUtil.mean(zReal);
        results[3]=(float) NumberUtil.var(xReal);
        results[4]=(float) NumberUtil.var(yReal);
        results[5]=(float) NumberUtil.var(zReal);
        results[6]=(float) NumberUtil.mad(xReal);
        results[7]=(float) NumberUtil.mad(yReal);
        results[8]=(float) NumberUtil.mad(zReal);
        results[9]=(float) NumberUtil.max(xReal);
        results[10]=(float) NumberUtil.max(yReal);
        results[11]=(float) NumberUtil.max(zReal);
        results[12]=(float) NumberUtil.min(xReal);
        results[13]=(float) NumberUtil.min(yReal);
        results[14]=(float) NumberUtil.min(zReal);
        results[15]=(float) NumberUtil.iqr(xReal);
        results[16]=(float) NumberUtil.iqr(yReal);
        results[17]=(float) NumberUtil.iqr(zReal);

        results[18]=(float) NumberUtil.mean(xImg);
        results[19]=(float) NumberUtil.mean(yImg);
        results[20]=(float) NumberUtil.mean(zImg);
        results[21]=(float) NumberUtil.var(xImg);
        results[22]=(float) NumberUtil.var(yImg);
        results[23]=(float) NumberUtil.var(zImg);
        results[24]=(float) NumberUtil.mad(xImg);
        results[25]=(float) NumberUtil.mad(yImg);
        results[26]=(float) NumberUtil.mad(zImg);
        results[27]=(float) NumberUtil.max(xImg);
        results[28]=(float) NumberUtil.max(yImg);
        results[29]=(float) NumberUtil.max(zImg);
        results[30]=(float) NumberUtil.min(xImg);
        results[31]=(float) NumberUtil.min(yImg);
        results[32]=(float) NumberUtil.min(zImg);
        results[33]=(float) NumberUtil.iqr(xImg);
        results[34]=(float) NumberUtil.iqr(yImg);
        results[35]=(float) NumberUtil.iqr(zImg);

        results[36]=(float) NumberUtil.mean(xMag);
        results[37]=(float) NumberUtil.mean(yMag);
        results[38]=(float) NumberUtil.mean(zMag);
        results[39]=(float) NumberUtil.var(xMag);
        results[40]=(float) NumberUtil.var(yMag);
        results[41]=(float) NumberUtil.var(zMag);
        results[42]=(float) NumberUtil.mad(xMag);
        results[43]=(float) NumberUtil.mad(yMag);
        results[44]=(float) NumberUtil.mad(zMag);
        results[45]=(float) NumberUtil.max(xMag);
        results[46]=(float) NumberUtil.max(yMag);
        results[47]=(float) NumberUtil.max(zMag);
        results[48]=(float) NumberUtil.min(xMag);
        results[49]=(float) NumberUtil.min(yMag);
        results[50]=(float) NumberUtil.min(zMag);
        results[51]=(float) NumberUtil.iqr(xMag);
        results[52]=(float) NumberUtil.iqr(yMag);
        results[53]=(float) NumberUtil.iqr(zMag);

        return results;
    }

    /**
     * Builds 18 acceleration-only features under keys x1 to x18, in the same order as slots 0 to
     * 17 of getHandledIMUDataForTensorFlow.
     */
    private synchronized Map<String,Double> getHandledIMUDataForPMML18() {

        double[] xReal, yReal, zReal;

        //Read values
        int i = 0;
        xReal=new double[accelerationArray.size()];
        yReal=new double[accelerationArray.size()];
        zReal=new double[accelerationArray.size()];

        for(float[] point : accelerationArray){
            xReal[i] = point[0];
            yReal[i] = point[1];
            zReal[i] = point[2];
            i += 1;
        }

        xReal = getDataByLowPass(xReal);
        yReal = getDataByLowPass(yReal);
        zReal = getDataByLowPass(zReal);

        Map<String,Double> result = new HashMap<>();
        result.put("x1",NumberUtil.mean(xReal));
        result.put("x2",NumberUtil.mean(yReal));
        result.put("x3",NumberUtil.mean(zReal));
        result.put("x4",NumberUtil.var(xReal));
        result.put("x5",NumberUtil.var(yReal));
        result.put("x6",NumberUtil.var(zReal));
        result.put("x7",NumberUtil.mad(xReal));
        result.put("x8",NumberUtil.mad(yReal));
        result.put("x9",NumberUtil.mad(zReal));
        result.put("x10",NumberUtil.max(xReal));
        result.put("x11",NumberUtil.max(yReal));
        result.put("x12",NumberUtil.max(zReal));
        result.put("x13",NumberUtil.min(xReal));
        result.put("x14",NumberUtil.min(yReal));
        result.put("x15",NumberUtil.min(zReal));
        result.put("x16",NumberUtil.iqr(xReal));
        result.put("x17",NumberUtil.iqr(yReal));
        result.put("x18",NumberUtil.iqr(zReal));

        return result;

    }

    /**
     * Builds the same 54 features as getHandledIMUDataForTensorFlow, with slot n under key "x" +
     * (n + 1). For example, slot 22, the gyroscope y variance, becomes x23.
     */
    private synchronized Map<String,Double> getHandledIMUDataForPMML54() {
        double[] xReal, yReal, zReal;
        double[] xImg, yImg, zImg;
        double[] xMag, yMag, zMag;

        //Read values
        int i = 0;
        xReal=new double[accelerationArray.size()];
        yReal=new double[accelerationArray.size()];
        zReal=new double[accelerationArray.size()];

        for(float[] point : accelerationArray){
            xReal[i] = point[0];
            yReal[i] = point[1];
            zReal[i] = point[2];
            i += 1;
        }

        xReal = getDataByLowPass(xReal);
        yReal = getDataByLowPass(yReal);
        zReal = getDataByLowPass(zReal);

        i = 0;
        xImg=new double[accelerationArray.size()];
        yImg=new double[accelerationArray.size()];
        zImg=new double[accelerationArray.size()];

        for(float[] point : gyroscopeArray){
            xImg[i] = point[0];
            yImg[i] = point[1];
            zImg[i] = point[2];
            i += 1;
        }

        xImg = getDataByHighPass(xImg);
        yImg = getDataByHighPass(yImg);
        zImg = getDataByHighPass(zImg);

        i = 0;
        xMag=new double[accelerationArray.size()];
        yMag=new double[accelerationArray.size()];
        zMag=new double[accelerationArray.size()];

        for(float[] point : magnetometerArray){
            xMag[i] = point[0];
            yMag[i] = point[1];
            zMag[i] = point[2];
            i += 1;
        }

        xMag = getDataByLowPass(xMag);
        yMag = getDataByLowPass(yMag);
        zMag = getDataByLowPass(zMag);

        Map<String,Double> result = new HashMap<>();
        result.put("x1",NumberUtil.mean(xReal));
        result.put("x2",NumberUtil.mean(yReal));
        result.put("x3",NumberUtil.mean(zReal));
        result.put("x4",NumberUtil.var(xReal));
        result.put("x5",NumberUtil.var(yReal));
        result.put("x6",NumberUtil.var(zReal));
        result.put("x7",NumberUtil.mad(xReal));
        result.put("x8",NumberUtil.mad(yReal));
        result.put("x9",NumberUtil.mad(zReal));
        result.put("x10",NumberUtil.max(xReal));
        result.put("x11",NumberUtil.max(yReal));
        result.put("x12",NumberUtil.max(zReal));
        result.put("x13",NumberUtil.min(xReal));
        result.put("x14",NumberUtil.min(yReal));
        result.put("x15",NumberUtil.min(zReal));
        result.put("x16",NumberUtil.iqr(xReal));
        result.put("x17",NumberUtil.iqr(yReal));
        result.put("x18",NumberUtil.iqr(zReal));

        result.put("x19",NumberUtil.mean(xImg));
        result.put("x20",NumberUtil.mean(yImg));
        result.put("x21",NumberUtil.mean(zImg));
        result.put("x22",NumberUtil.var(xImg));
        result.put("x23",NumberUtil.var(yImg));
        result.put("x24",NumberUtil.var(zImg));
        result.put("x25",NumberUtil.mad(xImg));
        result.put("x26",NumberUtil.mad(yImg));
        result.put("x27",NumberUtil.mad(zImg));
        result.put("x28",NumberUtil.max(xImg));
        result.put("x29",NumberUtil.max(yImg));
        result.put("x30",NumberUtil.max(zImg));
        result.put("x31",NumberUtil.min(xImg));
        result.put("x32",NumberUtil.min(yImg));
        result.put("x33",NumberUtil.min(zImg));
        result.put("x34",NumberUtil.iqr(xImg));
        result.put("x35",NumberUtil.iqr(yImg));
        result.put("x36",NumberUtil.iqr(zImg));

        result.put("x37",NumberUtil.mean(xMag));
        result.put("x38",NumberUtil.mean(yMag));
        result.put("x39",NumberUtil.mean(zMag));
        result.put("x40", NumberUtil.var(xMag));
        result.put("x41",NumberUtil.var(yMag));
        result.put("x42",NumberUtil.var(zMag));
        result.put("x43",NumberUtil.mad(xMag));
        result.put("x44",NumberUtil.mad(yMag));
        result.put("x45",NumberUtil.mad(zMag));
        result.put("x46",NumberUtil.max(xMag));
        result.put("x47",NumberUtil.max(yMag));
        result.put("x48",NumberUtil.max(zMag));
        result.put("x49",NumberUtil.min(xMag));
        result.put("x50",NumberUtil.min(yMag));
        result.put("x51",NumberUtil.min(zMag));
        result.put("x52",NumberUtil.iqr(xMag));
        result.put("x53",NumberUtil.iqr(yMag));
        result.put("x54",NumberUtil.iqr(zMag));

        return result;
        
    }

    /**
     * Builds the 78 named features that predict() matches against the PMML model's input fields.
     * Any exception, such as a buffer shorter than IMU_DATA_COUNT, is printed and yields an empty
     * map rather than a partial one.
     */
    private synchronized Map<String, Double> getHandledIMUDataForPMML78() {
        Map<String, Double> result = new HashMap<>();
        try {
            int i = 0;
            double[] xReal, yReal, zReal, Mag, xGrav, yGrav, zGrav,dx, dy, dz;
            // Unlike the other builders, this one sizes its arrays by IMU_DATA_COUNT and reads the
            // buffers by index, so each buffer must hold at least 120 samples.
            xReal=new double[IMU_DATA_COUNT ]; yReal= new double[IMU_DATA_COUNT ];
            zReal=new double[IMU_DATA_COUNT ]; // 有方向性
            Mag=new double[IMU_DATA_COUNT ]; // 无方向性
            float[] acc = new float[3];
            float[] mag = new float[3];
            xGrav=new double[IMU_DATA_COUNT ]; yGrav = new double[IMU_DATA_COUNT ];
            zGrav=new double[IMU_DATA_COUNT ]; // 有方向性

            // For each sample, computes the raw acceleration axes, their magnitude, and the
            // acceleration transformed by TransformNewOrientationUtil using the orientation
            // derived from that sample's accelerometer and magnetometer readings.
            while (i<IMU_DATA_COUNT ){

                // Fresh arrays for each sample, so a sample whose rotation matrix cannot be
                // computed gets zeros rather than the previous sample's orientation.
                accMagOrientation = new float[3];
                rotationMatrix = new float[9];

                xReal[i] = accelerationArray.get(i)[0];
                yReal[i] = accelerationArray.get(i)[1];
                zReal[i] = accelerationArray.get(i)[2];
                // Direction-free magnitude; for example, a reading of (3, 4, 0) gives 5.
                Mag[i] = Math.sqrt(Math.pow(xReal[i],2)+Math.pow(yReal[i],2)+Math.pow(zReal[i],2));


                // getNewAcc receives its own copy, separate from the acc buffer that
                // calculateAccMagOrientation reads and that the next sample overwrites.
                float[] accCopy = new float[3];
                accCopy[0] = accelerationArray.get(i)[0];
                accCopy[1] = accelerationArray.get(i)[1];
                accCopy[2] = accelerationArray.get(i)[2];

                //新的方向
                acc[0] = accelerationArray.get(i)[0];
                acc[1] = accelerationArray.get(i)[1];
                acc[2] = accelerationArray.get(i)[2];
                mag[0] = magnetometerArray.get(i)[0];
                mag[1] = magnetometerArray.get(i)[1];
                mag[2] = magnetometerArray.get(i)[2];
                // Writes into the field accMagOrientation, which the next line reads, so these two
                // calls must stay in this order.
                calculateAccMagOrientation(acc, mag);
                float[] newAcc = TransformNewOrientationUtil.getNewAcc(accMagOrientation, accCopy);
                xGrav[i] = newAcc[0];
                yGrav[i] = newAcc[1];
                zGrav[i] = newAcc[2];

                i++;

            }

            // All seven acceleration-derived series are low-passed over the whole window after the
            // loop.
            xReal = getDataByLowPass(xReal);
            yReal = getDataByLowPass(yReal);
            zReal = getDataByLowPass(zReal);
            Mag = getDataByLowPass(Mag);
            xGrav = getDataByLowPass(xGrav);
            yGrav = getDataByLowPass(yGrav);
            zGrav = getDataByLowPass(zGrav);

            // Gyroscope axes, high-passed as in the other builders.
            dx=new double[IMU_DATA_COUNT]; dy= new double[IMU_DATA_COUNT];
            dz=new double[IMU_DATA_COUNT];
            for (i = 0; i < IMU_DATA_COUNT; i++) {
                float[] point = gyroscopeArray.get(i);
                dx[i] = point[0];
                dy[i] = point[1];
                dz[i] = point[2];
            }

            dx = getDataByHighPass(dx);
            dy = getDataByHighPass(dy);
            dz = getDataByHighPass(dz);

            double[] xDeg, yDeg, zDeg;
            xDeg=new double[IMU_DATA_COUNT];
            yDeg=new double[IMU_DATA_COUNT];
            zDeg=new double[IMU_DATA_COUNT];
            // Magnetometer axes, low-passed before their statistics are taken.
            for (i = 0; i < IMU_DATA_COUNT; i++) {
                float[] point = magnetometerArray.get(i);
                xDeg[i] = point[0];
                yDeg[i] = point[1];
                zDeg[i] = point[2];
            }

            xDeg = getDataByLowPass(xDeg);
            yDeg = getDataByLowPass(yDeg);
            zDeg = getDataByLowPass(zDeg);


            // Keys x1 to x42 go statistic by statistic (mean, var, mad, max, min, iqr), each with
            // seven series in the order x, y, z, magnitude, then transformed x, y, z, so key =
            // 7·stat + series + 1. Example: x11 = 7·1 + 3 + 1 is the magnitude variance.
            result.put("x1",NumberUtil.mean(xReal));
            result.put("x2",NumberUtil.mean(yReal));
            result.put("x3",NumberUtil.mean(zReal));
            result.put("x4",NumberUtil.mean(Mag));
            result.put("x5",NumberUtil.mean(xGrav));
            result.put("x6",NumberUtil.mean(yGrav));
            result.put("x7",NumberUtil.mean(zGrav));

            result.put("x8",NumberUtil.var(xReal));
            result.put("x9",NumberUtil.var(yReal));
            result.put("x10",NumberUtil.var(zReal));
            result.put("x11",NumberUtil.var(Mag));
            result.put("x12",NumberUtil.var(xGrav));
            result.put("x13",NumberUtil.var(yGrav));
            result.put("x14",NumberUtil.var(zGrav));

            result.put("x15",NumberUtil.mad(xReal));
            result.put("x16",NumberUtil.mad(yReal));
            result.put("x17",NumberUtil.mad(zReal));
            result.put("x18",NumberUtil.mad(Mag));
            result.put("x19",NumberUtil.mad(xGrav));
            result.put("x20",NumberUtil.mad(yGrav));
            result.put("x21",NumberUtil.mad(zGrav));

            result.put("x22",NumberUtil.max(xReal));
            result.put("x23",NumberUtil.max(yReal));
            result.put("x24",NumberUtil.max(zReal));
            result.put("x25",NumberUtil.max(Mag));
            result.put("x26",NumberUtil.max(xGrav));
            result.put("x27",NumberUtil.max(yGrav));
            result.put("x28",NumberUtil.max(zGrav));

            result.put("x29",NumberUtil.min(xReal));
            result.put("x30",NumberUtil.min(yReal));
            result.put("x31",NumberUtil.min(zReal));
            result.put("x32",NumberUtil.min(Mag));
            result.put("x33",NumberUtil.min(xGrav));
            result.put("x34",NumberUtil.min(yGrav));
            result.put("x35",NumberUtil.min(zGrav));

            result.put("x36",NumberUtil.iqr(xReal));
            result.put("x37",NumberUtil.iqr(yReal));
            result.put("x38",NumberUtil.iqr(zReal));
            result.put("x39",NumberUtil.iqr(Mag));
            result.put("x40",NumberUtil.iqr(xGrav));
            result.put("x41",NumberUtil.iqr(yGrav));
            result.put("x42",NumberUtil.iqr(zGrav));

            // Keys x43 to x60 hold the gyroscope features: six statistics for three axes each,
            // with key = 43 + 3·stat + axis, so x46 is the variance of dx.
            result.put("x43",NumberUtil.mean(dx));
            result.put("x44",NumberUtil.mean(dy));
            result.put("x45",NumberUtil.mean(dz));
            result.put("x46",NumberUtil.var(dx));
            result.put("x47",NumberUtil.var(dy));
            result.put("x48",NumberUtil.var(dz));
            result.put("x49",NumberUtil.mad(dx));
            result.put("x50",NumberUtil.mad(dy));
            result.put("x51",NumberUtil.mad(dz));
            result.put("x52",NumberUtil.max(dx));
            result.put("x53",NumberUtil.max(dy));
            result.put("x54",NumberUtil.max(dz));
            result.put("x55",NumberUtil.min(dx));
            result.put("x56",NumberUtil.min(dy));
            result.put("x57",NumberUtil.min(dz));
            result.put("x58",NumberUtil.iqr(dx));
            result.put("x59",NumberUtil.iqr(dy));
            result.put("x60",NumberUtil.iqr(dz));


            // Keys x61 to x78 hold the magnetometer features, in the same layout as the gyroscope
            // block but starting at 61.
            result.put("x61",NumberUtil.mean(xDeg));
            result.put("x62",NumberUtil.mean(yDeg));
            result.put("x63",NumberUtil.mean(zDeg));
            result.put("x64",NumberUtil.var(xDeg));
            result.put("x65",NumberUtil.var(yDeg));
            result.put("x66",NumberUtil.var(zDeg));
            result.put("x67",NumberUtil.mad(xDeg));
            result.put("x68",NumberUtil.mad(yDeg));
            result.put("x69",NumberUtil.mad(zDeg));
            result.put("x70",NumberUtil.max(xDeg));
            result.put("x71",NumberUtil.max(yDeg));
            result.put("x72",NumberUtil.max(zDeg));
            result.put("x73",NumberUtil.min(xDeg));
            result.put("x74",NumberUtil.min(yDeg));
            result.put("x75",NumberUtil.min(zDeg));
            result.put("x76",NumberUtil.iqr(xDeg));
            result.put("x77",NumberUtil.iqr(yDeg));
            result.put("x78",NumberUtil.iqr(zDeg));


        }catch (Exception e){
            e.printStackTrace();
            return new HashMap<>();
        }

        return result;

    }

    /**
     * Fills rotationMatrix from the gravity and geomagnetic vectors, then fills accMagOrientation
     * with azimuth, pitch and roll in radians. Both arrays must be allocated beforehand, with
     * lengths 9 and 3.
     */
    public void calculateAccMagOrientation(float[] ACC, float[] MAG) {
        // When getRotationMatrix returns false, accMagOrientation is left as it was.
        if(SensorManager.getRotationMatrix(rotationMatrix, null, ACC, MAG)){
            SensorManager.getOrientation(rotationMatrix, accMagOrientation);
        }
    }

    /**
     * Fourth-order Butterworth low-pass over the whole window, with sampling rate 20 and cutoff
     * 7.0. A new filter is built on each call, so no filter state carries over between windows.
     */
    private double[] getDataByLowPass(double[] data) {

        Butterworth butterworth = new Butterworth( data,20);
        return butterworth.lowPassFilter( 4,7.0);
    }

    //高通
    private double[] getDataByHighPass(double[] data) {

        // Same sampling rate and fourth order, with cutoff 5.0, passing the frequencies above it.
        Butterworth butterworth = new Butterworth(data,20);
        return butterworth.highPassFilter( 4,5.0);
    }

    /**
     * Runs the PMML evaluator on a feature map and returns the predicted label as text, or "" if
     * anything fails, including a null evaluator. As a side effect it updates status and property.
     */
    private String predict(Map<String, Double> map) {
        String result = "";
        // 在模型评估器上定义的输入字段
        try {
            List<? extends InputField> inputFields = evaluator.getInputFields();
            // 过模式评估器自动结构化数据
            Map<FieldName, FieldValue> arguments = new LinkedHashMap<>();
            for (InputField inputField : inputFields) {
                FieldName inputName = inputField.getName();
                // Inputs are looked up by their PMML field names, so the map keys must match the
                // model's names (x1, x2, ...). A missing key passes null to prepare().
                Object rawValue = map.get(inputName.getValue());
                FieldValue inputValue = inputField.prepare(rawValue);
                arguments.put(inputName, inputValue);
            }

            // 计算输出
            Map<FieldName, ?> results = evaluator.evaluate(arguments);

            // 从计算结果中获取目标字段
            List<? extends TargetField> targetFields = evaluator.getTargetFields();
            // Only the first target field is used.
            TargetField targetField = targetFields.get(0);
            FieldName targetName = targetField.getName();
            Object targetValue = results.get(targetName);

            // Both values are cut out of the target value's string form: property is everything
            // after probability_entries=, and the label is the text after result= up to the next
            // comma. For example, a string containing "result=5, probability_entries=..." gives
            // "5". If either marker is absent, the index-1 lookup throws and is caught, leaving
            // result empty.
            property = String.valueOf(targetValue).split("probability_entries=")[1];
            result = String.valueOf(targetValue).split("result=")[1].split(",")[0];
            status = result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return result;
    }

    /**
     * Loads the serialized PMML asset, builds an evaluator for it and runs verify() before
     * returning it. Any failure is printed and null is returned, which the callers treat as not
     * yet created.
     */
    public Evaluator createEvaluator() {
        AssetManager am = MainApplication.getInstance().getAssets();
        // 构建 PMML 对象
        PMML pmml = null;
        try (InputStream inputStream = am.open(PMML_MODEL_FILE)) {
            pmml = SerializationUtil.deserializePMML(inputStream);
            // 构建模型评估器
            ModelEvaluatorFactory factory = ModelEvaluatorFactory.newInstance();

            ModelEvaluator<?> modelEvaluator = factory.newModelEvaluator(pmml);
            modelEvaluator.verify();
            return modelEvaluator;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }
}
