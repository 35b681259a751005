/*
 * Logs a combined driving record to a CSV file in the background. Each row holds wall-clock time,
 * location, accelerometer, gyroscope and magnetometer readings, and values from the driving-state
 * and harsh-type calculators. start() has init() create a new time-stamped file, clears the header
 * flag and launches a LogDumper thread, which writes the 19-column header once and then appends a
 * row about every 50 ms. Rows are written only once SensorDataManager's three sensor arrays hold
 * four values and AMapManager's location holds three. The sensor columns, however, come from this
 * helper's own arrays, set through the setters.
 */
package cn.seltaren.driverapp.util;

import android.os.Environment;
import android.util.Log;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.sensor.HarshTypeCalculator;
import cn.seltaren.driverapp.sensor.SensorDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//日志信息保存为CSV文件
public class SensorLogHelper {

    private static File mFile;
    private final String TAG = "LogcatHelper";
    private LogDumper mLogDumper = null;
    private static SensorLogHelper INSTANCE;
    /**
     * Cleared by start() so each new file gets the header before its first data row; the dumper
     * thread sets it back to true as it writes.
     */
    private boolean hasWrittenHear;

    private int type = 3;
    /**
     * Each sensor array holds x, y and z, then a time value at index 3, matching the four columns
     * per sensor in the header. All three arrays hold zeros until set.
     */
    private float[] accelerometer = new float[4];
    private float[] gyroscope = new float[4];
    private float[] magnetometer = new float[4];

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Stores the caller's array itself rather than a copy. The dumper reads indices 0 to 3, so the
     * array needs four entries.
     */
    public void setAccelerometer(float[] accelerometer) {
        this.accelerometer = accelerometer;
    }

    public void setGyroscope(float[] gyroscope) {
        this.gyroscope = gyroscope;
    }

    public void setMagnetometer(float[] magnetometer) {
        this.magnetometer = magnetometer;
    }


    /**
     * Makes the Seltaren directory if it is absent, then creates an empty file named by the
     * current second. If mkdirs() fails, mFile is not reassigned and keeps its earlier value,
     * which is null before any success.
     */
    public void init() {

        String dir_path;

        // Uses a "Seltaren" folder on external storage when it is mounted, otherwise one under the
        // app's private files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Seltaren";
        } else {
            dir_path = MainApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + "Seltaren";
        }

        File dir = new File(dir_path);
        if (!dir.exists()) {

            try {
                //创建指定的文件夹
                if (dir.mkdirs()) {
                    Log.d(TAG, "创建目录成功");
                    //创建新的日志文件
                    mFile = new File(dir_path + File.separator + "driver_app_" + "status_log" + getFileName() + ".csv");
                    if (!mFile.exists()) {
                        try {
                            if (mFile.createNewFile()) {
                                Log.d(TAG, "创建文件成功");
                            } else {
                                Log.d(TAG, "创建文件失败");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "创建日志目录失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            mFile = new File(dir_path + File.separator + "driver_app_" + "status_log" + getFileName() + ".csv");
            if (!mFile.exists()) {
                try {
                    if (mFile.createNewFile()) {
                        Log.d(TAG, "创建文件成功");
                    } else {
                        Log.d(TAG, "创建文件失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //定义新的信息id和数据
    private final String[] header = {
            "time", "lon", "lat", "loc_created_time",
            "acc_x", "acc_y", "acc_z", "acc_created_time",
            "gyro_x", "gyro_y", "gyro_z", "gyro_created_time",
            "mag_meter_x", "mag_meter_y", "mag_meter_z", "mag_created_time",
            "status", "property", "RadianDifference"
    };

    SensorLogHelper() {

    }

    public static SensorLogHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SensorLogHelper();
        }
        return INSTANCE;
    }

    /**
     * init() runs first so mFile points at the new file before a running dumper writes again; only
     * then is the header flag cleared.
     */
    public void start() {
        init();
        hasWrittenHear = false;
        // A thread can be started only once: a second start() while one runs keeps it, now
        // writing to the new file.
        if (mLogDumper == null || !mLogDumper.isAlive()) {
            mLogDumper = new LogDumper();
            mLogDumper.start();
        }
    }

    /**
     * Clears the running flag only, so the thread may still write one more row before its loop
     * check ends it.
     */
    public void stop() {

        if (mLogDumper != null) {
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    public String getFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        Date currentTime = new Date(System.currentTimeMillis());
        return format.format(currentTime);
    }

    private class LogDumper extends Thread {

        // volatile, as stopLogs() runs on the caller's thread
        private volatile boolean mRunning = true;

        public void stopLogs() {
            mRunning = false;
        }

        @Override
        public void run() {
            FileOutputStream fos = null;
            try {
                while (mRunning) {
                    // Writes the header once per start(), with names joined by commas and a
                    // newline after the last, e.g. time,lon,lat,…,RadianDifference.
                    if (!hasWrittenHear) {
                        hasWrittenHear = true;
                        fos = new FileOutputStream(mFile, true);
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < header.length; i++) {
                            builder.append(header[i]);
                            if (i == header.length - 1) {
                                builder.append("\n");
                            } else {
                                builder.append(",");
                            }
                        }
                        fos.write(builder.toString().getBytes());
                        fos.flush();
                        fos.close();
                    }
                    // Each guard restarts the loop at once, without writing or sleeping, until all
                    // three sensor arrays have four entries and the location has at least three.
                    if (SensorDataManager.getInstance().getAccelerometer().length < 4) {
                        continue;
                    }
                    if (SensorDataManager.getInstance().getGyroscope().length < 4) {
                        continue;
                    }
                    if (SensorDataManager.getInstance().getMagnetometer().length < 4) {
                        continue;
                    }
                    if(AMapManager.getInstance().getLocation().length<3){
                        continue;
                    }
                    //写入数据
                    fos = new FileOutputStream(mFile, true);
                    // The first column is the current time in milliseconds since the epoch;
                    // location[0] goes under lon and location[1] under lat. Each getter is called
                    // while the row is built, so the row mixes whatever values each singleton
                    // holds at that moment.
                    fos.write((new Date().getTime() + "," +
                            AMapManager.getInstance().getLocation()[0] + "," +
                            AMapManager.getInstance().getLocation()[1] + "," +
                            AMapManager.getInstance().getLocationTimeStamp() + "," +
                            accelerometer[0] + "," +//x
                            accelerometer[1] + "," +//y
                            accelerometer[2] + "," +//z
                            accelerometer[3] + "," +//时间
                            gyroscope[0] + "," +
                            gyroscope[1] + "," +
                            gyroscope[2] + "," +
                            gyroscope[3] + "," +
                            magnetometer[0] + "," +
                            magnetometer[1] + "," +
                            magnetometer[2] + "," +
                            magnetometer[3] + "," +
                            DrivingStateCalculator.getInstance().getStatus() + "," +
                            DrivingStateCalculator.getInstance().getProperty() + "," +
                            HarshTypeCalculator.getInstance().getRadianDifference()+"\n").getBytes());
                    fos.flush();
                    fos.close();

                    // The 50 ms pause limits output to about 20 rows a second.
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // Any exception, such as an I/O error or an interrupt during sleep, ends the loop
                // and the thread. A later start() then sees the thread is not alive and starts a
                // new one.
                e.printStackTrace();
            } finally {
                // A write that throws leaves its stream open; it is closed here.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
