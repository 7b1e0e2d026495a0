/*
 * Looks up a phone number entered with a country code. A background task posts the number to a
 * number-analysis web page, cuts the number type, country, city and original provider out of the
 * returned HTML, and shows type, country and provider in a dialog. The country, or the city when
 * present, becomes the location, which a worker thread forward-geocodes into the latitude and
 * longitude fields. A banner ad is appended to mainLayout, and an interstitial is loaded on create
 * and shown when it loads. Input without "+", no network, or a page lacking the expected labels
 * ends in an alert or a toast.
 */
package com.taltatia.mobile.tracker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFinder extends AppCompatActivity {
    private AdView adBanner;
    /**
     * Written by the geocoding thread in showResult; see also longitude.
     */
    double latitude;
    /**
     * Place name to geocode: the country, replaced by the city when the page has one. It starts as
     * "" and is kept between lookups, so a page with neither label keeps the previous name.
     */
    String location = "";
    /**
     * Written together with latitude by the geocoding thread.
     */
    double longitude;
    /**
     * Dialog body built by showResult for the latest lookup.
     */
    String message = "";
    private InterstitialAd interstitialAd;

    /**
     * Returns the text between the first leftDelimiter and the first rightDelimiter after it, or
     * null if any argument is null or either delimiter is missing. For example ("<td>x</td>",
     * "<td>", "</td>") finds left at 0 and right at 5, giving substring(4, 5), which is "x".
     */
    public static String extractBetween(String data, String leftDelimiter, String rightDelimiter) {
        String result = null;
        if (!(data == null || leftDelimiter == null || rightDelimiter == null)) {
            int leftPos = data.indexOf(leftDelimiter);
            if (leftPos != -1) {
                // The search starts after the left delimiter ends, so the right one cannot match
                // inside it; when they touch, the result is "".
                int rightPos = data.indexOf(rightDelimiter, leftDelimiter.length() + leftPos);
                if (rightPos != -1) {
                    result = data.substring(leftPos + leftDelimiter.length(), rightPos);
                }
            }
        }
        return result;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEmpty(String str) {
        // Null counts as empty, so isNotEmpty(null) is false.
        return str == null || str.length() == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_finder);
        setupBannerAd();
        setupInterstitialAd();
        final EditText edText = findViewById(R.id.number_loc);
        findViewById(R.id.disp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = edText.getText().toString();
                // Only null or "" fail this test; a string of spaces goes on to the "+" check.
                if (NetworkFinder.isNotEmpty(number)) {
                    try {
                        // Connectivity is checked before the task is made, so offline input shows
                        // a toast and sends nothing.
                        if (NetworkFinder.this.isNetworkConnected()) {
                            NumberLookupTask numberLookup = new NumberLookupTask(NetworkFinder.this);
                            // A "+" anywhere in the text counts as a country code; the full text
                            // is sent unchanged.
                            if (number.contains("+")) {
                                numberLookup.execute(new String[]{number});
                            } else {
                                NetworkFinder.this.showAlert("Required", "Please enter number with Country Code(Eg, +1, +91, etc..)");
                            }
                        } else {
                            Toast.makeText(NetworkFinder.this.getApplicationContext(), "No Internet Connection!!", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        System.out.println("Some error occured.");
                    }
                    return;
                }
                if (!(number == null || number == "" || TextUtils.isEmpty(edText.getText().toString()))) {
                    TextUtils.isEmpty(edText.getText().toString());
                }
                // Reached only for empty input, because the non-empty branch returns above.
                NetworkFinder.this.showAlert("Error", "Invalid Number!");
            }
        });
    }

    public boolean isNetworkConnected() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showMessageDialog(String title, String messageText, String locationName) {
        Dialog dialog = new Dialog(this);
        // It has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.international_showmessage);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv)).setText(messageText);
    }

    private void setupBannerAd() {
        this.adBanner = new AdView(this);
        this.adBanner.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        this.adBanner.setAdSize(AdSize.BANNER);
        ((LinearLayout) findViewById(R.id.mainLayout)).addView(this.adBanner);
        this.adBanner.loadAd(new AdRequest.Builder().build());
    }

    private void setupInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(adRequest);
        // The listener shows the ad as soon as it loads, so opening this screen leads to an
        // interstitial once one is available.
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                NetworkFinder.this.showInterstitial();
            }
        });
    }

    public void showInterstitial() {
        if (this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    /**
     * Raw AsyncTask: doInBackground receives the String[] given to execute and returns the
     * ArrayList that onPostExecute casts back. The progress dialog opens before the request and is
     * dismissed in both branches of showResult.
     */
    private class NumberLookupTask extends AsyncTask {
        private ProgressDialog progressDialog;

        public NumberLookupTask(NetworkFinder finder) {
            this.progressDialog = new ProgressDialog(finder);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Loading..");
            this.progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread; the cast holds because execute is always given a String[].
            return queryNumberInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, where the dialogs can be shown.
            showResult((ArrayList) result);
        }

        /**
         * Index 0 holds the number; index 1 holds the page HTML, "Error" for a non-200 reply, or
         * an exception's text. Only text that contains one of the two labels below is parsed.
         */
        protected void showResult(ArrayList<String> result) {
            String number = result.get(0);
            String response = result.get(1);
            Toast.makeText(NetworkFinder.this, response, Toast.LENGTH_LONG);
            // Neither label means an error string or a page without number data, and both are
            // reported as unavailable.
            if (!response.contains("Information on phone number range") && !response.contains("Original network provider")) {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                NetworkFinder.this.showAlert("Unavailable!", "Information on this number range is not available or An invalid phone number has been entered, without country code");
            } else {
                // Each value is the table cell that follows its label cell in the returned page; a
                // missing row gives null, shown as "NA"
                String numberType = NetworkFinder.extractBetween(NetworkFinder.extractBetween(response, "Number billable as</td>", "</tr>"), ">", "</td>");
                // Only the exact lowercase "mobile number" is recapitalised; any other type is
                // shown as found.
                if ("mobile number".equals(numberType)) {
                    numberType = "Mobile Number";
                }
                if (NetworkFinder.isEmpty(numberType)) {
                    numberType = "NA";
                }
                String country = NetworkFinder.extractBetween(NetworkFinder.extractBetween(response, "Country or destination</td>", "</tr>"), ">", "</td>");
                if (NetworkFinder.isEmpty(country)) {
                    country = "NA";
                } else {
                    NetworkFinder.this.location = country;
                }
                String city = NetworkFinder.extractBetween(NetworkFinder.extractBetween(response, "City or exchange location</td>", "</tr>"), ">", "</td>");
                // When present, the city replaces the country as the name to geocode.
                if (NetworkFinder.isNotEmpty(city)) {
                    NetworkFinder.this.location = city;
                }
                String provider = NetworkFinder.extractBetween(NetworkFinder.extractBetween(response, "Original network provider*</td>", "</tr>"), ">", "</td>");
                String providerText = NetworkFinder.isEmpty(provider) ? "NA" : provider;
                // For example, type "Mobile Number", country "India" and no provider row give
                // "\n\nNumber: Mobile Number\n\nCountry or Destination:India\n\nOriginal Network
                // Provider: NA".
                NetworkFinder.this.message = "\n\nNumber: " + numberType + "\n\nCountry or Destination:" + country
                        + "\n\nOriginal Network Provider: " + providerText;
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                // The geocoder may wait on the network, so it runs on its own thread.
                new Thread(() -> {
                try {
                    // Asks for up to five matches; each match with both coordinates overwrites
                    // latitude and longitude, so the last such match wins.
                    List<Address> addresses = new Geocoder(NetworkFinder.this).getFromLocationName(NetworkFinder.this.location, 5);
                    if (addresses == null) {
                        return;
                    }
                    List<LatLng> coordinates = new ArrayList<>(addresses.size());
                    for (Address address : addresses) {
                        if (address.hasLatitude() && address.hasLongitude()) {
                            coordinates.add(new LatLng(address.getLatitude(), address.getLongitude()));
                            NetworkFinder.this.latitude = address.getLatitude();
                            NetworkFinder.this.longitude = address.getLongitude();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }).start();
                // Runs without waiting for the geocoding thread; the dialog uses only the number,
                // message and location set above.
                NetworkFinder.this.showMessageDialog("Number:" + number, NetworkFinder.this.message, NetworkFinder.this.location);
            }
        }

        /**
         * Posts the number as a form and returns [number, body]. The body is the page on HTTP 200,
         * "Error" on any other status, or the exception's text on failure, so once the number has
         * been read the list holds two entries.
         */
        protected ArrayList<String> queryNumberInfo(String... params) {
            ArrayList<String> list = new ArrayList<>();
            HttpURLConnection conn = null;
            try {
                String textIn = params[0];
                list.add(0, textIn);
                // The base URL can be replaced through the numberingplans.server system property;
                // the query selects the phone-number analysis page.
                URL url = new URL(System.getProperty("numberingplans.server", "https://www.numberingplans.com") + "/?page=analysis&sub=phonenr");
                // The JSONObject only holds key/value pairs for buildQuery, which turns them into
                // form encoding rather than JSON.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("i", textIn);
                postDataParams.put("button", "analyse");
                Log.e("params", postDataParams.toString());
                conn = (HttpURLConnection) url.openConnection();
                // 15-second limits for connecting and for each read; a timeout throws and ends in
                // the catch below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(NetworkFinder.this.buildQuery(postDataParams));
                // The body has to be fully written before getResponseCode waits for the reply.
                writer.flush();
                writer.close();
                os.close();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // readLine strips line breaks, so the HTML is joined into one string and a
                    // label and its cell still match across the original lines.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line);
                    }
                    in.close();
                    list.add(1, sb.toString());
                } else {
                    list.add(1, "Error");
                }
                return list;
            } catch (Exception e) {
                list.add(1, e.toString());
                return list;
            } finally {
                // Disconnects on every path, including both returns above.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Form-encodes each key and value as UTF-8 and joins the pairs with "&", in the order the keys
     * iterator yields. For keys i and button holding "+91 98" and "analyse", that gives
     * "i=%2B91+98&button=analyse".
     */
    public String buildQuery(JSONObject params) throws UnsupportedEncodingException, JSONException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);
            // The flag puts "&" only between pairs, never before the first one.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    public void showAlert(String title, String msg) {
        AlertDialog.Builder alt = new AlertDialog.Builder(this);
        // Cancelable and without buttons, so the user closes it with Back.
        alt.setCancelable(true);
        alt.setTitle(title);
        alt.setMessage(msg);
        alt.show();
    }
}
