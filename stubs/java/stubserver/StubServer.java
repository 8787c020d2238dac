// Stand-in for the app's server: the REST API (/api/) and the merchant database (/db/), data in memory from seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class StubServer implements HttpHandler {

    /** An error answer: thrown anywhere below and written by handle. */
    private static class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final double METRES_PER_MILE = 1609.344;

    private final HttpServer http;
    private final String base;
    private final Random random = new Random();

    private Map<String, Object> data;
    /** access token -> user id ("" for an application token) */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    /** user id -> "merchants/1", "offers/101", "products/201" */
    private final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();
    private final List<String> seen = new ArrayList<String>();
    private final List<String> opened = new ArrayList<String>();
    private Map<String, String> lastLink;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        base = "http://localhost:" + port;
        reset();
    }

    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(8089);
        System.out.println("Server replacement listening on " + server.base);
    }

    /** Back to the seed data; forgets tokens, favorites, notifications and links. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json")) {
            data = JSON.readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        tokens.clear();
        refreshTokens.clear();
        favorites.clear();
        seen.clear();
        opened.clear();
        lastLink = null;
        for (Map<String, Object> user : list("users")) {
            favorites(user).addAll((List<String>) user.remove("favorites"));
        }
    }

    public synchronized List<String> seenNotifications() {
        return new ArrayList<String>(seen);
    }

    public synchronized List<String> openedNotifications() {
        return new ArrayList<String>(opened);
    }

    /** The parameters of the last POST links, or null. */
    public synchronized Map<String, String> lastLinkRequest() {
        return lastLink;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            synchronized (this) {
                body = route(ex);
            }
        } catch (Fail f) {
            status = f.status;
            body = f.body;
        }
        byte[] bytes;
        if (body instanceof String) {
            bytes = ((String) body).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else {
            bytes = JSON.writeValueAsBytes(body);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object route(HttpExchange ex) throws IOException {
        String full = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        if (!method.equals("GET")) {
            p.putAll(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
        }
        if (full.startsWith("/r/") || full.startsWith("/pages/")) {
            return "<html><body><h1>" + full + "</h1></body></html>";
        }
        if (full.equals("/db/merchants")) {
            return list("merchants");
        }
        if (full.equals("/db/places")) {
            return near(list("places"), p);
        }
        if (!full.startsWith("/api/")) {
            throw notFound();
        }
        String path = full.substring("/api/".length());
        String[] s = path.split("/");
        if (path.equals("oauth/token")) {
            return token(p);
        }
        if (path.equals("users") && method.equals("POST")) {
            return register(p);
        }

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String uid = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (uid == null) {
            throw new Fail(401, error("invalid_token"));
        }
        Map<String, Object> user = uid.isEmpty() ? null : find(list("users"), uid);

        switch (s[0]) {
            case "configuration":
                return Collections.singletonList(data.get("configuration"));
            case "regions":
                return near(list("regions"), p);
            case "merchants":
            case "offers":
            case "products":
                return catalog(ex, s, p, user);
            case "links":
                needUser(user);
                lastLink = p;
                // A merchant without tracking gets its own page: no cash back is tracked there.
                boolean untracked = "Merchant".equals(p.get("linkable_type")) && Boolean.FALSE.equals(find(list("merchants"), p.get("linkable_id")).get("tracking"));
                Map<String, Object> link = new LinkedHashMap<String, Object>();
                link.put("url", base + (untracked ? "/pages/merchants/" + p.get("linkable_id") : "/r/" + randomString(10, "abcdefghijklmnopqrstuvwxyz0123456789")) + "?" + query(p));
                return Collections.singletonList(link);
            case "account":
                needUser(user);
                if (method.equals("PUT")) {
                    updateAccount(user, p);
                }
                return Collections.singletonList(account(user));
            case "cashback":
                needUser(user);
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> row : list("cashback")) {
                    if (uid.equals(row.get("user_id")) && (p.get("status") == null || p.get("status").equals(row.get("status")))) {
                        rows.add(row);
                    }
                }
                return page(ex, p, rows);
            case "users":
                needUser(user);
                if (s.length != 3 || !s[1].equals(uid) || !s[2].equals("referrals")) {
                    throw notFound();
                }
                return page(ex, p, referrals(user));
            case "notifications":
                if (s.length == 3 && s[2].equals("seen")) {
                    seen.add(s[1]);
                } else if (s.length == 3 && s[2].equals("opened")) {
                    opened.add(s[1]);
                } else {
                    throw notFound();
                }
                return new ArrayList<Object>();
            default:
                throw notFound();
        }
    }

    // ---- catalog: merchants, offers, products

    @SuppressWarnings("unchecked")
    private Object catalog(HttpExchange ex, String[] s, Map<String, String> p, Map<String, Object> user) {
        String kind = s[0];
        List<Map<String, Object>> all = list(kind);
        if (s.length == 3) {
            needUser(user);
            String key = kind + "/" + find(all, s[1]).get("id");
            if (s[2].equals("favorite")) {
                favorites(user).add(key);
            } else if (s[2].equals("unfavorite")) {
                favorites(user).remove(key);
            } else {
                throw notFound();
            }
            return new ArrayList<Object>();
        }
        List<Object> out = new ArrayList<Object>();
        if (s.length == 2) {
            // Unknown ids are left out, so an unknown single id answers [].
            for (String id : s[1].split(",")) {
                for (Map<String, Object> item : all) {
                    if (id.equals(item.get("id"))) {
                        out.add(decorate(kind, item, user));
                    }
                }
            }
            return out;
        }
        boolean favorite = "true".equals(p.get("favorite"));
        boolean withFavoriteOffers = "true".equals(p.get("with_favorite_offers"));
        if (favorite || withFavoriteOffers) {
            needUser(user);
        }
        String search = p.get("search") == null ? null : p.get("search").toLowerCase();
        List<Map<String, Object>> matches = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : all) {
            if ((search != null && !String.valueOf(item.get("name")).toLowerCase().contains(search))
                    || ("true".equals(p.get("featured")) && !Boolean.TRUE.equals(item.get("featured")))
                    || (p.get("ean") != null && !p.get("ean").equals(item.get("ean")))
                    || (p.get("merchant_id") != null && !p.get("merchant_id").equals(item.get("merchant_id")))
                    || ((favorite || withFavoriteOffers)
                        && !(favorite && isFavorite(user, kind, item))
                        && !(withFavoriteOffers && hasFavoriteOffer(user, item)))) {
                continue;
            }
            matches.add(item);
        }
        for (Object item : page(ex, p, matches)) {
            out.add(decorate(kind, (Map<String, Object>) item, user));
        }
        return out;
    }

    /** A copy with the user's favorite flag, and merchants inlined into offers and comparisons. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> decorate(String kind, Map<String, Object> item, Map<String, Object> user) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(item);
        copy.put("favorite", user != null && isFavorite(user, kind, item));
        if (kind.equals("offers")) {
            copy.put("merchant", find(list("merchants"), (String) item.get("merchant_id")));
        }
        if (kind.equals("products")) {
            List<Object> comparisons = new ArrayList<Object>();
            for (Map<String, Object> c : (List<Map<String, Object>>) item.get("comparisons")) {
                Map<String, Object> cc = new LinkedHashMap<String, Object>(c);
                cc.put("merchant", find(list("merchants"), (String) c.get("merchant_id")));
                comparisons.add(cc);
            }
            copy.put("comparisons", comparisons);
        }
        return copy;
    }

    private boolean isFavorite(Map<String, Object> user, String kind, Map<String, Object> item) {
        return favorites(user).contains(kind + "/" + item.get("id"));
    }

    private boolean hasFavoriteOffer(Map<String, Object> user, Map<String, Object> merchant) {
        for (Map<String, Object> offer : list("offers")) {
            if (merchant.get("id").equals(offer.get("merchant_id")) && isFavorite(user, "offers", offer)) {
                return true;
            }
        }
        return false;
    }

    private Set<String> favorites(Map<String, Object> user) {
        String id = (String) user.get("id");
        if (!favorites.containsKey(id)) {
            favorites.put(id, new HashSet<String>());
        }
        return favorites.get(id);
    }

    /** Items whose point (or region centre) lies within "distance" miles of "lat_lon" (plus the region's radius in metres). */
    @SuppressWarnings("unchecked")
    private List<Object> near(List<Map<String, Object>> items, Map<String, String> p) {
        String[] latLon = p.get("lat_lon").split(",");
        double lat = Double.parseDouble(latLon[0]);
        double lon = Double.parseDouble(latLon[1]);
        double max = Double.parseDouble(p.get("distance")) * METRES_PER_MILE;
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> item : items) {
            Map<String, Object> point = item.containsKey("center") ? (Map<String, Object>) item.get("center") : item;
            double radius = item.containsKey("radius") ? num(item.get("radius")) : 0;
            if (distance(lat, lon, num(point.get("latitude")), num(point.get("longitude"))) <= max + radius) {
                out.add(item);
            }
        }
        return out;
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- paging

    private List<Object> page(HttpExchange ex, Map<String, String> p, List<?> items) {
        int perPage = p.get("per_page") == null ? 25 : Integer.parseInt(p.get("per_page"));
        int page = p.get("page") == null ? 1 : Integer.parseInt(p.get("page"));
        int from = Math.min((page - 1) * perPage, items.size());
        int to = Math.min(from + perPage, items.size());
        ex.getResponseHeaders().set("X-Total-Count", String.valueOf(items.size()));
        if (to < items.size()) {
            Map<String, String> next = new LinkedHashMap<String, String>(p);
            next.put("page", String.valueOf(page + 1));
            ex.getResponseHeaders().set("Link", "<" + base + ex.getRequestURI().getPath() + "?" + query(next) + ">; rel=\"next\"");
        }
        return new ArrayList<Object>(items.subList(from, to));
    }

    // ---- tokens and users

    private Object token(Map<String, String> p) {
        String grant = String.valueOf(p.get("grant_type"));
        String uid;
        if (grant.equals("client_credentials") && notBlank(p.get("client_id"))) {
            uid = "";
        } else if (grant.equals("password")) {
            Map<String, Object> user = userByEmail(p.get("username"));
            if (user == null || !user.get("password").equals(p.get("password"))) {
                throw new Fail(401, error("invalid_grant"));
            }
            uid = (String) user.get("id");
        } else if ((grant.equals("facebook") || grant.equals("google")) && notBlank(p.get("access_token"))) {
            String email = grant + "-" + p.get("access_token") + "@example.com";
            Map<String, Object> user = userByEmail(email);
            if (user == null) {
                user = createUser(email, randomString(16, "abcdefghijklmnopqrstuvwxyz"), new HashMap<String, String>());
            }
            uid = (String) user.get("id");
        } else if (grant.equals("refresh_token") && refreshTokens.containsKey(p.get("refresh_token"))) {
            uid = refreshTokens.remove(p.get("refresh_token"));
        } else {
            throw new Fail(401, error("invalid_grant"));
        }
        return Collections.singletonList(issue(uid));
    }

    private Map<String, Object> issue(String uid) {
        String hex = "0123456789abcdef";
        String access = randomString(32, hex);
        tokens.put(access, uid);
        Map<String, Object> token = new LinkedHashMap<String, Object>();
        token.put("access_token", access);
        if (!uid.isEmpty()) {
            String refresh = randomString(32, hex);
            refreshTokens.put(refresh, uid);
            token.put("refresh_token", refresh);
        }
        token.put("token_type", "bearer");
        // Tokens issued here stay valid until reset, although expires_in announces the one-day
        // lifetime OAuth gives an access token.
        token.put("expires_in", 86400);
        token.put("created_at", System.currentTimeMillis() / 1000);
        return token;
    }

    private Object register(Map<String, String> p) {
        String email = p.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(422, Collections.singletonMap("email", Arrays.asList("is invalid")));
        } else if (userByEmail(email) != null) {
            throw new Fail(422, Collections.singletonMap("email", Arrays.asList("has already been taken")));
        }
        Map<String, Object> user = createUser(email, p.get("password"), p);
        Map<String, Object> out = account(user);
        out.put("authorization", issue((String) user.get("id")));
        return Collections.singletonList(out);
    }

    private Map<String, Object> createUser(String email, String password, Map<String, String> fields) {
        List<Map<String, Object>> users = list("users");
        Map<String, Object> user = new LinkedHashMap<String, Object>(fields);
        String code = randomString(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        user.put("id", String.valueOf(1001 + users.size()));
        user.put("email", email);
        user.put("password", password);
        user.put("referral_code", code);
        user.put("referral_url", base + "/r/" + code);
        user.put("created_on", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        users.add(user);
        return user;
    }

    /** Form keys go onto the account: "true"/"false" as booleans; a referrer must be another user's code. */
    private void updateAccount(Map<String, Object> user, Map<String, String> p) {
        if (p.containsKey("referrer")) {
            boolean known = false;
            for (Map<String, Object> other : list("users")) {
                known |= other != user && p.get("referrer").equals(other.get("referral_code"));
            }
            if (!known) {
                throw new Fail(422, Collections.singletonMap("referrer", Arrays.asList("is invalid")));
            }
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (key.equals("password") || !key.contains("password")) {
                user.put(key, value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
            }
        }
    }

    private Map<String, Object> account(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<String, Object>(user);
        out.remove("password");
        return out;
    }

    private List<Map<String, Object>> referrals(Map<String, Object> user) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> other : list("users")) {
            if (user.get("referral_code").equals(other.get("referrer"))) {
                String status = "registered";
                for (Map<String, Object> row : list("cashback")) {
                    if (other.get("id").equals(row.get("user_id")) && !"pending".equals(row.get("status"))) {
                        status = "earned";
                    }
                }
                Map<String, Object> referral = new LinkedHashMap<String, Object>();
                referral.put("email", other.get("email"));
                referral.put("date", other.get("created_on"));
                referral.put("status", status);
                out.add(referral);
            }
        }
        return out;
    }

    private Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> user : list("users")) {
            if (String.valueOf(user.get("email")).equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    // ---- small helpers

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.get(name);
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String id) {
        for (Map<String, Object> item : items) {
            if (item.get("id").equals(id)) {
                return item;
            }
        }
        throw notFound();
    }

    private static void needUser(Map<String, Object> user) {
        if (user == null) {
            throw new Fail(401, error("invalid_token"));
        }
    }

    private static Fail notFound() {
        return new Fail(404, error("not_found"));
    }

    private static Map<String, Object> error(String message) {
        return Collections.<String, Object>singletonMap("error", message);
    }

    private static boolean notBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    private static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    private String randomString(int length, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (encoded != null && encoded.length() > 0) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                out.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static String query(Map<String, String> params) {
        StringBuilder b = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
