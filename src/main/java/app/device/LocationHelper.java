/*
 * Takes a single location fix from the GPS and network providers and publishes it in static
 * latitude and longitude strings, rounded to six decimal places and stamped with the fix time.
 * startLocationManager registers one listener per provider, and whichever fix arrives first
 * unregisters both, so each start keeps one fix; releaseLocationManager cancels a pending request.
 * A fix is stored only while the merchant configuration allows geolocation; otherwise the
 * coordinates are cleared. isLocationEnabled separately reports whether GPS is available, or
 * network location together with connectivity.
 */
package app.device;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.main.PaymentApplication;

import app.money.imaging.Logger;

import app.reader.ui.ConnectivityReceiver;

import java.math.BigDecimal;

public final class LocationHelper {

    /**
     * Shared by all instances. The coordinates become null after a fix that was not allowed or had
     * no location, and lastFixTime is updated in both cases.
     */
    public static String longitude;
    public static String latitude;
    public static long lastFixTime;

    public LocationManager locationManager;

    public final LocationListener gpsListener = new LocationUpdateListener();
    public final LocationListener networkListener = new LocationUpdateListener();

    public class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(android.location.Location location) {
            // Removing both listeners here means the first fix from either provider ends the
            // request, and the other provider's later updates are no longer delivered.
            if (locationManager != null) {
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
            }

            if (!isLocationAllowed()) {
                location = null;
            }
            if (location != null) {
                BigDecimal bdLatitude = BigDecimal.valueOf(location.getLatitude());
                BigDecimal bdLongitude = BigDecimal.valueOf(location.getLongitude());
                // Rounds HALF_UP to six places, so 12.3456785 becomes 12.345679. String.valueOf of
                // the scaled value keeps trailing zeros, so 1.5 becomes 1.500000.
                latitude = String.valueOf(bdLatitude.setScale(6, BigDecimal.ROUND_HALF_UP));
                longitude = String.valueOf(bdLongitude.setScale(6, BigDecimal.ROUND_HALF_UP));
            } else {
                latitude = null;
                longitude = null;
            }
            lastFixTime = System.currentTimeMillis();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }

    public static boolean isLocationEnabled(Context context) {
        boolean isLocationEnabled = true;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS alone is enough. The network provider is checked only when GPS is off or no manager
        // is available, and that path also requires ConnectivityReceiver.isConnected().
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager netManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isLocationEnabled = netManager != null && netManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && ConnectivityReceiver.isConnected();
        }
        return isLocationEnabled;
    }

    public final boolean isLocationAllowed() {
        try {
            // Any failure while reading the settings counts as not allowed
            return PaymentApplication.instance.sdk.serviceManager.getMerchantConfig().getCollectGeoLocation().isEnabled();
        } catch (Exception e) {
            Logger.logException(PaymentApplication.instance.appName, e);
            return false;
        }
    }

    /**
     * Keeps the first LocationManager obtained and asks it for a fix from GPS and the network;
     * the first fix stops both. Later calls do nothing.
     */
    public final void startLocationManager(Context context) {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gpsListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, networkListener);
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.logException("LocationHelper", e);
            }
        }
    }

    /** Stops any pending fix and lets the next start obtain the manager again. */
    public final void releaseLocationManager() {
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            locationManager = null;
        }
    }
}
