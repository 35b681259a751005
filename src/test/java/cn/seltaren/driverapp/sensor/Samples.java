package cn.seltaren.driverapp.sensor;

/**
 * IMU windows as the recorder saves them: a moving phone and a still one.
 */
final class Samples {

    private Samples() {
    }

    /** Shaking acceleration: each filtered axis varies by about 2. */
    static void shaking(DrivingStateCalculator calculator) {
        for (int i = 0; i < DrivingStateCalculator.IMU_DATA_COUNT; i++) {
            float shake = (float) (2 * Math.sin(i * 0.7));
            calculator.saveIMUData(new float[]{shake, 1.5f + shake, 9.8f - shake, i},
                    new float[]{0.01f, 0.02f, 0.05f * shake, i}, new float[]{20f, -5f, -40f, i});
        }
    }

    /** Gravity alone, the phone lying flat. */
    static void still(DrivingStateCalculator calculator) {
        for (int i = 0; i < DrivingStateCalculator.IMU_DATA_COUNT; i++) {
            calculator.saveIMUData(new float[]{0f, 0f, 9.8f, i}, new float[]{0f, 0f, 0f, i}, new float[]{20f, -5f, -40f, i});
        }
    }
}
