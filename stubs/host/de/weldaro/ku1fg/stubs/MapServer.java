// Stand-in for the map server (a WFS GeoServer) behind Config.URL_*_GEOSERVER and
// Config.URL_PROOF_GEOSERVER. It answers the app's GetFeature queries from stubs/mapdata.json:
// layer by typeName, features by cql_filter (KEY=value terms joined by "and", and
// CONTAINS(THE_GEOM, POINT(lon lat)) by a point-in-polygon test), at most maxFeatures of them,
// with only the propertyName properties, as GeoJSON with totalFeatures. The postcode layer wants a
// Basic Authorization header; /geoserver/web answers HEAD with 200.
package de.weldaro.ku1fg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapServer implements HttpHandler {

    /**
     * Matches a whole term such as CONTAINS(THE_GEOM, POINT(7.5 50.1)). Group 1 is the longitude
     * (x) and group 2 the latitude (y), the order contains expects.
     */
    private static final Pattern POINT =
            Pattern.compile("CONTAINS\\(THE_GEOM,\\s*POINT\\(([-0-9.E]+)\\s+([-0-9.E]+)\\)\\)");
    private static final Pattern TERM = Pattern.compile("(\\w+)=(.+)");

    /**
     * Maps each layer name to its array of features; each feature's THE_GEOM holds a ring of [lon,
     * lat] pairs.
     */
    private final JSONObject layers;

    /**
     * The path is resolved against the working directory. The file is parsed once and serves every
     * request.
     */
    public MapServer(String dataFile) throws IOException, JSONException {
        layers = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/geoserver/web")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals("/geoserver/dwd/ows")) {
                Map<String, String> query = new HashMap<>();
                // The raw query is split on & and = before decoding, so an encoded & or = inside a
                // value stays part of that value.
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String typeName = query.get("typeName");
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (!layers.has(typeName)) {
                    send(exchange, 400, "unknown typeName " + typeName);
                } else if (typeName.equals("dwd:Postleitzahlen") && (auth == null || !auth.startsWith("Basic "))) {
                    send(exchange, 401, "authorization required");
                } else {
                    send(exchange, 200, getFeature(layers.getJSONArray(typeName), query).toString());
                }
            } else {
                send(exchange, 404, "not found");
            }
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, e.toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * total counts every feature the filter matches, while features stops growing at maxFeatures.
     * With five matches and maxFeatures=2, the answer holds two features and totalFeatures 5.
     */
    private JSONObject getFeature(JSONArray layer, Map<String, String> query) throws JSONException {
        int maxFeatures = query.containsKey("maxFeatures") ? Integer.parseInt(query.get("maxFeatures")) : Integer.MAX_VALUE;
        String propertyName = query.get("propertyName");
        JSONArray features = new JSONArray();
        int total = 0;
        for (int i = 0; i < layer.length(); i++) {
            JSONObject feature = layer.getJSONObject(i);
            if (!matches(feature, query.get("cql_filter"))) continue;
            total++;
            if (features.length() >= maxFeatures) continue;
            JSONObject properties = new JSONObject();
            Iterator<String> keys = feature.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // THE_GEOM is never copied. Wrapping both sides in commas makes
                // propertyName=NAME,ID select NAME and ID but not a key NA, since ",NA," is not in
                // ",NAME,ID,".
                if (!key.equals("THE_GEOM") && (propertyName == null || ("," + propertyName + ",").contains("," + key + ","))) {
                    properties.put(key, feature.get(key));
                }
            }
            features.put(new JSONObject().put("type", "Feature").put("properties", properties));
        }
        return new JSONObject().put("type", "FeatureCollection").put("totalFeatures", total).put("features", features);
    }

    private boolean matches(JSONObject feature, String filter) throws JSONException {
        if (filter == null) return true;
        // Terms are separated by "and" in any letter case, with whitespace around it. A feature
        // matches only if every term holds.
        for (String term : filter.trim().split("(?i)\\s+and\\s+")) {
            Matcher point = POINT.matcher(term);
            Matcher equals = TERM.matcher(term);
            if (point.matches()) {
                if (!contains(feature.getJSONArray("THE_GEOM"),
                        Double.parseDouble(point.group(1)), Double.parseDouble(point.group(2)))) return false;
            } else if (equals.matches()) {
                // Surrounding quotes are stripped and strings are compared, so ID='5' and ID=5
                // both match a stored number 5. A feature lacking the key never matches.
                String value = equals.group(2).replaceAll("^'(.*)'$", "$1");
                if (!feature.has(equals.group(1)) || !value.equals(feature.get(equals.group(1)).toString())) return false;
            } else {
                // A term in neither form throws, and handle answers it with 400.
                throw new IllegalArgumentException("unknown filter " + term);
            }
        }
        return true;
    }

    /** Even-odd ray test: is (x, y) inside the ring of [lon, lat] points? */
    private static boolean contains(JSONArray ring, double x, double y) throws JSONException {
        boolean inside = false;
        // j trails i and starts at the last point, so the closing edge back to the first point is
        // tested too. The ring need not repeat its first point.
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            // An edge counts only when it straddles the line through y, which also keeps yj - yi
            // nonzero. For the square (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edges
            // at x=2 and x=0 straddle. 1 < 2 flips inside; 1 < 0 does not, so the point is inside.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    /**
     * Also used by RegistrationServer. Every body is labelled JSON, error texts included. The
     * length is given in UTF-8 bytes, not characters, so multibyte text is not cut short.
     */
    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
