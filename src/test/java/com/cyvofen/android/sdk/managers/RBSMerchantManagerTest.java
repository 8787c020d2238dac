/*
 * Drives the merchant manager against the stub server on port 8089 and checks listings, paging,
 * favourites, tracked links, places, regions and error codes. Got records one listener outcome and
 * the thread it arrived on. got runs a call and returns at once, while ok and err also wait and
 * require the callback to arrive on the main looper thread. ids reduces a list or paged response
 * to its ids, and lastLink reads the query the stub last saw for a link. RBSUserManagerTest
 * imports these helpers statically.
 */
package com.cyvofen.android.sdk.managers;

import static org.junit.Assert.*;

import android.os.Looper;

import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.merchant.*;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager.LinkPurpose;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.rennozo.android.error.RennozoException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.function.Consumer;

import stubserver.StubServer;

@SuppressWarnings({"rawtypes", "unchecked"})
@RunWith(RobolectricTestRunner.class)
public class RBSMerchantManagerTest {
    // These are the codes the manager reports when the user token is missing or rejected, and when
    // the server fails a request.
    static final int AUTH = RBSErrorType.NotAuthorized.getCode(), SERVER = RBSErrorType.Server.getCode();
    static StubServer stub;

    @BeforeClass
    public static void server() { stub = TestSupport.startServer(); }

    /** One listener outcome and the thread it came on; got() returns at once, ok()/err() wait for it. */
    static class Got<T> implements RBSBaseManager.Listener<T> {
        T result;
        RennozoException error;
        /**
         * Set last, in either callback, so a non-null thread marks a finished outcome.
         */
        Thread thread;

        public void onSuccess(T r) { result = r; thread = Thread.currentThread(); }

        public void onFailure(RennozoException e) { error = e; thread = Thread.currentThread(); }

        Got<T> await() {
            TestSupport.await(() -> thread != null);
            // Callbacks must be delivered on the main thread, not on the thread that ran the
            // request.
            assertSame(Looper.getMainLooper().getThread(), thread);
            return this;
        }
    }

    static Got got(Consumer<Got> call) {
        Got g = new Got();
        call.accept(g);
        return g;
    }

    static <T> T ok(Consumer<Got> call) {
        Got g = got(call).await();
        // A failure is rethrown so the test shows the RennozoException itself instead of failing
        // later on a null result.
        if (g.error != null) throw new AssertionError(g.error);
        return (T) g.result;
    }

    static RennozoException err(Consumer<Got> call) { return got(call).await().error; }

    static String ids(Object r) throws Exception {
        List<String> out = new ArrayList<>();
        // Accepts a paged response, whose result list is used, or a plain list. Each element needs
        // a public getId returning String, or the reflective call throws.
        for (Object o : (List<?>) (r instanceof RBSPagedResponse ? ((RBSPagedResponse) r).getResult() : r)) {
            out.add((String) o.getClass().getMethod("getId").invoke(o));
        }
        return out.toString();
    }

    static String lastLink() {
        Map<String, String> q = stub.lastLinkRequest();
        // Joined in a fixed order, e.g. "purchase Merchant 2 s"; a parameter that is absent shows
        // as null.
        return q.get("link_type") + " " + q.get("linkable_type") + " " + q.get("linkable_id") + " " + q.get("source");
    }

    static RBSMerchantManager login() {
        RBPApplication app = TestSupport.app();
        // The application start must be finished before login, so app() is awaited before the
        // seeded user logs in.
        TestSupport.login(app);
        return app.getMerchantManager();
    }

    @Test
    public void pagedListsAndItemsById() throws Exception {
        RBSMerchantManager m = TestSupport.app().getMerchantManager();
        RBSPagedResponse<List<RBSOffer>> offers = ok(l -> m.offers(0, 25, false, false, "1", null, l));
        assertEquals("[101, 102]", ids(offers));
        assertEquals("Urban Threads", offers.getResult().get(0).getMerchant().getName());
        assertEquals("[2]", ids(ok(l -> m.merchants(0, 25, true, false, false, "gadget", null, l))));
        assertEquals("[202]", ids(ok(l -> m.products(0, 25, false, false, null, "5012345678900", null, l))));
        assertEquals("[201]", ids(ok(l -> m.products(0, 25, false, false, "camera", null, null, l))));
        // Lookups by id keep the requested order, not id order: asking for 105 then 101 yields
        // [105, 101].
        assertEquals("[105, 101]", ids(ok(l -> m.offers(Arrays.asList("105", "101"), l))));
        assertEquals("[203, 201]", ids(ok(l -> m.products(Arrays.asList("203", "201"), l))));
        assertEquals(25.0, ((RBSMerchant) ok(l -> m.merchant("3", l))).getCashbackHigh(), 0);
        RBSProduct product = ok(l -> m.product("202", l));
        assertEquals(79.9, product.getComparisons().get(0).getPrice(), 0);
        assertEquals("Gadget Corner", product.getComparisons().get(0).getMerchant().getName());
    }

