package cn.seltaren.driverapp.testing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's Geocoder keeps its answers per instance, while the app's AMap replacements make
 * their own Geocoder: this one answers every instance with the same addresses.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderWithAddresses {

    public static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
