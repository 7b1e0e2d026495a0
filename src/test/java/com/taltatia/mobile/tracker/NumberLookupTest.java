/*
 * Robolectric tests for the phone number lookup screens. setUp starts the BackendStubServer,
 * points both server properties at it and builds a fresh NetworkTrackerNetworkFinder. The search
 * helper fills that screen through its country picker and number field. Results arrive as alert
 * dialogs, which alertText reads once they are shown, polled with waitUntil. Other tests point
 * numberingplans.server at a local HttpServer page or switch off the network, and the last test
 * checks the static cell cutters and the query encoding directly.
 */
package com.taltatia.mobile.tracker;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.sun.net.httpserver.HttpServer;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import stubserver.BackendStubServer;

import static com.taltatia.mobile.tracker.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.SharedGeocoder.class)
public class NumberLookupTest {

    private BackendStubServer server;
    private NetworkTrackerNetworkFinder activity;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        // a geocoder that finds no place for the name answers null
        AppTestSupport.SharedGeocoder.addresses = null;
        activity = Robolectric.buildActivity(NetworkTrackerNetworkFinder.class).setup().get();
    }

    @After
    public void tearDown() {
        // @After runs after every test, including failed ones, so each test gets its own server.
        server.stop();
    }

    /**
     * Sets the picker by dialling code, so 44 selects the United Kingdom; it then types the
     * national number and clicks search.
     */
    private void search(int countryCode, String number) {
        ((CountryCodePicker) activity.findViewById(R.id.ccp)).setCountryForPhoneCode(countryCode);
        ((EditText) activity.findViewById(R.id.inputMobile)).setText(number);
        activity.findViewById(R.id.buttonSearch).performClick();
    }

    private static String alertText(int id) {
        // Returns the text only from a showing appcompat AlertDialog and null otherwise, so
        // waitUntil keeps polling until the result dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    /** Phone number lookup: a UK mobile number posted to the number-plan page gives type, country and network. */
    @Test
    public void lookupShowsTypeCountryAndNetwork() throws Exception {
        search(44, "7400123456");
        waitUntil(() -> alertText(android.R.id.message) != null);
        // The expected network name comes from libphonenumber's carrier mapper. Region ZZ makes
        // parse rely on the number's plus-prefixed country code, and the non-empty check keeps the
        // comparison meaningful.
        String carrier = PhoneNumberToCarrierMapper.getInstance().getNameForNumber(
                PhoneNumberUtil.getInstance().parse("+447400123456", "ZZ"), Locale.ENGLISH);
        assertFalse(carrier.isEmpty());
        assertEquals("Number:+447400123456", alertText(androidx.appcompat.R.id.alertTitle));
        assertEquals("\n\nNumber: Mobile Number\n\nCountry or Destination:United Kingdom"
                + "\n\nOriginal Network Provider: " + carrier, alertText(android.R.id.message));
    }

    /** A page with the heading but only the provider row shows "NA" for the rest, on both finders. */
    @Test
    public void pageWithoutRowsShowsNA() throws Exception {
        // A local page on a free loopback port answers every path with the heading and only the
        // provider row.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] body = ("<h2>Information on phone number range</h2><table><tr><td>Original network"
                    + " provider*</td><td>Airtel</td></tr></table>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        // Overrides the URL that setUp set, so the lookups below read this page.
        System.setProperty("numberingplans.server", "http://127.0.0.1:" + page.getAddress().getPort());
        String shown = "\n\nNumber: NA\n\nCountry or Destination:NA\n\nOriginal Network Provider: Airtel";
        search(91, "9812345678");
        waitUntil(() -> alertText(android.R.id.message) != null);
        assertEquals(shown, alertText(android.R.id.message));

        // The older finder takes the full number, with its plus sign, in one field and shows the
        // same text in a dialog view with the id tv.
        NetworkFinder older = Robolectric.buildActivity(NetworkFinder.class).setup().get();
        ((EditText) older.findViewById(R.id.number_loc)).setText("+919812345678");
        older.findViewById(R.id.disp).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv) != null);
        assertEquals(shown, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv)).getText().toString());
        page.stop(0);
    }

    /** A lookup still running when its screen is destroyed shows no result on that screen. */
    @Test
    public void destroyedScreenShowsNoResult() {
        ActivityController<NetworkTrackerNetworkFinder> first = Robolectric.buildActivity(NetworkTrackerNetworkFinder.class).setup();
        activity = first.get();
        search(44, "7400123456");
        // The first screen is destroyed while its lookup may still be running.
        first.pause().stop().destroy();
        // lookups run one after another, so the first has ended once the second shows its result
        activity = Robolectric.buildActivity(NetworkTrackerNetworkFinder.class).setup().get();
        search(44, "7400123456");
        waitUntil(() -> alertText(android.R.id.message) != null);
        // Exactly one alert dialog was shown across the whole test, so the destroyed screen's
        // lookup showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
    }

    /** Invalid number gives "Unavailable!", empty gives "Invalid Number!", offline gives a toast. */
    @Test
    public void badInputAndNoNetworkAreReported() {
        // Two digits after 44 do not make a valid number; the page's answer gives the Unavailable!
        // dialog after the round trip.
        search(44, "12");
        waitUntil(() -> "Unavailable!".equals(alertText(androidx.appcompat.R.id.alertTitle)));
        assertEquals("Information on this number range is not available or An invalid phone number"
                + " has been entered, without country code", alertText(android.R.id.message));

        // An empty number is rejected at once, with no request sent, so no wait is needed.
        search(44, "");
        assertEquals("Error", alertText(androidx.appcompat.R.id.alertTitle));
        assertEquals("Invalid Number!", alertText(android.R.id.message));

        // With no active network, the search must show a toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        search(44, "7400123456");
        assertEquals("No Internet Connection!!", ShadowToast.getTextOfLatestToast());
    }

    /** The cell cutters on pages with and without the rows, and the form body encoding. */
    @Test
    public void cuttersAndQueryString() throws Exception {
        String page = "<h2>Information on phone number range</h2><table>"
                + "<tr><td>Number billable as</td><td>mobile number</td></tr>"
                + "<tr><td>Country or destination</td><td>India</td></tr>"
                + "<tr><td>City or exchange location</td><td></td></tr>"
                + "<tr><td>Original network provider*</td><td>Airtel</td></tr></table>";
        // substringBetween returns what lies between the start marker and the end marker after it,
        // which here is the whole value cell.
        assertEquals("<td>India</td>",
                NetworkTrackerNetworkFinder.substringBetween(page, "Country or destination</td>", "</tr>"));
        // Cutting that result again between > and </td> gives the cell text.
        assertEquals("India", NetworkTrackerNetworkFinder.substringBetween(
                NetworkTrackerNetworkFinder.substringBetween(page, "Country or destination</td>", "</tr>"),
                ">", "</td>"));
        // An empty cell gives an empty string, not null.
        assertEquals("", NetworkTrackerNetworkFinder.substringBetween(
                NetworkTrackerNetworkFinder.substringBetween(page, "City or exchange location</td>", "</tr>"),
                ">", "</td>"));
        // NetworkFinder.extractBetween must cut the same way for the provider row and the billing
        // row.
        assertEquals("Airtel", NetworkFinder.extractBetween(
                NetworkFinder.extractBetween(page, "Original network provider*</td>", "</tr>"), ">", "</td>"));
        assertEquals("mobile number", NetworkFinder.extractBetween(
                NetworkFinder.extractBetween(page, "Number billable as</td>", "</tr>"), ">", "</td>"));

        String invalid = "<p>The number entered is not a valid phone number with country code.</p>";
        // A page without the start marker, and a null input, both give null from both cutters.
        assertNull(NetworkTrackerNetworkFinder.substringBetween(invalid, "Country or destination</td>", "</tr>"));
        assertNull(NetworkFinder.extractBetween(invalid, "Country or destination</td>", "</tr>"));
        assertNull(NetworkTrackerNetworkFinder.substringBetween(null, ">", "</td>"));
        assertNull(NetworkFinder.extractBetween(null, ">", "</td>"));

        JSONObject params = new JSONObject();
        params.put("i", "+91 98");
        params.put("button", "analyse");
        // Form encoding turns + into %2B and the space into +, and the pairs keep the order in
        // which they were put.
        assertEquals("i=%2B91+98&button=analyse", activity.buildQueryString(params));
    }
}