    @Test
    public void favouritesAreKeptPerUser() throws Exception {
        RBSMerchantManager m = login();
        ok(l -> m.favoriteMerchant("3", true, l));
        ok(l -> m.favoriteOffer("105", true, l));
        ok(l -> m.favoriteProduct("203", true, l));
        // The seeded user already has merchant 2 as a favourite, so favouriting 3 lists [2, 3].
        assertEquals("[2, 3]", ids(ok(l -> m.merchants(0, 25, false, true, false, null, null, l))));
        assertEquals("[105]", ids(ok(l -> m.offers(0, 25, false, true, null, null, l))));
        assertEquals("[203]", ids(ok(l -> m.products(0, 25, false, true, null, null, null, l))));
        ok(l -> m.favoriteMerchant("3", false, l));
        assertEquals("[3]", ids(ok(l -> m.merchants(0, 25, false, false, true, null, null, l))));
        ok(l -> m.favoriteOffer("105", false, l));
        ok(l -> m.favoriteProduct("203", false, l));
        assertEquals("[2]", ids(ok(l -> m.merchants(0, 25, false, true, true, null, null, l))));
        assertEquals("[]", ids(ok(l -> m.products(0, 25, false, true, null, null, null, l))));
        // After logging in as the second seeded user, no favourite merchants are listed, so
        // favourites belong to the user token in use.
        ok(l -> TestSupport.app().getSessionManager().login("friend@example.com", "password2", l));
        assertEquals("[]", ids(ok(l -> m.merchants(0, 25, false, true, false, null, null, l))));
    }

    @Test
    public void linksDeliverTheFirstUrlAndExtraKeysOverride() {
        RBSMerchantManager m = login();
        RBSProduct p = ok(l -> m.product("201", l));
        RBSMerchant merchant = p.getComparisons().get(0).getMerchant();
        RBSOffer offer = new RBSOffer();
        offer.setId("104");
        // The offer is built locally with only its id set, and that id is what its link request
        // carries.
        List<Consumer<Got>> calls = Arrays.asList(l -> m.linkForMerchant(merchant, LinkPurpose.Purchase, "s", l),
            l -> m.linkForProduct(p, LinkPurpose.Share, "s", l), l -> m.linkForProduct(p.getComparisons().get(1), LinkPurpose.Share, "s", l),
            l -> m.linkForProductId("202", LinkPurpose.Share, "s", null, l), l -> m.linkForOffer(offer, LinkPurpose.Share, "s", l));
        // Expected stub query per call. The second comparison of product 201 is sent as Product
        // 302, not as 201.
        String[] sent = {"purchase Merchant 2 s", "share Product 201 s", "share Product 302 s", "share Product 202 s", "share Offer 104 s"};
        for (int i = 0; i < 5; i++) {
            String url = ok(calls.get(i));
            assertTrue(url, url.startsWith("http://localhost:8089/r/"));
            assertEquals(sent[i], lastLink());
        }
        HashMap<String, String> extra = new HashMap<>();
        extra.put("link_type", "purchase");
        extra.put("linkable_id", "5");
        extra.put("source", "x");
        // Extra keys win over the defaults, so the map turns share, 104 and s into purchase, 5 and
        // x.
        ok(l -> m.linkForOffer(offer, LinkPurpose.Share, "s", extra, l));
        assertEquals("purchase Offer 5 x", lastLink());
    }

