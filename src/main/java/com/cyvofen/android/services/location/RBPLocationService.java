/*
 * Location fixes from the GPS and network providers all enter onLocationChanged. It either
 * re-centres the user region and refetches data through the merchant manager, or compares the fix
 * with the cached places. lastLocation, userRegionCircle, areaRegions, merchants and
 * notifiedMerchantIds are shared between those listener calls and the two manager callbacks. The
 * places callback checks against whatever lastLocation holds when it arrives. A bound client reads
 * the circle, lists and in-memory log through LocalBinder and the getters.
 */
package com.cyvofen.android.services.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSPlace;
import com.cyvofen.android.sdk.managers.merchant.RBSRegion;
import com.cyvofen.android.services.notification.RBPNotificationSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the user's location. Around the point where it last asked, the user's region, it keeps
 * the server's area regions and merchant places; it asks again once the user leaves that region.
 * Being at a place (within PLACE_RADIUS) posts a location notification for its merchants, once
 * for each new set of merchants. Each change is broadcast as GEOFENCE_UPDATE. A start with
 * "geolocationCommand" "wakeup" (the application's alarm) checks the last location again.
 */
public class RBPLocationService extends Service implements LocationListener {
    /**
     * Sent with sendBroadcast and no extras; receivers read the new state back through the
     * getters.
     */
    public static final String GEOFENCE_UPDATE = "com.cyvofen.android.GeofenceUpdate";

    /**
     * Time and distance hints for requestLocationUpdates, in milliseconds and metres.
     */
    private static final long MIN_TIME = 60 * 1000;
    private static final float MIN_DISTANCE = 50;
    /** Places and regions are asked for within this many miles. */
    private static final double SEARCH_MILES = 2;
    /** Metres; well inside SEARCH_MILES, so places just outside it are asked for in time. */
    private static final double USER_REGION_RADIUS = 1000;
    /** Metres from a place at which the user is at it. */
    public static final float PLACE_RADIUS = 100;
    /**
     * The in-memory log keeps the newest 200 lines; log drops the oldest past that.
     */
    private static final int MAX_LOGS = 200;

    /**
     * Static, so isRunning answers for the process without binding; it is true from onCreate to
     * onDestroy.
     */
    private static boolean running = false;

    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private Location lastLocation;
    private CircleOptions userRegionCircle;
    private List<RBSRegion> areaRegions;
    private List<RBSPlace> merchants;
    /**
     * The merchant ids found at the previous check. A notification goes out only when the set
     * changes and is not empty.
     */
    private Set<String> notifiedMerchantIds = new LinkedHashSet<>();
    private final List<String> logs = new ArrayList<>();

    public class LocalBinder extends Binder {
        public RBPLocationService getService() {
            return RBPLocationService.this;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    //----------------------------------------------------------------------------------------------
    // Service

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Each provider is tried separately, so when one is missing or refused, updates
                // still come from the other.
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                log("listening to " + provider);
            } catch (SecurityException | IllegalArgumentException e) {
                // No location permission, or no such provider on this device.
                log("cannot listen to " + provider + ": " + e.getMessage());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "wakeup".equals(intent.getStringExtra("geolocationCommand"))) {
            log("wakeup");
            // Prefers this service's newest fix, then the system's last GPS fix, then the network
            // fix; with none, a wakeup does nothing.
            Location location = lastLocation != null ? lastLocation : lastKnownLocation();
            if (location != null) {
                onLocationChanged(location);
            }
        }
        // START_STICKY has the system recreate the service after killing it, passing a null
        // intent, which the null check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Removes this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // Geofence data, for RBPGeofencesActivity

    public String getLogs() {
        StringBuilder builder = new StringBuilder();
        for (String line : logs) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    public CircleOptions getUserRegionCircle() {
        return userRegionCircle;
    }

    public List<RBSRegion> getAreaRegions() {
        return areaRegions;
    }

    public List<RBSPlace> getMerchants() {
        return merchants;
    }

    //----------------------------------------------------------------------------------------------
    // LocationListener

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        log("location " + location.getLatitude() + "," + location.getLongitude());

        // With no circle yet, or a fix more than 1000 m from its centre, the region moves: 1200 m
        // away refetches, while 800 m away only checks places. A region move does not check places
        // itself; that waits for the places response.
        if (userRegionCircle == null || distance(location, userRegionCircle.getCenter().latitude, userRegionCircle.getCenter().longitude) > USER_REGION_RADIUS) {
            updateRegion(location);
        }
        else {
            checkPlaces(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    //----------------------------------------------------------------------------------------------
    // Implementation

    private Location lastKnownLocation() {
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private void updateRegion(final Location location) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // The circle moves before either request returns, so fixes arriving meanwhile stay inside
        // it and are checked against the previous merchants list.
        userRegionCircle = new CircleOptions().center(new LatLng(latitude, longitude)).radius(USER_REGION_RADIUS);
        log("user region " + latitude + "," + longitude);

        // Regions and places are two separate requests that may complete in either order; each
        // callback updates only its own field.
        RBPApplication.getInstance().getMerchantManager().regions(latitude, longitude, SEARCH_MILES, new RBSBaseManager.Listener<List<RBSRegion>>() {
            @Override
            public void onSuccess(List<RBSRegion> result) {
                // A null result is kept as is, so getAreaRegions can return null.
                areaRegions = result;
                log((result != null ? result.size() : 0) + " area regions");
                sendBroadcast(new Intent(GEOFENCE_UPDATE));
            }
            @Override
            public void onFailure(RennozoException e) {
                log("regions failed: " + e.getMessage());
            }
        });

        RBPApplication.getInstance().getMerchantManager().localMerchants(latitude, longitude, SEARCH_MILES, new RBSBaseManager.Listener<List<RBSPlace>>() {
            @Override
            public void onSuccess(List<RBSPlace> result) {
                merchants = result;
                log((result != null ? result.size() : 0) + " merchant places");
                // Uses the newest fix rather than the one the region was centred on, since more
                // fixes may have arrived during the request.
                checkPlaces(lastLocation);
            }
            @Override
            public void onFailure(RennozoException e) {
                log("places failed: " + e.getMessage());
                // Asked again at the next location.
                userRegionCircle = null;
            }
        });

        // Broadcast at once so receivers see the new circle before any data returns; the regions
        // callback broadcasts again.
        sendBroadcast(new Intent(GEOFENCE_UPDATE));
    }

    private void checkPlaces(Location location) {
        // A set, so several places of one merchant give its id once. Insertion order follows the
        // places list, while equals ignores order.
        Set<String> merchantIds = new LinkedHashSet<>();
        if (merchants != null) {
            for (RBSPlace place : merchants) {
                // Inclusive: a place exactly 100 m away counts.
                if (distance(location, place.getLatitude(), place.getLongitude()) <= PLACE_RADIUS) {
                    merchantIds.add(place.getMerchantId());
                }
            }
        }

        // The same merchants again (the user stays at the place) are not notified twice; leaving
        // them all lets the next visit notify again.
        if (!merchantIds.equals(notifiedMerchantIds)) {
            // For example, {A} followed by {A, B} notifies again for A and B, and then {B}
            // notifies for B alone. An empty set is stored without a notification.
            notifiedMerchantIds = merchantIds;
            if (merchantIds.size() > 0) {
                log("at merchants " + merchantIds);
                // The whole current set is passed, not only the ids that are new.
                RBPNotificationSender.showMultipleMerchantNotification(new ArrayList<>(merchantIds), this, true, null);
            }
        }
        // Broadcast after every check, whether or not anything changed.
        sendBroadcast(new Intent(GEOFENCE_UPDATE));
    }

    private static float distance(Location location, double latitude, double longitude) {
        float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0], matching the metre
        // constants it is compared with.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0];
    }

    private void log(String message) {
        RennozoLog.d("RBPLocationService", "log", message);
        // Timestamp in the default time zone; entries live only in memory and are lost with the
        // service.
        logs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message);
        if (logs.size() > MAX_LOGS) {
            logs.remove(0);
        }
    }
}
