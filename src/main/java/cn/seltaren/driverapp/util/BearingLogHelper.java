/*
 * Logs bearing samples to a timestamped CSV file on a background thread. getInstance() hands out
 * one shared helper; start() calls init() to pick the directory and create a new file, clears the
 * header flag, and starts a LogDumper unless one is still running. The thread appends a header row
 * once, then roughly every 50 ms a row built from AMapManager's location array and the bearing and
 * time last passed to setBearing and setBearingTime, reopening and closing the file for each
 * write. stop() ends the loop after its current row.
 */
package cn.seltaren.driverapp.util;

import android.os.Environment;
import android.util.Log;

import cn.seltaren.driverapp.MainApplication;
import cn.seltaren.driverapp.amap.AMapManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BearingLogHelper {
    private final String TAG = "BearingLogHelper";
    private LogDumper mLogDumper = null;

    /**
     * Static and replaced by each init(); the running thread reads it for every write, so a new
     * init() redirects later rows. If creating the directory fails it keeps its earlier value,
     * which is null on the first run.
     */
    private static File mFile;

    private static BearingLogHelper INSTANCE;
    BearingLogHelper() {
    }

    /**
     * Written on the caller's thread and read by LogDumper for each row; the last value set is
     * repeated in every row until it changes.
     */
    private float bearing;
    private long bearingTime;

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setBearingTime(long bearingTime) {
        this.bearingTime = bearingTime;
    }

    /**
     * Cleared by start() so the thread writes the header row again, into the new file.
     */
    private boolean hasWrittenHear;
    private final String[] header = {"speed1","speed2", "bearing", "time"};


    public void init() {
        // Uses external storage when mounted, otherwise the app's internal files directory, both
        // under "Seltaren".
        String filePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Seltaren" : MainApplication.getInstance().getFilesDir().getAbsolutePath()  + File.separator + "Seltaren";
        File createFilePath = new File(filePath);
        if (!createFilePath.exists()) {
            try {
                if (createFilePath.mkdirs()) {//创建目录
                    Log.d(TAG,"创建目录成功");
                    // The file name carries getFileName()'s timestamp, so each init() in a new
                    // second makes a new file; two calls within the same second find the file
                    // existing and append to it.
                    mFile = new File(filePath + File.separator + "driver_app_bearing_log" + getFileName() + ".csv");
                    if (!mFile.exists()) {
                        try {
                            if (mFile.createNewFile()) {
                                Log.d(TAG,"创建文件成功");
                            }else {
                                Log.d(TAG,"创建文件失败");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }else {
                    Log.d(TAG,"创建日志目录失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            mFile = new File(filePath + File.separator + "driver_app_bearing_log" + getFileName() + ".csv");
            if (!mFile.exists()) {
                try {
                    if (mFile.createNewFile()) {
                        Log.d(TAG,"创建文件成功");
                    }else {
                        Log.d(TAG,"创建文件失败");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static BearingLogHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BearingLogHelper();
        }
        return INSTANCE;
    }

    public void start() {
        init();
        hasWrittenHear = false;
        if (mLogDumper == null || !mLogDumper.isAlive()) {
            // stop() clears mLogDumper, so each start() after stop() gets a fresh thread; a Thread
            // can be started only once, so a second start() while one runs keeps it, now writing
            // to the new file.
            mLogDumper = new BearingLogHelper.LogDumper();
            mLogDumper.start();
        }
    }

    public void stop() {
        if (null != mLogDumper) {
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    public String getFileName() {
        // "HH" is the 24-hour field, so 13:05:09 gives "13-05-09" and 01:05:09 "01-05-09".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    private class LogDumper extends Thread {

        /**
         * The loop checks this once per row, so after stopLogs() the current row is finished
         * before the thread ends. volatile, as stopLogs() runs on the caller's thread.
         */
        private volatile boolean mRunning = true;

        @Override
        public void run() {
            FileOutputStream fos = null;
            try {
                while (mRunning) {
                    if (!hasWrittenHear) {
                        hasWrittenHear = true;
                        fos = new FileOutputStream(mFile,true);
                        StringBuilder sb = new StringBuilder();
                        // Joins the header names with commas and ends the row with a newline,
                        // giving "speed1,speed2,bearing,time\n".
                        for (int i = 0 ; i < header.length ;i++) {
                            sb.append(header[i]);
                            if (i == header.length - 1) {
                                sb.append("\n");
                            }else {
                                sb.append(",");
                            }
                        }
                        fos.write(sb.toString().getBytes());
                        fos.flush();
                        fos.close();
                    }
                    // Opened in append mode for every row, so rows already in the file, including
                    // those from an earlier run in the same file, are kept.
                    fos = new FileOutputStream(mFile,true);

                    // Element 3 of AMapManager's location array fills both of the first two
                    // columns. The time goes long to plain string to double to BigDecimal, so 5000
                    // is written as "5000.0" and 20000000 as "2.0E+7", since Double.toString uses
                    // exponent form from 10^7 on.
                    String content =
                            AMapManager.getInstance().getLocation()[3]+","+
                                    AMapManager.getInstance().getLocation()[3]+","+
                            bearing +","+ BigDecimal.valueOf(Double.parseDouble(new BigDecimal(bearingTime).toPlainString())).toString()+"\n";
                    fos.write(content.getBytes());
                    fos.flush();
                    fos.close();
                    // Sleeping 50 ms caps the rate near 20 rows per second; an interrupt throws
                    // InterruptedException, which ends the loop through the catch.
                    Thread.sleep(50);
                }
            } catch (Exception e) {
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

        public void stopLogs() {
            mRunning = false;
        }

    }
}
