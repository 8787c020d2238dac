/*
 * Wraps the backend's merchant, offer, product, place, region and link endpoints as asynchronous
 * calls that report to a caller-supplied Listener. Each public method builds a relative path, or
 * takes a server-supplied next-page URL, plus a string parameter map. It passes these to
 * RBSHttpManager.executeRequest along with a Jackson TypeReference naming the list type to parse.
 * An anonymous listener then reshapes the parsed result: it wraps it in a paged response, takes
 * the first element, or pulls out a link URL. It hands success to the inherited executeOnMain and
 * errors to failOnMain. Calls that need a signed-in user check storeManager's user token first and
 * fail at once, without any request, when it is null.
 */
package com.cyvofen.android.sdk.managers.merchant;

import android.content.Context;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSLink;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.RBSVoidResponse;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Holds no per-request state: every call builds its own URL, parameter map and listener, so
 * nothing carries over from one call to the next apart from the managers injected in the
 * constructor.
 */
public class RBSMerchantManager extends RBSBaseManager {

    /**
     * Relative endpoint paths. Entries containing %s are String.format templates filled with a
     * single id, e.g. MERCHANT_URI with "42" gives "merchants/42".
     */
    private static String MERCHANTS_URI = "merchants";
    private static String MERCHANT_URI = "merchants/%s";
    private static String PRODUCTS_URI = "products";
    private static String PRODUCT_URI = "products/%s";
    private static String LINKS_URI = "links";
    private static String OFFERS_URI = "offers";
    /**
     * Favoriting and unfavoriting use separate paths rather than one path with a flag; the
     * favorite* methods choose one of each pair from their boolean argument.
     */
    private static String FAVORITE_MERCHANT_URI = "merchants/%s/favorite";
    private static String FAVORITE_OFFER_URI = "offers/%s/favorite";
    private static String FAVORITE_PRODUCT_URI = "products/%s/favorite";
    private static String UNFAVORITE_MERCHANT_URI = "merchants/%s/unfavorite";
    private static String UNFAVORITE_OFFER_URI = "offers/%s/unfavorite";
    private static String UNFAVORITE_PRODUCT_URI = "products/%s/unfavorite";
    /**
     * Both location endpoints take the same lat_lon and distance parameters, built the same way in
     * localMerchants and regions.
     */
    private static String PLACES_URI = "places";
    private static String REGIONS_URI = "regions";

    public static Integer MERCHANT_PAGE_SIZE = 25;

    private Context context;
    /**
     * Carries out every request; this class never touches the network itself.
     */
    private RBSHttpManager httpManager;
    /**
     * Turns RBSErrorType codes into RennozoException instances, both for the early NotAuthorized
     * checks and for empty server replies.
     */
    private RennozoErrorManager errorManager;
    /**
     * Consulted only for getUserToken; a null token is treated as "not signed in" by every method
     * that requires a user.
     */
    private RBSStoreManager storeManager;

    /**
     * Stores the collaborators as given, with no null checks, so each one must be non-null before
     * any method that uses it is called.
     */
    public RBSMerchantManager(Context context, RBSHttpManager httpManager, RBSStoreManager storeManager, RennozoErrorManager errorManager) {
        this.context = context;
        this.httpManager = httpManager;
        this.storeManager = storeManager;
        this.errorManager = errorManager;
    }

    /**
     * Only Purchase is tested for explicitly; every other value, null included, is sent as
     * link_type "share".
     */
    public enum LinkPurpose {
        Share,
        Purchase
    }

