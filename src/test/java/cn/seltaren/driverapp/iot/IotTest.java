package cn.seltaren.driverapp.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.BatteryManager;

import cn.seltaren.driverapp.amap.AMapManager;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator;
import cn.seltaren.driverapp.sensor.DrivingStateCalculator.DrivingStatus;
import cn.seltaren.driverapp.testing.Phone;

import com.aliyun.alink.linksdk.tmp.listener.IPublishResourceListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import errorserver.ErrorServer;

@RunWith(RobolectricTestRunner.class)
public class IotTest {

    @Before
    public void setUp() {
        Phone.reset();
    }

    @Test
    public void manualTripStatusFollowsStartTripAndStopTrip() {
        IotModule iot = (IotModule) Phone.module("AliyunIot");
        DrivingStateCalculator calculator = DrivingStateCalculator.getInstance();
        assertEquals(DrivingStatus.NotDriving, calculator.checkDrivingStausByHuMan());
        iot.startTrip();
        assertEquals(DrivingStatus.StartDriving, calculator.checkDrivingStausByHuMan());
        assertEquals(DrivingStatus.Driving, calculator.checkDrivingStausByHuMan());
        iot.stopTrip();
        assertEquals(DrivingStatus.EndDriving, calculator.checkDrivingStausByHuMan());
        assertEquals(DrivingStatus.NotDriving, calculator.checkDrivingStausByHuMan());
    }

    @Test
    public void errorReportsReachTheErrorServerAsJson() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        HttpServer server = ErrorServer.start(0, reports::add);
        String configured = System.getProperty("driverapp.errorServer");
        System.setProperty("driverapp.errorServer", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // no product key: IoT init fails, and the failure is reported
            AliyunIotManager.getInstance().setDeviceName("driver-001");
            AliyunIotManager.getInstance().init();
            String report = reports.poll(10, TimeUnit.SECONDS);
            JSONObject json = new JSONObject(report);
            assertEquals("driver-001", json.getString("mobile"));
            assertEquals("android aliyun iot init", json.getString("type"));
            assertTrue(json.getString("error"), json.getString("error").contains("device info incomplete"));

            // the next report goes through the same queue, with no new dispatcher threads
            long dispatchers = volleyDispatchers();
            AliyunIotManager.getInstance().reportError("trip end", "publish failed");
            assertTrue(reports.poll(10, TimeUnit.SECONDS).contains("publish failed"));
            assertEquals(dispatchers, volleyDispatchers());
        } finally {
            System.setProperty("driverapp.errorServer", configured);
            server.stop(0);
        }
    }

    @Test
    public void tripReportsCarryTimeLocationAndBattery() {
        shadowOf((BatteryManager) Phone.app().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        AMapManager.getInstance().getLocation()[0] = 121.5;
        AMapManager.getInstance().getLocation()[1] = 31.2;
        Phone.connectIot();
        int[] answers = new int[1];
        IPublishResourceListener listener = new IPublishResourceListener() {
            @Override
            public void onSuccess(String resourceId, Object data) {
                answers[0]++;
            }

            @Override
            public void onError(String resourceId, AError error) {
            }
        };

        long before = System.currentTimeMillis();
        AliyunIotManager.getInstance().reportTripStatus(true, listener);
        AliyunIotManager.getInstance().reportTripStatus(false, listener);
        assertEquals(2, answers[0]);

        String start = Phone.posted().stream().filter(line -> line.startsWith("trip_start = ")).findFirst().get();
        assertTrue(start, start.matches("trip_start = \\d+\\|121\\.5\\|31\\.2\\|0\\.8\\|"));
        assertTrue(Long.parseLong(start.substring(13, start.indexOf('|'))) >= before);
        String end = Phone.posted().stream().filter(line -> line.startsWith("trip_end = ")).findFirst().get();
        assertTrue(end, end.matches("trip_end = \\d+\\|121\\.5\\|31\\.2\\|0\\.8\\|\\|"));
        // the trip ended three minutes before the report: that long with no driving result
        assertTrue(Long.parseLong(end.substring(11, end.indexOf('|'))) <= before - 3 * 60 * 1000 + 1000);
    }

    @Test
    public void imuWindowsArePostedInChunksOfFortyAndOnlyWhenTheSensorsAgree() {
        Phone.connectIot();
        ArrayList<double[]> window = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            window.add(new double[]{i, 0, 9.8f, 1000 + i});
        }
        AliyunIotManager.getInstance().reportIMUData(window, window, window, 1234L);
        assertEquals(5, Phone.postedCount("acc"));
        assertEquals(5, Phone.postedCount("harsh_time"));
        for (String line : Phone.posted()) {
            if (line.startsWith("gyro = ")) {
                assertEquals(40, line.split(",").length);
            }
        }
        assertTrue(Phone.posted().contains("magn = 160.0|0.0|9.8|1160.0," + chunkTail()));

        AliyunIotManager.getInstance().reportIMUData(window, new ArrayList<>(window.subList(0, 199)), window, 1234L);
        assertEquals(5, Phone.postedCount("acc"));
    }

    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private static String chunkTail() {
        StringBuilder tail = new StringBuilder();
        for (int i = 161; i < 200; i++) {
            tail.append(i).append(".0|0.0|9.8|").append(1000 + i).append(".0").append(i < 199 ? "," : "");
        }
        return tail.toString();
    }
}
