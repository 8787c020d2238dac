/*
 * Draws the circles the location service currently holds on a map: the user's own region, area
 * regions in green and merchant places in red at a fixed radius. While resumed, the activity binds
 * to the service and listens for its geofence-update broadcast. The first connection triggers a
 * draw without clearing, and each broadcast triggers a redraw that clears the map first. The
 * clearMap flag carries that choice from drawMap to the asynchronous onMapReady callback. It can
 * also copy the service's logs to the clipboard.
 */
package com.cyvofen.android.ui.settings;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.merchant.RBSPlace;
import com.cyvofen.android.sdk.managers.merchant.RBSRegion;
import com.cyvofen.android.services.location.RBPLocationService;
import com.cyvofen.android.ui.RBPBaseSupportActivity;

import java.util.List;

public class RBPGeofencesActivity extends RBPBaseSupportActivity implements OnMapReadyCallback {
    /**
     * A new receiver is created on each resume and unregistered on pause; the field is never reset
     * to null.
     */
    private BroadcastReceiver receiver = null;

    /**
     * Boxed and null until drawMap first sets it; onMapReady unboxes it, so it must be set before
     * the map is requested.
     */
    private Boolean clearMap;

    private RBPLocationService mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            RBPLocationService.LocalBinder localBinder = (RBPLocationService.LocalBinder) binder;
            // Once connected, the first draw adds circles without clearing the map.
            mService = localBinder.getService();

            drawMap(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService, so mService keeps its reference after onPause.
            mService = null;
        }
    };

    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), RBPGeofencesActivity.class);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofences);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, RBPLocationService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later and
        // triggers the first draw.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter(RBPLocationService.GEOFENCE_UPDATE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each geofence update redraws with clearing so the new circles replace the old
                // ones.
                drawMap(true);
            }
        };

        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the bind in onResume.
        unbindService(mConnection);

        if(receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    // UI Event Handlers
    public void logsClicked(View view) {
        // The service's logs are copied as plain text so they can be pasted elsewhere, once it
        // is connected.
        if (mService == null) {
            return;
        }
        String logs = mService.getLogs();
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("logs", logs);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.copied, Toast.LENGTH_LONG).show();
    }

    // Map related
    @Override
    public void onMapReady(GoogleMap map) {
        // The flag is reset after clearing, so only broadcast-driven redraws wipe the map.
        if(clearMap) {
            map.clear();
            clearMap = false;
        }

        // mService is used without a check; only drawMap requests the map, and it does so only
        // when the service is connected.
        CircleOptions circle = mService.getUserRegionCircle();
        if(circle != null) {
            LatLng latLng = circle.getCenter();
            map.setMyLocationEnabled(true);
            // The camera centres on the user's circle at zoom 13 only when that circle exists.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            map.addCircle(circle);
        }

        List<RBSRegion> areaRegions = mService.getAreaRegions();
        if(areaRegions != null) {
            for (RBSRegion region : areaRegions) {
                // Each area region keeps its own centre and radius.
                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(region.getCenter().getLatitude(), region.getCenter().getLongitude()))
                        .radius(region.getRadius())
                        .strokeColor(getResources().getColor(android.R.color.holo_green_dark));

                map.addCircle(circleOptions);
            }
        }

        // Merchant places carry no radius here, so each gets the service's place radius
        // (CircleOptions radius is in metres).
        float radius = RBPLocationService.PLACE_RADIUS;
        List<RBSPlace> merchants = mService.getMerchants();
        if(merchants != null) {
            for (RBSPlace location : merchants) {
                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(location.getLatitude(), location.getLongitude()))
                        .radius(radius)
                        .strokeColor(getResources().getColor(android.R.color.holo_red_dark));

                map.addCircle(circleOptions);
            }
        }
    }

    /**
     * getMapAsync calls onMapReady once the map is available. With no service connected the flag
     * is still stored, but nothing is drawn.
     */
    private void drawMap(boolean clear) {
        clearMap = clear;

        if(mService != null) {
            MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFrag.getMapAsync(this);
        }
    }
}