    /**
     * Lists offers one page at a time. When nextPageURL is null the page is described by the
     * index, size and filter arguments. Otherwise nextPageURL is used as-is and all of those
     * arguments are ignored, except that favorites still drives the authorization check.
     */
    public void offers(int currentPageIndex,
                       int pageSize,
                       boolean featured,
                       boolean favorites,
                       String merchantId,
                       String nextPageURL,
                       final Listener<RBSPagedResponse<List<RBSOffer>>> listener) {

        // An anonymous caller may browse offers, but asking for favorites requires a token. This
        // failure is delivered synchronously on the caller's thread, directly rather than through
        // failOnMain, and no request is made.
        if (storeManager.getUserToken() == null && favorites) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = OFFERS_URI;
        Map<String, String> queryParams = new HashMap<String, String>();
        // Callers count pages from zero while the server's "page" parameter counts from one: index
        // 0 sends page=1, index 4 sends page=5.
        Integer requestedPageNumber = currentPageIndex + 1;

        if (nextPageURL == null) {
            queryParams.put("page", requestedPageNumber.toString());
            queryParams.put("per_page", Integer.toString(pageSize));

            // Flags are only added when true; a false flag is left out of the request, never sent
            // as "false".
            if (featured) {
                queryParams.put("featured", "true");
            }

            if (favorites) {
                queryParams.put("favorite", "true");
            }

            if (merchantId != null) {
                queryParams.put("merchant_id", merchantId);
            }
        } else {
            // The query map stays empty in this branch, so the next-page URL must already carry
            // every parameter the server needs.
            url = nextPageURL;
        }

        // The query map is passed even when empty (never null), unlike the lookup-by-id calls
        // below, which pass null.
        httpManager.executeRequest(url, 0, queryParams, new RBSHttpManager.Listener<List<RBSOffer>>() {

            private void onRequestSucceeded(final RBSPagedResponse<List<RBSOffer>> results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            // In this paged variant the listener's second and third arguments are treated as a
            // record count and a map of page links, and both go into RBSPagedResponse with the
            // parsed list, letting callers fetch the next page via nextPageURL.
            @Override
            public void onSuccess(List<RBSOffer> result, int records, Map<String, String> links) {
                RBSPagedResponse<List<RBSOffer>> response = new RBSPagedResponse<List<RBSOffer>>(result, records, links);
                onRequestSucceeded(response);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

        }, new TypeReference<List<RBSOffer>>() {
        }, true);
    }

    /**
     * Joins items with the separator between them and not after the last, e.g. ["7","9","12"] with
     * "," gives "7,9,12"; an empty list gives "", and a null item is appended as the text "null"
     * by StringBuilder.
     */
    private static String join(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (first) {
                first = false;
            } else {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Fetches specific offers by id in one request instead of one call per id.
     */
    public void offers(final List<String> offerIds, final Listener<List<RBSOffer>> listener) {
        // A null or empty id list short-circuits with an empty result delivered synchronously and
        // directly to the listener, with no request and no executeOnMain hop.
        if (offerIds == null || offerIds.size() == 0) {
            listener.onSuccess(new ArrayList<RBSOffer>());
            return;
        }

        // Ids go into the path unencoded, comma-separated, e.g. ["a","b"] gives "offers/a,b".
        String url = OFFERS_URI + "/" + RBSMerchantManager.join(offerIds, ",");
        httpManager.executeRequest(
            url,
            0, null,
            new RBSHttpManager.Listener<List<RBSOffer>>() {

                private void onRequestSucceeded(final List<RBSOffer> results) {
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(results);
                        }
                    });
                }

                private void onException(RennozoException ex) {
                    failOnMain(listener, ex);
                }

                @Override
                public void onSuccess(List<RBSOffer> result, int code, Map<String, String> headers) {
                    onRequestSucceeded(result);
                }

                @Override
                public void onFailure(RennozoException ex) {
                    onException(ex);
                }

            }, new TypeReference<List<RBSOffer>>() {
            }, true
        );
    }

    /**
     * Marks or unmarks a merchant as a favorite of the signed-in user; without a token it fails
     * synchronously with NotAuthorized before any request.
     */
    public void favoriteMerchant(String merchantId, boolean isFavorite, final Listener<Void> listener) {
        if (storeManager.getUserToken() == null) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = "";

        // true selects the favorite path and false the unfavorite path, e.g. merchantId "42" with
        // true gives "merchants/42/favorite".
        if (isFavorite) {
            url = String.format(FAVORITE_MERCHANT_URI, merchantId);
        } else {
            url = String.format(UNFAVORITE_MERCHANT_URI, merchantId);
        }

        httpManager.executeRequest(url, 0, null, new RBSHttpManager.Listener<RBSVoidResponse>() {
            @Override
            public void onSuccess(RBSVoidResponse result, int code, Map<String, String> headers) {
                // The parsed RBSVoidResponse is discarded; success is reported to the listener as
                // a null Void.
                onRequestSucceeded(null);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

            private void onRequestSucceeded(final Void results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

        }, new TypeReference<RBSVoidResponse>() {
        }, true);
    }

    /**
     * Same flow as favoriteMerchant, on the offers favorite/unfavorite paths.
     */
    public void favoriteOffer(String offerId, boolean isFavorite, final Listener<Void> listener) {
        if (storeManager.getUserToken() == null) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = "";

        if (isFavorite) {
            url = String.format(FAVORITE_OFFER_URI, offerId);
        } else {
            url = String.format(UNFAVORITE_OFFER_URI, offerId);
        }

        httpManager.executeRequest(url, 0, null, new RBSHttpManager.Listener<RBSVoidResponse>() {
            @Override
            public void onSuccess(RBSVoidResponse result, int code, Map<String, String> headers) {
                onRequestSucceeded(null);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

            private void onRequestSucceeded(final Void results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

        }, new TypeReference<RBSVoidResponse>() {
        }, true);
    }

    /**
     * Same flow as favoriteMerchant, on the products favorite/unfavorite paths.
     */
    public void favoriteProduct(String productId, boolean isFavorite, final Listener<Void> listener) {
        if (storeManager.getUserToken() == null) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = "";

        if (isFavorite) {
            url = String.format(FAVORITE_PRODUCT_URI, productId);
        } else {
            url = String.format(UNFAVORITE_PRODUCT_URI, productId);
        }

        httpManager.executeRequest(url, 0, null, new RBSHttpManager.Listener<RBSVoidResponse>() {
            @Override
            public void onSuccess(RBSVoidResponse result, int code, Map<String, String> headers) {
                onRequestSucceeded(null);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

            private void onRequestSucceeded(final Void results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

        }, new TypeReference<RBSVoidResponse>() {
        }, true);
    }

    /**
     * Loads one merchant by id. The endpoint is parsed as a list, and only its first element is
     * returned to the caller.
     */
    public void merchant(String merchantId, final Listener<RBSMerchant> listener) {
        String url = String.format(MERCHANT_URI, merchantId);
        httpManager.executeRequest(url, 0, null, new RBSHttpManager.Listener<List<RBSMerchant>>() {
            @Override
            public void onSuccess(List<RBSMerchant> result, int code, Map<String, String> headers) {
                // A null or empty list counts as a server error. It is routed through this
                // listener's own onFailure, so the caller receives it through failOnMain like any
                // network failure.
                if (result == null || result.size() == 0) {
                    onFailure(errorManager.createException(RBSErrorType.Server.getCode()));
                } else {
                    onRequestSucceeded(result.get(0));
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

            private void onRequestSucceeded(final RBSMerchant results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

        }, new TypeReference<List<RBSMerchant>>() {
        }, true);
    }

    /**
     * Paged merchant listing, following the same page-index and next-page-URL rules as the paged
     * offers call, with an optional search term and two favorite-related filters.
     */
    public void merchants(int currentPageIndex,
                          int pageSize,
                          boolean featured,
                          boolean favorites,
                          boolean withFavorites,
                          String searchTerm,
                          String nextPageURL,
                          final Listener<RBSPagedResponse<List<RBSMerchant>>> listener) {

        // Either favorites or withFavorites needs a signed-in user; if only searching or featured
        // filtering is requested, no token is needed.
        if (storeManager.getUserToken() == null && (favorites || withFavorites)) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = MERCHANTS_URI;
        Map<String, String> queryParams = new HashMap<String, String>();

        if (nextPageURL == null) {
            Integer requestedPageNumber = currentPageIndex + 1;

            // An empty search string is treated like null and omitted, rather than sent as an
            // empty search.
            if (searchTerm != null && searchTerm.length() > 0) {
                queryParams.put("search", searchTerm);
            }

            queryParams.put("page", requestedPageNumber.toString());
            queryParams.put("per_page", Integer.toString(pageSize));

            if (featured) {
                queryParams.put("featured", "true");
            }

            if (favorites) {
                queryParams.put("favorite", "true");
            }

            // withFavorites is sent as with_favorite_offers, a filter separate from favorite; both
            // may be set in one request.
            if (withFavorites) {
                queryParams.put("with_favorite_offers", "true");
            }
        } else {
            // As with offers, the next-page URL replaces the whole query, so the search term and
            // filters must already be encoded in it.
            url = nextPageURL;
        }

        httpManager.executeRequest(url, 0, queryParams, new RBSHttpManager.Listener<List<RBSMerchant>>() {

            private void onRequestSucceeded(final RBSPagedResponse<List<RBSMerchant>> results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            @Override
            public void onSuccess(List<RBSMerchant> result, int records, Map<String, String> links) {
                RBSPagedResponse<List<RBSMerchant>> response = new RBSPagedResponse<List<RBSMerchant>>(result, records, links);
                onRequestSucceeded(response);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

        }, new TypeReference<List<RBSMerchant>>() {
        }, true);
    }

    /**
     * Finds places near a coordinate. No token check is made, so this works for anonymous users.
     */
    public void localMerchants(double latitude, double longitude, double maxDistanceInMiles, final Listener<List<RBSPlace>> listener) {
        String url = PLACES_URI;
        Map<String, String> queryParams = new HashMap<String, String>();

        // Coordinates are rendered with Double.toString and joined by a comma, e.g. 40.5 and
        // -73.25 give lat_lon=40.5,-73.25.
        queryParams.put("lat_lon", String.format("%s,%s", Double.toString(latitude), Double.toString(longitude)));
        // The distance is sent as the raw number passed in, with no unit conversion.
        queryParams.put("distance", Double.toString(maxDistanceInMiles));

        httpManager.executeRequest(url, 0, queryParams, new RBSHttpManager.Listener<List<RBSPlace>>() {

            private void onRequestSucceeded(final List<RBSPlace> results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            // The place list is passed on unchanged; unlike the paged calls, no RBSPagedResponse
            // is built even though the callback receives the same extra arguments.
            @Override
            public void onSuccess(List<RBSPlace> result, int code, Map<String, String> headers) {
                onRequestSucceeded(result);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

        }, new TypeReference<List<RBSPlace>>() {
        }, true, true);
    }

    /**
     * Same request shape as localMerchants against the regions endpoint; radius is sent under the
     * same "distance" key.
     */
    public void regions(double latitude, double longitude, double radius, final Listener<List<RBSRegion>> listener) {
        String url = REGIONS_URI;
        Map<String, String> queryParams = new HashMap<String, String>();

        queryParams.put("lat_lon", String.format("%s,%s", Double.toString(latitude), Double.toString(longitude)));
        queryParams.put("distance", Double.toString(radius));

        httpManager.executeRequest(url, 0, queryParams, new RBSHttpManager.Listener<List<RBSRegion>>() {

            private void onRequestSucceeded(final List<RBSRegion> results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            @Override
            public void onSuccess(List<RBSRegion> result, int code, Map<String, String> headers) {
                onRequestSucceeded(result);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

        }, new TypeReference<List<RBSRegion>>() {
        }, true, false);
    }

    /**
     * Paged product listing, following the same page-index and next-page-URL rules as the other
     * paged calls, with optional search text and EAN filters.
     */
    public void products(int currentPageIndex,
                         int pageSize,
                         boolean featured,
                         boolean favorites,
                         String searchTerm,
                         String optionalEAN,
                         String nextPageURL,
                         final Listener<RBSPagedResponse<List<RBSProduct>>> listener) {

        // Only the favorites filter needs a token; search, EAN and featured listings work
        // anonymously.
        if (storeManager.getUserToken() == null && favorites) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = PRODUCTS_URI;
        Map<String, String> queryParams = new HashMap<String, String>();

        if (nextPageURL == null) {
            Integer requestedPageNumber = currentPageIndex + 1;

            if (searchTerm != null && searchTerm.length() > 0) {
                queryParams.put("search", searchTerm);
            }

            // Search and EAN are independent; both may be sent together, and an empty EAN is
            // omitted just like an empty search term.
            if (optionalEAN != null && optionalEAN.length() > 0) {
                queryParams.put("ean", optionalEAN);
            }

            queryParams.put("page", requestedPageNumber.toString());
            queryParams.put("per_page", Integer.toString(pageSize));

            if (featured) {
                queryParams.put("featured", "true");
            }

            if (favorites) {
                queryParams.put("favorite", "true");
            }
        } else {
            url = nextPageURL;
        }

        httpManager.executeRequest(url, 0, queryParams, new RBSHttpManager.Listener<List<RBSProduct>>() {

            private void onRequestSucceeded(final RBSPagedResponse<List<RBSProduct>> results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            @Override
            public void onSuccess(List<RBSProduct> result, int records, Map<String, String> links) {
                RBSPagedResponse<List<RBSProduct>> response = new RBSPagedResponse<List<RBSProduct>>(result, records, links);
                onRequestSucceeded(response);
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

        }, new TypeReference<List<RBSProduct>>() {
        }, true);
    }

    /**
     * Batch lookup of products by id, mirroring the batch offers call: a null or empty list
     * returns an empty list synchronously, otherwise the ids are comma-joined into the path.
     */
    public void products(final List<String> ids, final Listener<List<RBSProduct>> listener) {
        if (ids == null || ids.size() == 0) {
            listener.onSuccess(new ArrayList<RBSProduct>());
            return;
        }

        String url = PRODUCTS_URI + "/" + RBSMerchantManager.join(ids, ",");
        httpManager.executeRequest(
            url,
            0, null,
            new RBSHttpManager.Listener<List<RBSProduct>>() {

                private void onRequestSucceeded(final List<RBSProduct> results) {
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(results);
                        }
                    });
                }

                private void onException(RennozoException ex) {
                    failOnMain(listener, ex);
                }

                @Override
                public void onSuccess(List<RBSProduct> result, int code, Map<String, String> headers) {
                    onRequestSucceeded(result);
                }

                @Override
                public void onFailure(RennozoException ex) {
                    onException(ex);
                }

            }, new TypeReference<List<RBSProduct>>() {
            }, true
        );
    }

    /**
     * Single-product lookup parsed as a list, mirroring merchant: the first element is returned,
     * and an empty or null list becomes a Server error.
     */
    public void product(String productId, final Listener<RBSProduct> listener) {
        String url = String.format(PRODUCT_URI, productId);
        httpManager.executeRequest(url, 0, null, new RBSHttpManager.Listener<List<RBSProduct>>() {
            @Override
            public void onSuccess(List<RBSProduct> result, int code, Map<String, String> headers) {
                if (result == null || result.size() <= 0) {
                    onFailure(errorManager.createException(RBSErrorType.Server.getCode()));
                } else {
                    onRequestSucceeded(result.get(0));
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

            private void onRequestSucceeded(final RBSProduct results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

        }, new TypeReference<List<RBSProduct>>() {
        }, true);
    }

    /**
     * Convenience overload that passes a fresh empty map, so no extra parameters are added.
     */
    public void linkForMerchant(RBSMerchant merchant, LinkPurpose linkPurpose,
                                String source, final Listener<String> listener) {
        linkForMerchant(merchant, linkPurpose, source, new HashMap<String, String>(), listener);
    }

    /**
     * Requests a share or purchase link for a merchant and reports only the URL string of the link
     * the server creates.
     */
    public void linkForMerchant(RBSMerchant merchant, LinkPurpose linkPurpose,
                                String source, HashMap<String, String> additionalQueryStringComponents, final Listener<String> listener) {

        // Every link request requires a signed-in user, whether it is for a share or a purchase
        // link.
        if (storeManager.getUserToken() == null) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = LINKS_URI;
        Map<String, String> postMap = new HashMap<String, String>();

        if (linkPurpose == LinkPurpose.Purchase) {
            postMap.put("link_type", "purchase");
        } else {
            postMap.put("link_type", "share");
        }

        // linkable_type and linkable_id tell the links endpoint which kind of object the link
        // points to; the product and offer variants differ only in these two values.
        postMap.put("linkable_type", "Merchant");
        postMap.put("source", source);
        postMap.put("linkable_id", merchant.getId());

        // Extra entries are copied after the fixed ones, so a caller key such as "source" or
        // "link_type" overwrites the value set above. Moving this loop earlier would reverse which
        // value wins.
        if (additionalQueryStringComponents != null && additionalQueryStringComponents.size() > 0) {
            for (Map.Entry<String, String> entry : additionalQueryStringComponents.entrySet()) {
                postMap.put(entry.getKey(), entry.getValue());
            }
        }

        // The link parameters go in the map with mode 1 here, where every read in this class
        // passes 0.
        httpManager.executeRequest(url, 1, postMap, new RBSHttpManager.Listener<List<RBSLink>>() {
            @Override
            public void onSuccess(List<RBSLink> result, int code, Map<String, String> headers) {
                // Only the first returned link is used; any further links in the list are ignored.
                if (result.size() > 0) {
                    RBSLink link = result.get(0);
                    onRequestSucceeded(link.getUrl());
                } else {
                    // An empty reply is turned into a Server error and sent straight to
                    // onException, skipping this listener's onFailure, though both end in
                    // failOnMain.
                    onException(errorManager.createException(RBSErrorType.Server.getCode()));
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

            private void onRequestSucceeded(final String results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

        }, new TypeReference<List<RBSLink>>() {
        }, true);
    }

    /**
     * The four linkForProduct overloads take either an RBSProductComparison or an RBSProduct, with
     * or without extra parameters. Each reduces its argument to getId() and delegates to
     * linkForProductId; the forms without extras pass an empty map.
     */
    public void linkForProduct(RBSProductComparison product, LinkPurpose linkPurpose,
                               String source, HashMap<String, String> additionalQueryStringComponents, final Listener<String> listener) {
        linkForProductId(product.getId(), linkPurpose, source, additionalQueryStringComponents, listener);
    }

    public void linkForProduct(RBSProduct product, LinkPurpose linkPurpose,
                               String source, HashMap<String, String> additionalQueryStringComponents, final Listener<String> listener) {
        linkForProductId(product.getId(), linkPurpose, source, additionalQueryStringComponents, listener);
    }

    public void linkForProduct(RBSProductComparison product, LinkPurpose linkPurpose,
                               String source, final Listener<String> listener) {
        linkForProductId(product.getId(), linkPurpose, source, new HashMap<String, String>(), listener);
    }

    public void linkForProduct(RBSProduct product, LinkPurpose linkPurpose,
                               String source, final Listener<String> listener) {
        linkForProductId(product.getId(), linkPurpose, source, new HashMap<String, String>(), listener);
    }

    /**
     * Product link request by bare id, sharing the same validation, parameter layout and
     * first-link extraction as linkForMerchant, with linkable_type "Product".
     */
    public void linkForProductId(String productId, LinkPurpose linkPurpose,
                                 String source, HashMap<String, String> additionalQueryStringComponents, final Listener<String> listener) {

        if (storeManager.getUserToken() == null) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = LINKS_URI;
        Map<String, String> postMap = new HashMap<String, String>();

        if (linkPurpose == LinkPurpose.Purchase) {
            postMap.put("link_type", "purchase");
        } else {
            postMap.put("link_type", "share");
        }

        postMap.put("linkable_type", "Product");
        postMap.put("source", source);
        postMap.put("linkable_id", productId);

        // As for merchants, caller-supplied entries are merged last and can replace the fixed
        // keys; a null map is allowed and simply adds nothing.
        if (additionalQueryStringComponents != null && additionalQueryStringComponents.size() > 0) {
            for (Map.Entry<String, String> entry : additionalQueryStringComponents.entrySet()) {
                postMap.put(entry.getKey(), entry.getValue());
            }
        }

        httpManager.executeRequest(
            url,
            1, postMap,
            new RBSHttpManager.Listener<List<RBSLink>>() {
                @Override
                public void onSuccess(List<RBSLink> result, int code, Map<String, String> headers) {
                    // The link URL is read from the first element only, and an empty list yields a
                    // Server error through onException.
                    if (result.size() > 0) {
                        RBSLink link = result.get(0);
                        onRequestSucceeded(link.getUrl());
                    } else {
                        onException(errorManager.createException(RBSErrorType.Server.getCode()));
                    }
                }

                @Override
                public void onFailure(RennozoException ex) {
                    onException(ex);
                }

                private void onRequestSucceeded(final String results) {
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(results);
                        }
                    });
                }

                private void onException(RennozoException ex) {
                    failOnMain(listener, ex);
                }

            }, new TypeReference<List<RBSLink>>() {
            }, true
        );
    }

    /**
     * Convenience overload adding no extra parameters.
     */
    public void linkForOffer(RBSOffer offer, LinkPurpose linkPurpose, String source, final Listener<String> listener) {
        linkForOffer(offer, linkPurpose, source, new HashMap<String, String>(), listener);
    }

    /**
     * Offer link request; same flow as linkForMerchant with linkable_type "Offer" and the offer's
     * id.
     */
    public void linkForOffer(RBSOffer offer, LinkPurpose linkPurpose,
                             String source, HashMap<String, String> additionalQueryStringComponents, final Listener<String> listener) {

        if (storeManager.getUserToken() == null) {
            listener.onFailure(errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
            return;
        }

        String url = LINKS_URI;
        Map<String, String> postMap = new HashMap<String, String>();

        if (linkPurpose == LinkPurpose.Purchase) {
            postMap.put("link_type", "purchase");
        } else {
            postMap.put("link_type", "share");
        }

        postMap.put("linkable_type", "Offer");
        postMap.put("source", source);
        postMap.put("linkable_id", offer.getId());

        // Extras are merged after the fixed keys here too, so they take precedence on any
        // collision.
        if (additionalQueryStringComponents != null && additionalQueryStringComponents.size() > 0) {
            for (Map.Entry<String, String> entry : additionalQueryStringComponents.entrySet()) {
                postMap.put(entry.getKey(), entry.getValue());
            }
        }

        httpManager.executeRequest(url, 1, postMap, new RBSHttpManager.Listener<List<RBSLink>>() {
            @Override
            public void onSuccess(List<RBSLink> result, int code, Map<String, String> headers) {
                // Takes the first returned link's URL, reporting a Server error when the list is
                // empty, as in the merchant and product variants.
                if (result.size() > 0) {
                    RBSLink link = result.get(0);
                    onRequestSucceeded(link.getUrl());
                } else {
                    onException(errorManager.createException(RBSErrorType.Server.getCode()));
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                onException(ex);
            }

            private void onRequestSucceeded(final String results) {
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

        }, new TypeReference<List<RBSLink>>() {
        }, true);
    }
}
