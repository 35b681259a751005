/*
 * Records orientation values to a CSV file in the background. start() has init() create a new
 * time-stamped file, clears the header flag and launches a LogDumper thread. That thread writes
 * the header once, then about every 50 ms appends one row built from the two float arrays that
 * callers supply through the setters. The arrays, the file and the header flag are shared between
 * the calling thread and the dumper thread. start() must run before rows can be written, since it
 * is what sets the file.
 */
package cn.seltaren.driverapp.util;

import android.os.Environment;
import android.util.Log;

import cn.seltaren.driverapp.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//日志信息保存为CSV文件
public class RotationLogHelper {

    private static File mFile;
    private final String TAG = "RotationLogHelper";
    private LogDumper mLogDumper = null;
    private static RotationLogHelper INSTANCE;
    /**
     * Reset to false by start() so the dumper writes the header row at the top of each new file;
     * the dumper sets it back to true when it does.
     */
    private boolean hasWrittenHear;

    /**
     * Five values: indices 0 to 3 fill q_0 to q_3, and index 4 lands under the time column. Until
     * a setter runs, rows hold zeros.
     */
    private float[] elementArray = new float[5];
    /**
     * Four values written under q1_0 to q1_3, ahead of elementArray in each row.
     */
    private float[] elementArray1 = new float[4];

    /**
     * Keeps the caller's array itself, not a copy, so later changes the caller makes to it show up
     * in the next row. An array shorter than five makes the dumper write nothing until a longer
     * one is set.
     */
    public void setElementArray(float[] elementArray) {
        this.elementArray = elementArray;
    }

    public void setElementArray1(float[] elementArray1) {
        this.elementArray1 = elementArray1;
    }

    /**
     * Creates the log directory if it is absent, then a new empty file named by the current
     * second. If mkdirs() fails, mFile is not reassigned and keeps its earlier value, which is
     * null before any success.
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
                    mFile = new File(dir_path + File.separator + "driver_app_" + "Rotation_log" + getFileName() + ".csv");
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
            mFile = new File(dir_path + File.separator + "driver_app_" + "Rotation_log" + getFileName() + ".csv");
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
            "q1_0", "q1_1", "q1_2", "q1_3", "q_0", "q_1", "q_2", "q_3", "time",
    };

    RotationLogHelper() {

    }

    public static RotationLogHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RotationLogHelper();
        }
        return INSTANCE;
    }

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
     * Only clears the running flag, so the thread may write one more row before its loop check
     * ends it. Dropping the reference lets the next start() make a new thread.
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
                    // Runs once per start(). The loop puts a comma after each name and a newline
                    // after the last, giving q1_0,q1_1,…,time on the first line.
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
                    // With fewer than five values the pass is skipped without writing or sleeping,
                    // and the loop checks again at once.
                    if (elementArray.length < 5) {
                        continue;
                    }
                    //写入数据
                    fos = new FileOutputStream(mFile, true);
                    fos.write((elementArray1[0] + "," +
                            elementArray1[1] + "," +
                            elementArray1[2] + "," +
                            elementArray1[3] + "," +
                            elementArray[0] + "," +
                            elementArray[1] + "," +
                            elementArray[2] + "," +
                            elementArray[3] + "," +
                            elementArray[4] + "\n").getBytes());
                    fos.flush();
                    fos.close();

                    // The 50 ms pause caps output at about 20 rows a second.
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
    }
}
