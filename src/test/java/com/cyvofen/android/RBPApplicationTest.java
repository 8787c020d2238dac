/*
 * Checks that the app starts end to end against the stub server. It waits for the application
 * token, reads the support phone and confirms the launch event was logged. It then fetches two
 * stored merchants through the database manager, and finally builds the home activity and waits
 * for its grid of six stores.
 */
package com.cyvofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.login.RBPLoadingActivity;
import com.flurry.android.FlurryAgent;
import com.rennozo.android.error.RennozoException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RBPApplicationTest {
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @Test
    public void startsAgainstTheServerAndShowsTheHomeScreen() {
        RBPApplication app = TestSupport.app();
        assertNotNull(app.getStoreManager().getApplicationToken().getAccessToken());
        assertEquals("+1 555 0100", app.getSupportPhone());
        assertTrue(FlurryAgent.getLoggedEvents().contains("App: Launched"));

        final List<RBSMerchant> stored = new ArrayList<RBSMerchant>();
        app.getDatabaseManager().merchants(Arrays.asList("1", "6"), new RBSBaseManager.Listener<List<RBSMerchant>>() {
            @Override
            public void onSuccess(List<RBSMerchant> result) {
                stored.addAll(result);
            }

            @Override
            public void onFailure(RennozoException e) {
            }
        });
        // The listener may only run once the main looper is idled, so await keeps pumping it until
        // both merchants have arrived.
        TestSupport.await(() -> stored.size() == 2);
        assertEquals("Urban Threads", stored.get(0).getName());

        RBPHomeActivity home = Robolectric.buildActivity(RBPHomeActivity.class).setup().get();
        GridView stores = home.findViewById(R.id.mainList);
        TestSupport.await(() -> stores.getAdapter().getCount() == 6);
        // Besides filling the grid, the home screen is expected to start the loading activity
        // next.
        assertEquals(RBPLoadingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
