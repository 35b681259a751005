/*
 * Keeps what a native module settled its promise with: the resolved map, the reject code, and a
 * count of settle calls, so tests can check it settled exactly once.
 */
package cn.seltaren.driverapp.testing;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

/**
 * A JavaScript promise that keeps how it was settled.
 */
public class RecordingPromise implements Promise {

    public ReadableMap value;
    public String rejectCode;
    public int settled;

    @Override
    public void resolve(Object value) {
        this.value = (ReadableMap) value;
        settled++;
    }

    @Override
    public void reject(String code, String message) {
        rejectCode = code;
        settled++;
    }
}
