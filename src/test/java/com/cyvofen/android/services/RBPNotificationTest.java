/*
 * Tests what the app does when a OneSignal push is received or tapped, running under Robolectric.
 * Each test builds a notification-open result with a JSON payload and passes it to the OneSignal
 * open handler. It then waits for the stub server to log the open and reads the intent the
 * application started. open chains tap with a wait on the application's started-activity queue and
 * takes that intent, so a test gets its intents in the order it tapped. These tests expect the
 * payload key t to choose the screen, and a params map to travel along as an extra.
 */
package com.cyvofen.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.services.notification.RBPOneSignalNotificationExtenderService;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.ui.notification.RBPNotificationWebActivity;
import com.cyvofen.android.ui.notification.RBPOfferListActivity;
import com.cyvofen.android.ui.notification.RBPProductListActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RBPNotificationTest {
    /**
     * One static server serves every test in the class and records which notification ids were
     * seen and opened, so each test uses its own id (n0 to n9).
     */
    private static StubServer server;
    private RBPApplication app;

    @BeforeClass
    public static void server() {
        // Runs once before any test, so all tests report to the same server state.
        server = TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // The open helper reads this application's shadow for started activities.
        app = TestSupport.app();
    }

    // Taps a push with this data and waits for the server to record it opened.
    private void tap(String id, String data) throws Exception {
        // Only the id, the title and additionalData are filled in. The data is lenient JSON with
        // single quotes and unquoted keys, which org.json accepts.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.notificationID = id;
        result.notification.payload.title = "Push title";
        result.notification.payload.additionalData = new JSONObject(data);
        OneSignal.handleNotificationOpened(result);
        TestSupport.await(() -> server.openedNotifications().contains(id));
    }

    private Intent open(String id, String data) throws Exception {
        tap(id, data);
        // peek does not remove the intent, so the wait loses nothing; getNext then removes it so a
        // second open in the same test sees its own intent.
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertScreen(Class<? extends Activity> screen, Intent intent) {
        // Compares the explicit component's class name; an intent with no component would make
        // getComponent return null and throw here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static String param(Intent intent) {
        // Expects the payload's params object as a Map extra; for params:{src:'push'} this returns
        // "push", and it throws if the extra or the key is missing.
        return ((Map<?, ?>) intent.getSerializableExtra("params")).get("src").toString();
    }

    @Test
    public void guestsReceivedPushPassesThroughExtenderAndIsSeen() {
        // Starts the extender service directly with only a notification id, as on receipt without
        // a tap; startCommand passes flags 0 and start id 1.
        Robolectric.buildService(RBPOneSignalNotificationExtenderService.class,
                new Intent().putExtra("notificationID", "n0")).create().startCommand(0, 1);
        // The only check is that the server records n0 as seen; no activity is expected.
        TestSupport.await(() -> server.seenNotifications().contains("n0"));
    }

    @Test
    public void merchantPushOpensMerchantOrList() throws Exception {
        // With one merchant id the merchant screen opens with the merchant object; with two, a
        // list opens and gets the ids as strings.
        Intent one = open("n1", "{t:'1', m:['1'], params:{src:'push'}}");
        assertScreen(RBPMerchantActivity.class, one);
        assertEquals("1", ((RBSMerchant) one.getSerializableExtra("merchant")).getId());
        assertEquals("push", param(one));
        Intent several = open("n2", "{t:'1', m:['1','2'], params:{src:'push'}}");
        assertScreen(RBPMerchantListActivity.class, several);
        assertEquals(Arrays.asList("1", "2"), several.getStringArrayListExtra("merchantIds"));
        assertEquals("push", param(several));
    }

    @Test
    public void offerPushOpensOfferList() throws Exception {
        Intent intent = open("n3", "{t:'2', o:['101','102'], params:{src:'push'}}");
        assertScreen(RBPOfferListActivity.class, intent);
        assertEquals(Arrays.asList("101", "102"), intent.getStringArrayListExtra("offerIds"));
        assertEquals("push", param(intent));
    }

    @Test
    public void productPushOpensComparisonOrList() throws Exception {
        Intent one = open("n4", "{t:'3', p:['201'], params:{src:'push'}}");
        assertScreen(RBPProductComparisonActivity.class, one);
        assertEquals("201", ((RBSProduct) one.getSerializableExtra("product")).getId());
        Intent several = open("n5", "{t:'3', p:['201','202'], params:{src:'push'}}");
        assertScreen(RBPProductListActivity.class, several);
        // Masks out the NEW_TASK bit, so other flags set on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, several.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(Arrays.asList("201", "202"), several.getStringArrayListExtra("productIds"));
        assertEquals("push", param(several));
    }

    @Test
    public void webPushLoadsUrlWithParamsUnderTitle() throws Exception {
        // The started intent is used to build the web activity, which is expected to add params to
        // the URL as a query, giving "?src=push".
        Intent intent = open("n6", "{t:'4', u:'http://localhost:8089/page', params:{src:'push'}}");
        // setup runs create, start and resume, so the WebView has loaded its URL before the shadow
        // is read.
        Activity web = Robolectric.buildActivity(RBPNotificationWebActivity.class, intent).setup().get();
        assertEquals("http://localhost:8089/page?src=push",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Push title", ((TextView) web.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void referPushOpensHomeWithReferAndOtherOpensLauncher() throws Exception {
        Intent refer = open("n7", "{t:'5', params:{src:'push'}}");
        assertScreen(RBPHomeActivity.class, refer);
        assertEquals(true, refer.getBooleanExtra("showRefer", false));
        assertEquals("push", param(refer));
        // Type 9 with no params falls back to the home screen without the refer extra.
        Intent other = open("n8", "{t:'9'}");
        assertScreen(RBPHomeActivity.class, other);
        assertFalse(other.hasExtra("showRefer"));
    }

    @Test
    public void pushOffReportsOpenedButOpensNothing() throws Exception {
        // With push disabled the tap still waits for the server's opened record, so the open is
        // reported even though no screen follows.
        app.getStoreManager().setPushEnabled(false);
        tap("n9", "{t:'1', m:['1']}");
        // Drains pending tasks so that a late activity start would show up before the null check.
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
