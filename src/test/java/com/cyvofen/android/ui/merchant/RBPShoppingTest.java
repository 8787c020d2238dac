/*
 * Robolectric tests for the merchant, deal, offer and product screens, following each one into the
 * merchant browser against a test server. Data comes from the app's managers through get, which
 * turns a listener callback into a return value by waiting until it fires. Most tests sign in
 * first through loggedIn; the guest test instead calls logInThrough, which confirms the prompt,
 * signs in on the login page and hands its result back so the interrupted action can go on. web
 * checks that the next started screen is the merchant browser and returns its intent, and url
 * reads the last address the WebView's shadow recorded.
 */
package com.cyvofen.android.ui.merchant;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.ui.notification.RBPOfferListActivity;
import com.cyvofen.android.ui.notification.RBPProductListActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.util.RBPTextUtil;
import com.rennozo.android.error.RennozoException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RBPShoppingTest {
    @BeforeClass
    public static void server() {
        // Runs once before the tests; merchant, offer and product data, favourites and sign-in all
        // go to this server.
        TestSupport.startServer();
    }

    // Job 1: name, cash back, shop now, unfavourite and favourite.
    @Test
    public void merchantScreenShopsAndTogglesFavourite() {
        RBPApplication app = loggedIn();
        // Merchant 2 is read from the database manager before the screen is built from it.
        RBSMerchant m = get(l -> app.getDatabaseManager().merchant("2", l));
        RBPMerchantActivity a = start(RBPMerchantActivity.class, RBPMerchantActivity.createStartActivityIntent(app, m));
        assertEquals("Gadget Corner", text(a, R.id.nameText));
        assertEquals(RBPTextUtil.cashbackMessage(a, m).toString(), text(a, R.id.percentCashbackText));
        a.findViewById(R.id.shopButton).performClick();
        // Shop now starts the browser with the same merchant in its "merchant" extra.
        assertEquals("2", ((RBSMerchant) web(a).getSerializableExtra("merchant")).getId());

        View fav = a.findViewById(R.id.favoriteButton);
        String remove = a.getString(R.string.merchant_removeFavorite);
        // The label settles on "remove", so the signed-in user starts with this store as a
        // favourite; each click flips the label, and the flip is awaited because it does not
        // happen at once.
        TestSupport.await(() -> text(a, R.id.favoriteButton).equals(remove));
        fav.performClick();
        TestSupport.await(() -> text(a, R.id.favoriteButton).equals(a.getString(R.string.merchant_addFavorite)));
        fav.performClick();
        TestSupport.await(() -> text(a, R.id.favoriteButton).equals(remove));
    }

    // Job 2: link, 3 s interstitial, deal count, a chosen deal reloads, navigation, close asks.
    @Test
    public void browserLoadsLinkShowsDealsAndNavigates() {
        RBPApplication app = loggedIn();
        RBSMerchant m = get(l -> app.getDatabaseManager().merchant("1", l));
        // Recreated at once, as after a rotation; the new screen runs its own interstitial timer.
        RBPMerchantWebActivity a = Robolectric.buildActivity(RBPMerchantWebActivity.class,
                RBPMerchantWebActivity.createStartActivityIntent(app, m, new HashMap<String, String>())).setup().recreate().get();
        // The link loads asynchronously, so the test waits for the WebView to record a URL.
        TestSupport.await(() -> url(a) != null);
        assertTrue(url(a).contains("linkable_type=Merchant") && url(a).contains("linkable_id=1"));
        View box = a.findViewById(R.id.interstitialContainer);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dealsText).getVisibility());
        // With the looper advanced 2900 ms the interstitial still shows; 100 ms more makes 3000
        // ms, the 3 s delay, and it hides and the deal count appears.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, box.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("2 " + a.getString(R.string.deals), text(a, R.id.dealsText));

        // The deals screen is started for a result; tapping position 1 picks the second offer and
        // finishes that screen.
        a.dealsClicked(null);
        ShadowActivity.IntentForResult deals = shadowOf(a).getNextStartedActivityForResult();
        RBPMerchantDealsActivity d = start(RBPMerchantDealsActivity.class, deals.intent);
        ListView list = d.findViewById(R.id.offersList);
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        assertTrue(d.isFinishing());
        // Results do not travel between Robolectric activities by themselves, so the deals result
        // is handed to the browser by hand, and the browser reloads with the chosen offer 102.
        shadowOf(a).receiveResult(deals.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        TestSupport.await(() -> url(a).contains("linkable_type=Offer"));
        assertTrue(url(a).contains("linkable_id=102"));

        WebView w = a.findViewById(R.id.webView);
        // Two history entries give back and forward somewhere to go; the test checks only that
        // each toolbar button calls the WebView once.
        shadowOf(w).pushEntryToHistory("http://localhost:8089/one");
        shadowOf(w).pushEntryToHistory("http://localhost:8089/two");
        a.backClicked(null);
        a.forwardClicked(null);
        a.refreshClicked(null);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertEquals(1, shadowOf(w).getGoForwardInvocations());
        assertEquals(1, shadowOf(w).getReloadInvocations());
        // Back does not close the browser at once; it raises a dialog, and the page finishes only
        // after confirm clicks its positive button.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        confirm();
        assertTrue(a.isFinishing());
    }

    // A store without cash back opens its own page under the grey no-cash-back header.
    @Test
    public void browserOpensStoreWithoutCashback() {
        RBPApplication app = loggedIn();
        RBSMerchant m = get(l -> app.getDatabaseManager().merchant("6", l));
        RBPMerchantWebActivity a = start(RBPMerchantWebActivity.class,
                RBPMerchantWebActivity.createStartActivityIntent(app, m, new HashMap<String, String>()));
        TestSupport.await(() -> url(a) != null);
        // The link is the store's own page on the test server with query parameters, and the
        // header shows the noCashBack string instead of a percentage.
        assertTrue(url(a).startsWith("http://localhost:8089/pages/merchants/6?") && url(a).contains("linkable_id=6"));
        assertEquals(a.getString(R.string.noCashBack), text(a, R.id.percentCashbackText));
    }

    // Job 3: offers open the browser; products open the comparison, which opens the browser.
    @Test
    public void offerAndProductListsOpenTheBrowser() {
        RBPApplication app = loggedIn();
        // The offers are listed in the order of the ids given, so position 1 is offer 103.
        RBPOfferListActivity o = start(RBPOfferListActivity.class, RBPOfferListActivity.createStartActivityIntent(app, ids("101", "103")));
        ListView offers = o.findViewById(R.id.offersList);
        TestSupport.await(() -> offers.getAdapter().getCount() == 2);
        offers.performItemClick(null, 1, 1);
        assertEquals("103", ((RBSOffer) web(o).getSerializableExtra("offer")).getId());

        RBPProductListActivity p = start(RBPProductListActivity.class, RBPProductListActivity.createStartActivityIntent(app, ids("201")));
        ListView products = p.findViewById(R.id.productsList);
        // Product 201 leads to the comparison screen, whose two comparisons are there as soon as
        // setup returns, so no wait is needed.
        TestSupport.await(() -> products.getAdapter().getCount() == 1);
        products.performItemClick(null, 0, 0);
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(RBPProductComparisonActivity.class.getName(), next.getComponent().getClassName());
        RBPProductComparisonActivity c = start(RBPProductComparisonActivity.class, next);
        ListView where = c.findViewById(R.id.comparisonsList);
        assertEquals(2, where.getAdapter().getCount());
        where.performItemClick(null, 1, 1);
        // Position 1 is comparison 302, sold by merchant 5; both travel to the browser in the
        // intent.
        Intent shop = web(c);
        assertEquals("302", ((RBSProductComparison) shop.getSerializableExtra("product")).getId());
        assertEquals("5", ((RBSMerchant) shop.getSerializableExtra("merchant")).getId());
    }

    // Job 4: merchants from the database, nearby title, a merchant opens with the params.
    @Test
    public void merchantListShowsStoresAndOpensOne() {
        // No sign-in is needed to list stores.
        RBPApplication app = TestSupport.app();
        HashMap<String, String> params = new HashMap<>();
        params.put("campaign", "geo");
        // The true flag selects the nearby-stores title; the params extra is passed on to the
        // merchant screen, and false below gives the plain stores title.
        Intent i = RBPMerchantListActivity.createStartActivityIntent(app, ids("1", "4"), true);
        i.putExtra("params", params);
        RBPMerchantListActivity a = start(RBPMerchantListActivity.class, i);
        assertEquals(a.getString(R.string.nearbyStores), text(a, R.id.titleText));
        ListView list = a.findViewById(R.id.storesList);
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RBPMerchantActivity.class.getName(), next.getComponent().getClassName());
        // The id is compared with the item at position 1 instead of a fixed id, so this check does
        // not depend on the list order.
        assertEquals(((RBSMerchant) list.getItemAtPosition(1)).getId(), ((RBSMerchant) next.getSerializableExtra("merchant")).getId());
        assertEquals(params, next.getSerializableExtra("params"));
        RBPMerchantListActivity plain = start(RBPMerchantListActivity.class,
                RBPMerchantListActivity.createStartActivityIntent(app, ids("1"), false));
        assertEquals(a.getString(R.string.stores), text(plain, R.id.titleText));
    }

    // Offer before product before merchant; params reach the link; shop now hides the interstitial.
    @Test
    public void linkPrecedenceIsOfferProductMerchant() {
        RBPApplication app = loggedIn();
        RBSMerchant m = get(l -> app.getDatabaseManager().merchant("2", l));
        // The explicit type argument fixes T for get, so the result is read as a list of offers.
        RBSOffer offer = this.<List<RBSOffer>>get(l -> app.getMerchantManager().offers(ids("103"), l)).get(0);
        RBSProductComparison cmp = product(app, "201").getComparisons().get(0);
        HashMap<String, String> params = new HashMap<>();
        params.put("campaign", "spring");

        // With merchant, offer, product and params all present, the link uses the offer (103) and
        // carries the campaign parameter.
        Intent all = RBPMerchantWebActivity.createStartActivityIntent(app, m, offer, params);
        all.putExtra("product", cmp);
        RBPMerchantWebActivity a = start(RBPMerchantWebActivity.class, all);
        TestSupport.await(() -> url(a) != null);
        assertTrue(url(a).contains("linkable_type=Offer") && url(a).contains("linkable_id=103") && url(a).contains("campaign=spring"));

        // With merchant and comparison only, the link uses the product, and comparison 301 is the
        // first one for product 201.
        RBPMerchantWebActivity b = start(RBPMerchantWebActivity.class, RBPMerchantWebActivity.createStartActivityIntent(app, m, cmp, params));
        TestSupport.await(() -> url(b) != null);
        assertTrue(url(b).contains("linkable_type=Product") && url(b).contains("linkable_id=301"));

        View box = b.findViewById(R.id.interstitialContainer);
        ArrayList<View> shop = new ArrayList<>();
        // Shop now inside the interstitial is found by its text; clicking it hides the
        // interstitial at once, without waiting for the timer.
        box.findViewsWithText(shop, b.getString(R.string.merchant_shopNow), View.FIND_VIEWS_WITH_TEXT);
        shop.get(0).performClick();
        assertEquals(View.GONE, box.getVisibility());
    }

    // A guest confirms and logs in; shop, favourite, offer and comparison carry on.
    @Test
    public void guestLogsInAndTheActionCarriesOn() {
        // This app is not signed in, so each action below first raises a login prompt.
        RBPApplication app = TestSupport.app();
        RBSMerchant m = get(l -> app.getDatabaseManager().merchant("3", l));
        RBPMerchantActivity a = start(RBPMerchantActivity.class, RBPMerchantActivity.createStartActivityIntent(app, m));
        a.findViewById(R.id.shopButton).performClick();
        // As a guest, Shop now starts nothing until the prompt is confirmed and sign-in completes;
        // then the browser opens for merchant 3.
        assertNull(shadowOf(a).getNextStartedActivity());
        logInThrough(a);
        assertEquals("3", ((RBSMerchant) web(a).getSerializableExtra("merchant")).getId());

        // Logging out before each action makes every one of them start as a guest again.
        app.getSessionManager().logout();
        a.findViewById(R.id.favoriteButton).performClick();
        logInThrough(a);
        TestSupport.await(() -> text(a, R.id.favoriteButton).equals(a.getString(R.string.merchant_removeFavorite)));

        app.getSessionManager().logout();
        RBPOfferListActivity o = start(RBPOfferListActivity.class, RBPOfferListActivity.createStartActivityIntent(app, ids("105")));
        ListView offers = o.findViewById(R.id.offersList);
        TestSupport.await(() -> offers.getAdapter().getCount() == 1);
        offers.performItemClick(null, 0, 0);
        logInThrough(o);
        assertEquals("105", ((RBSOffer) web(o).getSerializableExtra("offer")).getId());

        app.getSessionManager().logout();
        // Product 203's first comparison is 306, which reaches the browser once sign-in completes.
        RBPProductComparisonActivity c = start(RBPProductComparisonActivity.class,
                RBPProductComparisonActivity.createStartActivityIntent(app, product(app, "203")));
        ((ListView) c.findViewById(R.id.comparisonsList)).performItemClick(null, 0, 0);
        logInThrough(c);
        assertEquals("306", ((RBSProductComparison) web(c).getSerializableExtra("product")).getId());
    }

    private static void logInThrough(Activity a) {
        // The prompt is confirmed, the login page is opened from the intent the screen started for
        // a result, and after sign-in that result is handed back so the screen carries on with the
        // action.
        confirm();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        RBPOnboardingActivity o = start(RBPOnboardingActivity.class, login.intent);
        ((EditText) o.findViewById(R.id.usernameText)).setText("user@example.com");
        ((EditText) o.findViewById(R.id.passwordText)).setText("password1");
        o.findViewById(R.id.signInButton).performClick();
        TestSupport.await(o::isFinishing);
        shadowOf(a).receiveResult(login.intent, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
    }

    private static void confirm() {
        // Clicks the positive button of the newest dialog, then runs the main looper so the work
        // that click posted happens before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static RBPApplication loggedIn() {
        RBPApplication app = TestSupport.app();
        TestSupport.login(app);
        return app;
    }

    private RBSProduct product(RBPApplication app, String id) {
        return this.<List<RBSProduct>>get(l -> app.getMerchantManager().products(ids(id), l)).get(0);
    }

    private static ArrayList<String> ids(String... ids) {
        // Copied into an ArrayList because the intent builders take that type.
        return new ArrayList<>(Arrays.asList(ids));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Unlike the login test's helper this does not idle afterwards; callers wait for the state
        // they need instead.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent web(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RBPMerchantWebActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T> T get(Consumer<RBSBaseManager.Listener<T>> call) {
        // out[0] holds the result or the exception, and the wait ends on either; a success with a
        // null result leaves it null, so the wait does not end on that.
        final Object[] out = new Object[1];
        call.accept(new RBSBaseManager.Listener<T>() {
            @Override
            public void onSuccess(T result) {
                out[0] = result;
            }

            @Override
            public void onFailure(RennozoException e) {
                out[0] = e;
            }
        });
        TestSupport.await(() -> out[0] != null);
        return (T) out[0];
    }
}
