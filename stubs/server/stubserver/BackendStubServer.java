/*
 * Stand-in for the two servers the app posts to, which can't be had here, written from the app's
 * callers (LocationTrackerAddDevice, Location_Tracker_Add_Device, LocationTrackerMobileLocation,
 * LocationTrackerTrackDevice, NetworkTrackerNetworkFinder, NetworkFinder):
 * - the tracker web backend (https://server.example/Apps/MobileTrackerforAndroid/ and
 *   https://tracker.example/): getdata.php, updatedata.php and getloc.php, state kept in memory;
 * - the number-plan analysis page (https://www.numberingplans.com/?page=analysis&sub=phonenr),
 *   computed with libphonenumber and its geocoder and carrier data.
 * A path is served by its file name. Requests are POSTs with form-urlencoded bodies.
 */
package stubserver;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStubServer {
    private final HttpServer server;
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, String> locations = new ConcurrentHashMap<>();

    private BackendStubServer(HttpServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1 at port, or at a free port when port is 0. */
    public static BackendStubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            BackendStubServer stub = new BackendStubServer(http);
            http.createContext("/", stub::handle);
            http.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim() : "");
            }
        }
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String number = form.getOrDefault("number", ""), pin = form.getOrDefault("pin", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "getdata.php":
                reply(ex, 200, "text/plain", pins.getOrDefault(number, ""));
                break;
            case "updatedata.php":
                reply(ex, 200, "text/plain",
                        update(number, pin, form.getOrDefault("lat", ""), form.getOrDefault("lon", "")));
                break;
            case "getloc.php": {
                String known = pins.get(number);
                String loc = locations.get(number);
                reply(ex, 200, "text/plain", known == null ? "Unknown number"
                        : !known.equals(pin) ? "Wrong PIN" : loc == null ? "No location stored yet" : loc);
                break;
            }
            default:
                if ((query != null && query.contains("page=analysis")) || form.containsKey("i")) {
                    reply(ex, 200, "text/html", analysis(form.getOrDefault("i", "")));
                } else {
                    reply(ex, 404, "text/plain", "Not found");
                }
        }
    }

    private String update(String number, String pin, String lat, String lon) {
        if (number.isEmpty() || pin.isEmpty()) {
            return "Number and PIN are required";
        }
        String known = pins.putIfAbsent(number, pin);
        if (known != null && !known.equals(pin)) {
            return "Wrong PIN for this number";
        }
        if (!lat.isEmpty() && !lon.isEmpty()) {
            locations.put(number, lat + "Hello" + lon);
        }
        return known == null ? "New number registered" : "Location updated";
    }

    /** The analysis page: the label rows the screens cut out, or no rows for an invalid number. */
    static String analysis(String input) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        StringBuilder page = new StringBuilder(
                "<html><head><meta charset=\"utf-8\"><title>Phone number analysis</title></head><body>\n");
        PhoneNumber pn = null;
        try {
            pn = util.parse(input, "ZZ");
        } catch (NumberParseException e) {
            // no rows below
        }
        if (pn == null || !util.isValidNumber(pn)) {
            return page.append("<p>The number entered is not a valid phone number with country code.</p>\n")
                    .append("</body></html>\n").toString();
        }
        String type = util.getNumberType(pn).name().toLowerCase(Locale.ENGLISH).replace('_', ' ');
        String region = util.getRegionCodeForNumber(pn);
        String country = region == null || region.equals(PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY) ? ""
                : new Locale("", region).getDisplayCountry(Locale.ENGLISH);
        String city = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(pn, Locale.ENGLISH);
        page.append("<h2>Information on phone number range</h2>\n<table>\n");
        row(page, "Number billable as", type.endsWith("number") ? type : type + " number");
        row(page, "Country or destination", country);
        row(page, "City or exchange location", city.equals(country) ? "" : city);
        row(page, "Original network provider*",
                PhoneNumberToCarrierMapper.getInstance().getNameForNumber(pn, Locale.ENGLISH));
        return page.append("</table>\n</body></html>\n").toString();
    }

    private static void row(StringBuilder page, String label, String value) {
        page.append("<tr><td>").append(label).append("</td><td>").append(value).append("</td></tr>\n");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
