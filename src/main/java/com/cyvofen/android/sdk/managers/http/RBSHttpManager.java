/*
 * Runs each REST call on this instance's own cached thread pool. It builds the address from the
 * API or db URL, attaches a bearer token from RBSStoreManager and sends the form-encoded
 * parameters. It then either maps the status to a RennozoException or parses the JSON body with
 * Jackson. On success it also reads X-Total-Count as the record count and the Link header into a
 * rel-to-URL map. The listener receives these on the worker thread, so callers must switch threads
 * themselves before touching the UI.
 */
package com.cyvofen.android.sdk.managers.http;

import android.content.Context;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSVoidResponse;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.login.RBSToken;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Sends REST requests on a background thread and parses the JSON answer. The listener is called
 * on that background thread.
 */
public class RBSHttpManager {

    public interface Listener<T> {
        void onSuccess(T result, int records, Map<String, String> links);

        void onFailure(RennozoException e);
    }

    /**
     * Indexed by the method argument; a value outside 0 to 2 throws inside perform and is reported
     * as a Generic failure.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT"};
    // One entry of a Link header: <url>; rel="next"
    private static final Pattern LINK = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"?([^\";,]+)\"?");

    /**
     * Per instance, apart from the base managers' shared pool; each request takes a new or idle
     * thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Unknown JSON fields are skipped instead of failing the parse.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String baseUrl;
    private String baseDbUrl;
    private RennozoErrorManager errorManager;
    private RBSStoreManager storeManager;

    public RBSHttpManager(Context context, String baseUrl, String baseDbUrl, RennozoErrorManager errorManager, RBSStoreManager storeManager) {
        this.baseUrl = baseUrl;
        this.baseDbUrl = baseDbUrl;
        this.errorManager = errorManager;
        this.storeManager = storeManager;
    }

    /**
     * Shorthand that joins relative urls to the API URL.
     */
    public <T> void executeRequest(String url, int method, Map<String, String> params, Listener<T> listener, TypeReference<T> type, boolean userToken) {
        executeRequest(url, method, params, listener, type, userToken, false);
    }

    /**
     * @param method 0 GET (params in the query), 1 POST, 2 PUT (params as a form body)
     * @param userToken send the user's token when one is stored, else the application token
     * @param dbUrl join a relative url to the db URL instead of the API URL
     */
    public <T> void executeRequest(final String url, final int method, final Map<String, String> params, final Listener<T> listener,
                                   final TypeReference<T> type, final boolean userToken, final boolean dbUrl) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(url, method, params, listener, type, userToken, dbUrl);
            }
        });
    }

    private <T> void perform(String url, int method, Map<String, String> params, Listener<T> listener,
                             TypeReference<T> type, boolean userToken, boolean dbUrl) {
        // Defaults reported on success when the body is empty or the headers are absent: a null
        // result, 0 records and an empty links map.
        T result = null;
        int records = 0;
        Map<String, String> links = new HashMap<String, String>();
        RennozoException error = null;
        try {
            String form = encode(params);
            // Absolute urls are used as given; others are concatenated to the base with no
            // separator added.
            String address = url.startsWith("http") ? url : (dbUrl ? baseDbUrl : baseUrl) + url;
            // Query form only for GET: "merchants?a=1" with {b: 2} becomes "merchants?a=1&b=2";
            // without an existing "?" one is added first.
            if (method == 0 && form.length() > 0) {
                address += (address.contains("?") ? "&" : "?") + form;
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(METHODS[method]);
            // The user token is tried only when asked for. When it is absent or not asked for, the
            // application token is used, and with neither stored no Authorization header is sent.
            RBSToken token = userToken ? storeManager.getUserToken() : null;
            if (token == null) {
                token = storeManager.getApplicationToken();
            }
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token.getAccessToken());
            }
            // POST and PUT always write a body, an empty one when params is null.
            if (method != 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            // Error statuses give their body only through the error stream, which can be null;
            // read turns that into an empty string.
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // 401 keeps its own code so callers such as userLogin can tell it apart; other
            // statuses from 400 up become Server errors with status and body as the cause.
            if (status == 401) {
                error = errorManager.createException(RBSErrorType.NotAuthorized.getCode());
            } else if (status >= 400) {
                error = errorManager.createException(RBSErrorType.Server.getCode());
                error.initCause(new RBSHttpException(status, body));
            } else {
                // A blank body or an RBSVoidResponse type leaves result null instead of parsing.
                if (body.trim().length() > 0 && type.getType() != RBSVoidResponse.class) {
                    result = mapper.readValue(body, type);
                }
                String total = connection.getHeaderField("X-Total-Count");
                if (total != null) {
                    // A non-numeric header throws and turns the whole call into a Generic failure.
                    records = Integer.parseInt(total.trim());
                }
                String link = connection.getHeaderField("Link");
                if (link != null) {
                    Matcher matcher = LINK.matcher(link);
                    // Each rel becomes a key: <p2>; rel="next", <p9>; rel="last" gives next to p2
                    // and last to p9; a repeated rel keeps the last URL.
                    while (matcher.find()) {
                        links.put(matcher.group(2), matcher.group(1));
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            error = errorManager.createException(RBSErrorType.Generic.getCode());
            error.initCause(e);
        }

        // Exactly one callback runs per request, outside the try, so an exception thrown by the
        // listener is not reported back to it as a request failure.
        if (error != null) {
            listener.onFailure(error);
        } else {
            listener.onSuccess(result, records, links);
        }
    }

    /**
     * Joins URL-encoded key=value pairs with '&' in the map's iteration order; a null value gives
     * "key=", and null or empty params give "".
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                if (entry.getValue() != null) {
                    builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Reads the whole stream into memory, decodes it as UTF-8 and closes it; null yields "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
