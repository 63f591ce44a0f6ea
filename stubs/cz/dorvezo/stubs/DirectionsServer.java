// STAND-IN for the Google Maps Directions API, which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A small local HTTP server on 127.0.0.1 that stands in for the Directions API: {@code GET <any path>?origin=lat,lng
 * &destination=lat,lng&mode=…&key=…} answers, in the API's JSON, one route of one leg and one step straight from the
 * origin to the destination, with its great-circle distance and its encoded polyline. A request without a key is
 * REQUEST_DENIED (with an error_message), places that are not coordinates are NOT_FOUND. The caller gives the port:
 * the one in the app's {@code directions_api_url} setting. Run alone: {@code java cz.dorvezo.stubs.DirectionsServer
 * <port>}.
 */
public final class DirectionsServer extends LocalServer {
	private static final double EARTH_RADIUS_METERS = 6371008.8;

	public DirectionsServer(int port) throws IOException {
		super(port);
		start();
	}

	@Override
	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		respond(exchange, 200, "application/json; charset=UTF-8", answer(query).getBytes(StandardCharsets.UTF_8));
	}

	private static String answer(Map<String, String> query) {
		String key = query.get("key");
		// Any non-empty key is accepted here, unlike the real API, which also denies a key it does
		// not know.
		if (key == null || key.isEmpty()) {
			return "{\"status\":\"REQUEST_DENIED\",\"error_message\":\"You must use an API key.\",\"routes\":[]}";
		}
		double[] from = point(query.get("origin"));
		double[] to = point(query.get("destination"));
		if (from == null || to == null) {
			return "{\"status\":\"NOT_FOUND\",\"routes\":[]}";
		}
		long meters = Math.round(distance(from, to));
		String text = meters < 1000 ? meters + " m" : String.format(Locale.ROOT, "%.1f km", meters / 1000.0);
		String polyline = quote(encode(from, to));
		// Each leg carries a distance only, whereas legs from the real API also give a duration
		// and addresses, which a client won't find here.
		return "{\"status\":\"OK\",\"routes\":[{"
				+ "\"overview_polyline\":{\"points\":" + polyline + "},"
				+ "\"legs\":[{\"distance\":{\"value\":" + meters + ",\"text\":\"" + text + "\"},"
				+ "\"steps\":[{\"start_location\":" + location(from) + ",\"end_location\":" + location(to) + ","
				+ "\"polyline\":{\"points\":" + polyline + "},"
				+ "\"travel_mode\":\"" + query.getOrDefault("mode", "driving").toUpperCase(Locale.ROOT) + "\"}]}]}]}";
	}

	/** "lat,lng" as two numbers, or null for anything else. */
	private static double[] point(String text) {
		if (text == null) return null;
		String[] parts = text.split(",");
		if (parts.length != 2) return null;
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String location(double[] point) {
		return String.format(Locale.ROOT, "{\"lat\":%.6f,\"lng\":%.6f}", point[0], point[1]);
	}

	/** The haversine distance in meters. */
	private static double distance(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
		double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Google's encoded polyline of the points. */
	private static String encode(double[]... points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
			encode(lat - lastLat, out);
			encode(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encode(long value, StringBuilder out) {
		value = value < 0 ? ~(value << 1) : value << 1;
		while (value >= 0x20) {
			out.append((char) ((0x20 | (value & 0x1f)) + 63));
			value >>= 5;
		}
		out.append((char) (value + 63));
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') out.append('\\');
			out.append(c);
		}
		return out.append('"').toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (raw == null) return values;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8.name()),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
		}
		return values;
	}

	public static void main(String[] args) throws IOException {
		new DirectionsServer(Integer.parseInt(args[0]));
	}
}