    @Test
    public void placesAndRegionsWithinMiles() throws Exception {
        RBSMerchantManager m = TestSupport.app().getMerchantManager();
        List<RBSPlace> places = ok(l -> m.localMerchants(52.52, 13.405, 1.0, l));
        // Within one mile of this point, places for merchants 1, 2, 4 and 5 come back in that
        // order.
        assertEquals("[1, 2, 4, 5]", places.stream().map(RBSPlace::getMerchantId).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("2", places.get(1).getMerchantId());
        List<RBSRegion> regions = ok(l -> m.regions(52.52, 13.405, 1.0, l));
        assertEquals(2, regions.size());
        assertEquals(2000, regions.get(0).getRadius(), 0);
        assertEquals(52.54, regions.get(1).getCenter().getLatitude(), 0);
    }

    @Test
    public void pageNumbersAreOneBasedAndTheNextUrlReplacesTheQuery() throws Exception {
        RBSMerchantManager m = TestSupport.app().getMerchantManager();
        // Page index 1 with page size 2 is the second page: merchants 3 and 4 of 6 records. The
        // next URL therefore names page=3.
        RBSPagedResponse<?> second = ok(l -> m.merchants(1, 2, false, false, false, null, null, l));
        assertEquals("[3, 4]", ids(second));
        assertEquals(6, second.getRecords());
        String next = second.getNextPageURL();
        assertTrue(next, next.startsWith("http://localhost:8089/api/merchants?") && next.contains("page=3"));
        // With a next URL given, the other arguments ("zzz", the flags, 0, 25) are ignored and the
        // URL's query is used. This yields the last page, 5 and 6, with no further page.
        RBSPagedResponse<?> third = ok(l -> m.merchants(0, 25, true, false, false, "zzz", next, l));
        assertEquals("[5, 6]", ids(third));
        assertNull(third.getNextPageURL());
        // Page index 2 of size 2 gives the third pair of offers, 105 and 106.
        assertEquals("[105, 106]", ids(ok(l -> m.offers(2, 2, false, false, null, null, l))));
        assertEquals("[203]", ids(ok(l -> m.products(1, 2, false, false, null, null, null, l))));
    }

    @Test
    public void withoutUserTokenFavouritesAndLinksFailAtOnceAndSendNothing() throws Exception {
        RBSMerchantManager m = TestSupport.app().getMerchantManager();
        Map<String, String> lastLink = stub.lastLinkRequest();
        RBSMerchant merchant = ok(l -> m.merchant("1", l));
        // Favourite toggles, favourite-filtered lists and links need a user token. Without one,
        // each fails with AUTH before got returns, so no await is needed.
        for (Consumer<Got> c : Arrays.<Consumer<Got>>asList(l -> m.favoriteMerchant("1", true, l), l -> m.favoriteOffer("101", false, l),
                l -> m.favoriteProduct("201", true, l), l -> m.offers(0, 25, false, true, null, null, l),
                l -> m.merchants(0, 25, false, false, true, null, null, l), l -> m.products(0, 25, false, true, null, null, null, l),
                l -> m.linkForMerchant(merchant, LinkPurpose.Purchase, "s", l), l -> m.linkForProductId("201", LinkPurpose.Purchase, "s", null, l))) {
            assertEquals(AUTH, got(c).error.getCode());
        }
        TestSupport.idle();
        // The same map instance as before the calls, so no link request reached the stub, even
        // after idling.
        assertSame(lastLink, stub.lastLinkRequest());
        // A list without the user-only flags still works without a user token.
        assertEquals("[101, 103, 105]", ids(ok(l -> m.offers(0, 25, true, false, null, null, l))));
    }

    @Test
    public void emptyListsAndErrorsReachTheListener() {
        RBPApplication app = TestSupport.app();
        RBSMerchantManager m = app.getMerchantManager();
        // An empty or null id list yields an empty result already by the time got returns, since
        // got does not wait.
        assertEquals(Arrays.asList(), got(l -> m.offers(new ArrayList<String>(), l)).result);
        assertEquals(Arrays.asList(), got(l -> m.products(null, l)).result);
        RennozoException unknown = err(l -> m.merchant("999", l));
        assertEquals(SERVER, unknown.getCode());
        // An unknown id is reported as a server error with no cause attached.
        assertNull(unknown.getCause());
        assertEquals(SERVER, err(l -> m.product("999", l)).getCode());
        // An HTTP manager aimed at localhost port 1 gets no answer, and the merchant manager built
        // over it reports that failure as Generic.
        RBSHttpManager closed = new RBSHttpManager(app, "http://localhost:1/", "http://localhost:1/", app.getErrorManager(), app.getStoreManager());
        RBSMerchantManager noAnswer = new RBSMerchantManager(app, closed, app.getStoreManager(), app.getErrorManager());
        assertEquals(RBSErrorType.Generic.getCode(), err(l -> noAnswer.merchant("1", l)).getCode());
    }
}
