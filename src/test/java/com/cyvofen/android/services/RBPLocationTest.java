/*
 * Checks the location service and the screens around it in Robolectric. It covers permission
 * handling and the wake-up alarm from the home screen, notifications on reaching one or several
 * merchants, and the geofences map drawn from the service's data. move feeds simulated GPS fixes
 * into the shadow location manager. It then waits on the service's log until the fix, and any
 * reported user region with its merchant places and area regions, have been handled. tearDown
 * destroys any service a test started, so each test builds a fresh one.
 */
package com.cyvofen.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.services.location.RBPLocationService;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.ui.settings.RBPGeofencesActivity;
import com.cyvofen.android.util.RBPTextUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CircleOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RBPLocationTest {
    private RBPApplication app;
    private ServiceController<RBPLocationService> service;
    private ShadowNotificationManager notifications;
    /**
     * Simulated elapsed-realtime clock in nanoseconds, advanced by 120 s for each fix.
     */
    private long time;

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        app = TestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    // Starts the service (if needed) and moves the device there; waits until its places are checked.
    private RBPLocationService move(double latitude, double longitude) {
        // Created once per test and reused by later moves.
        if (service == null) {
            service = Robolectric.buildService(RBPLocationService.class).create();
        }
        Location location = at(latitude, longitude);
        // Past the service's minimum update interval.
        time += 120_000_000_000L;
        location.setElapsedRealtimeNanos(time);
        // The log length before this fix, so only the text this fix adds is searched.
        int before = service.get().getLogs().length();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        TestSupport.await(() -> {
            String log = service.get().getLogs().substring(before);
            // Done once the fix is logged, plus merchant places and area regions if a user region
            // appears. A log with a location line and no user region already satisfies it.
            return log.contains("location") && (!log.contains("user region") || log.contains("merchant places") && log.contains("area regions"));
        });
        // Extra idling lets requests started by the check finish before the test inspects results.
        TestSupport.idle();
        return service.get();
    }

    private Notification notification() {
        // Waits for exactly one notification; two or more keep the wait failing until the 10 s
        // timeout.
        TestSupport.await(() -> notifications.size() == 1);
        return notifications.getAllNotifications().get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void homeStartsServiceWithWakeupAndStopStopsIt() {
        // Denied first, so the home screen must request code 119 and start nothing on a denied
        // result.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RBPHomeActivity home = Robolectric.buildActivity(RBPHomeActivity.class).setup().get();
        assertEquals(119, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(119, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(119, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The wake-up alarm repeats every 5 minutes, i.e. 300000 ms.
        assertEquals(5 * 60 * 1000, alarm.interval);
        Intent wakeup = shadowOf(alarm.operation).getSavedIntent();
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.53, 13.42));
        // Starting the service with the alarm's saved intent and a last known fix at 52.53, 13.42
        // leads to a notification for merchant 5.
        service = Robolectric.buildService(RBPLocationService.class, wakeup).create().startCommand(0, 1);
        assertEquals("5", ((RBSMerchant) shadowOf(notification().contentIntent).getSavedIntent().getSerializableExtra("merchant")).getId());
        app.stopLocationService();
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping removes both the service and its alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void oneMerchantNotifiedOnceWithCashback() {
        RBPLocationService located = move(52.53, 13.42);
        Notification notification = notification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RBPMerchantActivity.class.getName(), tap.getComponent().getClassName());
        RBSMerchant merchant = (RBSMerchant) tap.getSerializableExtra("merchant");
        assertEquals("5", merchant.getId());
        assertEquals(R.drawable.ic_launcher, app.getApplicationInfo().icon);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.singleMerchantLocationMessage, RBPTextUtil.cashbackMessage(app, merchant), merchant.getName()), text(notification));
        // The service log names the merchants matched at the fix.
        assertTrue(located.getLogs().contains("at merchants [5]"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> RBPLocationService.GEOFENCE_UPDATE.equals(i.getAction())));
        app.getSystemService(NotificationManager.class).cancelAll();
        // About 55 m north, since 0.0005 degrees of latitude is roughly 0.0005 x 111 km, the same
        // merchant is in range. Even with earlier notifications cancelled, no new one appears, so
        // a merchant is notified once.
        move(52.5305, 13.42);
        assertEquals(0, notifications.size());
    }

    @Test
    public void severalMerchantsNotifiedWithNearbyText() {
        move(52.52, 13.405);
        Notification notification = notification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RBPMerchantListActivity.class.getName(), tap.getComponent().getClassName());
        // At 52.52, 13.405 merchants 1 and 2 match, so the tap opens the list screen with both
        // ids. The text is formatted with the first name and the number 1.
        assertEquals(Arrays.asList("1", "2"), tap.getStringArrayListExtra("merchantIds"));
        assertEquals(app.getString(R.string.multipleMerchantLocationMessage, "Urban Threads", 1), text(notification));
    }

    @Test
    public void geofencesDrawServiceDataAndRedrawOnUpdate() {
        RBPLocationService located = move(52.53, 13.42);
        // Binding is routed to the running service's binder, so the map screen reads this
        // service's data.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RBPLocationService.class),
                located.onBind(null));
        RBPGeofencesActivity screen = Robolectric.buildActivity(RBPGeofencesActivity.class).setup().get();
        TestSupport.idle();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        List<CircleOptions> circles = map[0].getCircles();
        // One circle for the position plus one per area region and per merchant; the first circle
        // is centred on the fix.
        assertEquals(1 + located.getAreaRegions().size() + located.getMerchants().size(), circles.size());
        assertEquals(52.53, circles.get(0).getCenter().latitude, 1e-9);
        // The circles list fetched earlier is checked again. After the move it holds only the
        // position circle, now at latitude 48.0.
        move(48.0, 11.0);
        assertEquals(1, circles.size());
        assertEquals(48.0, circles.get(0).getCenter().latitude, 1e-9);
        screen.logsClicked(null);
        // The logs button copies the service's whole log text to the clipboard.
        assertEquals(located.getLogs(), app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
