package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Replacement for AMap's geocode search, handing on to Android's Geocoder. It answers
 * asynchronously on the main thread, to the listener set by then: code 1000 with the address, or
 * CODE_NO_ADDRESS where Geocoder finds none.
 */
public class GeocodeSearch {

    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_NO_ADDRESS = 1901;

    public interface OnGeocodeSearchListener {

        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        // The Geocoder lookup runs on the main thread inside the posted task. AMap's search makes
        // its request off the main thread and only delivers the result there.
        new Handler(Looper.getMainLooper()).post(() -> {
            RegeocodeResult result = null;
            int code = CODE_NO_ADDRESS;
            try {
                LatLonPoint point = query.getPoint();
                List<Address> addresses = new Geocoder(context).getFromLocation(point.getLatitude(), point.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    result = new RegeocodeResult(new RegeocodeAddress(addresses.get(0)));
                    code = CODE_SUCCESS;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onRegeocodeSearched(result, code);
            }
        });
    }
}
