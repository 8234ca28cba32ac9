// Stand-in for the SDK's server on this machine: answers the Xone endpoints from venues.json beside it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * POST /xone/&lt;endpoint&gt; reads its parameters from the query string and the form body;
 * GET /listing/&lt;venue&gt; serves the venue's page and GET /turbo/&lt;venue&gt; its updates, one per
 * poll, holding the poll while there is nothing newer. Relative URLs in the data are answered as
 * URLs of this server. Every request is kept, by endpoint, for {@link #received(String)}.
 */
public final class XoneServer {
    /** How long a turbo poll with nothing new is held before it is answered empty. */
    private static final long HOLD_MILLIS = 15000;
    private static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();
    private static volatile JSONObject sControl = new JSONObject();

    private final String mBaseUrl;
    private final JSONObject mData;

    private XoneServer(String baseUrl, JSONObject data) {
        mBaseUrl = baseUrl;
        mData = data;
    }

    public static void main(String[] args) {
        System.out.println("Xone server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) and returns its base URL. */
    public static String start(int port) {
        try (InputStream in = XoneServer.class.getResourceAsStream("venues.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            XoneServer server = new XoneServer("http://127.0.0.1:" + http.getAddress().getPort(), data);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "XoneServer");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            return server.mBaseUrl;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot start the Xone server stand-in", e);
        }
    }

    /**
     * Keys the server's operator adds to each answer of the SDK's endpoints from now on ("config",
     * "disable", "softDisableUntilSecondsSinceEpoch", "rejectedEvents"...); an empty object clears them.
     */
    public static void control(JSONObject keys) {
        sControl = keys;
    }

    /** The parameters of each request to an endpoint ("sendEvents", "listing/harbour-cafe"...). */
    public static List<Map<String, String>> received(String endpoint) {
        return RECEIVED.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String endpoint = path.startsWith("/xone/") ? path.substring(6) : path.substring(1);
        received(endpoint).add(params);
        int status = 200;
        String type = "application/json; charset=utf-8";
        Object body;
        try {
            if (path.startsWith("/listing/") && venue(path.substring(9)) != null) {
                body = venue(path.substring(9)).getString("html");
                type = "text/html; charset=utf-8";
            } else if (path.startsWith("/turbo/") && venue(path.substring(7)) != null) {
                body = turbo(venue(path.substring(7)), params);
            } else {
                body = answer(endpoint, params);
            }
        } catch (JSONException | RuntimeException e) {
            body = new JSONObject(Map.of("error", String.valueOf(e)));
            status = 400;
        } catch (InterruptedException e) {
            return;
        }
        if (body == null) {
            body = new JSONObject();
            status = 404;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String endpoint, Map<String, String> params) throws JSONException {
        JSONArray venues = mData.getJSONArray("venues");
        JSONObject result = new JSONObject(sControl.toString());
        switch (endpoint) {
            case "lookupBeacons": {
                JSONArray asked = new JSONArray(params.get("beacons"));
                JSONArray found = new JSONArray();
                JSONArray suppress = new JSONArray();
                for (int b = 0; b < asked.length(); b++) {
                    boolean known = false;
                    for (int v = 0; v < venues.length(); v++) {
                        JSONArray regions = venues.getJSONObject(v).optJSONArray("regions");
                        for (int r = 0; regions != null && r < regions.length(); r++) {
                            if (sameBeacon(regions.getJSONObject(r).getJSONObject("beacon"), asked.getJSONObject(b))) {
                                known = true;
                                found.put(venueAnswer(venues.getJSONObject(v)));
                            }
                        }
                    }
                    if (!known) {
                        suppress.put(asked.getJSONObject(b));
                    }
                }
                return result.put("venues", found).put("suppress", suppress);
            }
            case "nearbyVenues": {
                JSONObject location = new JSONObject(params.get("location"));
                double radius = mData.getDouble("distanceThreshold");
                JSONArray near = new JSONArray();
                for (int v = 0; v < venues.length(); v++) {
                    JSONObject description = venues.getJSONObject(v).optJSONObject("description");
                    if (description != null && description.has("lat") && description.has("long")
                            && metres(location.getDouble("lat"), location.getDouble("long"),
                            description.getDouble("lat"), description.getDouble("long")) <= radius) {
                        near.put(venueAnswer(venues.getJSONObject(v)));
                    }
                }
                return result.put("venues", near).put("distanceThreshold", radius);
            }
            case "experienceContent":
                for (int v = 0; v < venues.length(); v++) {
                    JSONObject description = venues.getJSONObject(v).optJSONObject("description");
                    if (description != null && params.get("xoneId").equals(description.optString("xoneId"))
                            && venues.getJSONObject(v).has("experienceContent")) {
                        return fields(venues.getJSONObject(v).getJSONObject("experienceContent"), params.get("fields"));
                    }
                }
                return null;
            case "sendEvents":
            case "checkSoftDisable":
                return result;
            default:
                return null;
        }
    }

    /**
     * The poll's timestamp counts the updates the client has already had. The next one is sent at
     * once; with none left the poll is held, then answered with nothing new.
     */
    private JSONObject turbo(JSONObject venue, Map<String, String> params)
            throws JSONException, InterruptedException {
        JSONArray updates = venue.optJSONArray("updates");
        int seen = params.containsKey("timestamp") ? Integer.parseInt(params.get("timestamp")) : 0;
        if (updates == null || seen >= updates.length()) {
            Thread.sleep(HOLD_MILLIS);
            return new JSONObject().put("retry", true).put("timestamp", String.valueOf(seen));
        }
        JSONObject update = absolute(new JSONObject(updates.getJSONObject(seen).toString()));
        if (update.has("experienceContent")) {
            if (params.containsKey("fields")) {
                update.put("experienceContent", fields(update.getJSONObject("experienceContent"), params.get("fields")));
            } else {
                update.remove("experienceContent");
            }
        }
        return update.put("retry", true).put("timestamp", String.valueOf(seen + 1));
    }

    private JSONObject venue(String id) throws JSONException {
        JSONArray venues = mData.getJSONArray("venues");
        for (int v = 0; v < venues.length(); v++) {
            if (venues.getJSONObject(v).getString("id").equals(id)) {
                return venues.getJSONObject(v);
            }
        }
        return null;
    }

    /** What the SDK is told of a venue: id, description and regions, with this server's URLs. */
    private JSONObject venueAnswer(JSONObject venue) throws JSONException {
        JSONObject answer = new JSONObject().put("id", venue.getString("id"));
        answer.putOpt("description", venue.optJSONObject("description"));
        answer.putOpt("regions", venue.optJSONArray("regions"));
        return absolute(new JSONObject(answer.toString()));
    }

    /** Only the asked fields of the content (a JSON array of names), or all of it if none are asked. */
    private JSONObject fields(JSONObject content, String asked) throws JSONException {
        JSONObject result = absolute(new JSONObject(content.toString()));
        if (asked != null) {
            List<String> names = new ArrayList<>();
            JSONArray list = new JSONArray(asked);
            for (int i = 0; i < list.length(); i++) {
                names.add(list.getString(i));
            }
            for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                if (!names.contains(keys.next())) {
                    keys.remove();
                }
            }
        }
        return result;
    }

    /** Turns every string that starts with "/" into a URL of this server, in place. */
    private <T> T absolute(T json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, absolute(object.get(key)));
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, absolute(array.get(i)));
            }
        } else if (json instanceof String && ((String) json).startsWith("/")) {
            @SuppressWarnings("unchecked")
            T url = (T) (mBaseUrl + json);
            return url;
        }
        return json;
    }

    private static boolean sameBeacon(JSONObject a, JSONObject b) {
        return a.optString("proximityUuid").equalsIgnoreCase(b.optString("proximityUuid"))
                && a.optInt("major", -1) == b.optInt("major", -2) && a.optInt("minor", -1) == b.optInt("minor", -2);
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double long1, double lat2, double long2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(long2 - long1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLong / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
