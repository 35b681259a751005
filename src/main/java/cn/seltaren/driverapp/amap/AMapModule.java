/*
 * Exposes two promise-based methods to JavaScript: reverse geocoding of a coordinate into address
 * parts, and a one-off location fix. getAddress issues an asynchronous AMap regeocode query and
 * settles the promise from the search callback or from the catch block. getLocationOnce registers
 * a callback with PermissionUtil and then asks it to handle location permissions, so whether that
 * promise settles depends on PermissionUtil invoking the callback. The context is kept in a static
 * field that every new instance overwrites.
 */
package cn.seltaren.driverapp.amap;

import cn.seltaren.driverapp.util.PermissionUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class AMapModule extends ReactContextBaseJavaModule {
    private static final String ModuleName = "AMap";
    /**
     * Static, so each constructed module replaces it; getAddress builds its search with it.
     */
    private static ReactApplicationContext reactContext;


    // 构造函数
    public AMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module, as NativeModules.AMap.
        return ModuleName;
    }

    // 获取指定坐标的中文地址
    @ReactMethod
    public void getAddress(Double latitude, Double longitude, Promise promise) {

        try {
            GeocodeSearch geocodeSearch = new GeocodeSearch(reactContext);
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            // Searches within 200 metres of the point; "autonavi" is the value of
            // GeocodeSearch.AMAP, so the point is read in AMap's own coordinates.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");

            // The listener is set before the query is issued, so a fast result still finds it.
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

                // Forward geocoding is never requested here, so this callback does nothing.
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }

                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    // 1000 is AMap's success code; any other code rejects with that code as the
                    // error code.
                    if (rCode == 1000) {
                        RegeocodeAddress address = result.getRegeocodeAddress();
                        //格式化后的详细地址
                        String formattedAddress = address.getFormatAddress();
                        //国家
                        String country = address.getCountry();
                        //省
                        String province = address.getProvince();
                        //区（县）
                        String area = address.getDistrict();
                        //市
                        String city = address.getCity();
                        // 建筑
                        String building = address.getBuilding();

                        String neighborhood = address.getNeighborhood();

                        String township = address.getTownship();

                        // The district value goes under the key "district"; each field is passed
                        // as returned, so a missing part arrives as whatever AMap gave.
                        WritableMap map = Arguments.createMap();
                        map.putString("formattedAddress", formattedAddress);
                        map.putString("country", country);
                        map.putString("province", province);
                        map.putString("district", area);
                        map.putString("city", city);
                        map.putString("building", building);
                        map.putString("neighborhood", neighborhood);
                        map.putString("township", township);

                        promise.resolve(map);


                    } else {
                        promise.reject(String.valueOf(rCode), "获取地址失败");
                    }
                }
            });
            // Returns at once; the promise settles later in onRegeocodeSearched.
            geocodeSearch.getFromLocationAsyn(query);

        } catch (Exception e) {
            // Covers only exceptions thrown while building or issuing the query; the exception
            // text is not passed on.
            promise.reject("error", "获取地址失败");
        }
    }


    //获取定位
    @ReactMethod
    public  void getLocationOnce(Promise promise) {
        // Registered before the permission step so the callback is in place when a fix arrives.
        PermissionUtil.getInstance().setAMapOnceLocationListener(aMapLocation -> {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    WritableMap map = Arguments.createMap();
                    // Coordinates are sent as strings, not numbers.
                    map.putString("longitude", String.valueOf(aMapLocation.getLongitude()));
                    map.putString("latitude", String.valueOf(aMapLocation.getLatitude()));
                    map.putString("address", aMapLocation.getAddress());
                    promise.resolve(map);
                } else {
                    // The AMap error code becomes the rejection code.
                    promise.reject(String.valueOf(aMapLocation.getErrorCode()), "单次定位失败");
                }
            } else {
                promise.reject("aMapLocation为null", "单次定位失败");
            }
        });
        // Starting the fix is left to PermissionUtil; the promise settles only if it calls the
        // listener registered above.
        PermissionUtil.getInstance().handleLocationOncePermissions();
    }


}
