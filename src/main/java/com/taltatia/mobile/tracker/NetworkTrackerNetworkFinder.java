/*
 * Looks up a phone number on a remote numbering-analysis web page and shows what the page reports
 * about it. The search button joins the chosen country code with the typed digits, checks for a
 * connection and starts NumberLookupTask. That task posts the number as a form in the background,
 * then on the UI thread cuts the number type, country, city and network out of the returned HTML
 * table and shows them in a dialog. The fields location and summary are shared by the parsing
 * step, a geocoder thread and that dialog. The task's constructor creates progressDialog before
 * onPreExecute shows it; onPause dismisses it and onDestroy cancels the task.
 */
package com.taltatia.mobile.tracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.hbb20.CountryCodePicker;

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
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTrackerNetworkFinder extends AppCompatActivity {

    private final String tag = NetworkTrackerNetworkFinder.class.getSimpleName();
    private ProgressDialog progressDialog;
    private NumberLookupTask task;
    /**
     * Written by the geocoder thread in showResult, from the last returned address that has both
     * coordinates.
     */
    double latitude;
    double longitude;
    /**
     * Holds the country name, replaced by the city name when one is found; it is used as the
     * geocoder query. It is only overwritten with a non-empty value, so a lookup that finds
     * neither keeps the previous lookup's place.
     */
    String location = "";
    String summary = "";
    /**
     * Only null and zero length count as empty; a string of spaces such as " " counts as not
     * empty.
     */
    public static boolean isNullOrEmpty(String string) {

        return string == null || string.length() == 0;
    }

    /**
     * Checks if string is *not* null and *not* empty.
     *
     * @param string
     *            String to be checked
     * @return <code>true</code> if string is *not* <code>null</code> and *not*
     *         empty, <code>false</code> otherwise.
     */
    public static boolean isNotEmpty(String string) {
        return !isNullOrEmpty(string);
    }
    /**
     * Returns the text between the first occurrence of open and the first occurrence of close
     * after it. It gives null when any argument is null or either marker is missing. For example,
     * str "a<b>c</td>d" with ">" and "</td>" finds ">" at index 3 and "</td>" at index 5, giving
     * "c".
     */
    public static String substringBetween(String str, String open, String close) {
        if (str == null || open == null || close == null) {
            return null;
        }
        int start = str.indexOf(open);
        if (start != -1) {
            // The search for close starts after the whole open marker, so a close that overlaps
            // open is not matched.
            int end = str.indexOf(close, start + open.length());
            if (end != -1) {
                return str.substring(start + open.length(), end);
            }
        }
        return null;
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves like the Back key.
        NetworkTrackerNetworkFinder.this.onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The no-title request must come before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_networkphone);
        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme supplies no action bar; the next two lines rely on this check.
        Objects.requireNonNull(actionBar).setTitle("Mobile Tracker for Android");
        NetworkTrackerNetworkFinder.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NetworkTrackerNetworkFinder.this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        final EditText editText = findViewById(R.id.inputMobile);
        final CountryCodePicker countryCodePicker = findViewById(R.id.ccp);
        Button btnNumberInfo = findViewById(R.id.buttonSearch);
        btnNumberInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = editText.getText().toString();
                // The picker gives the code with a leading plus, so "+1" and "5551234" make
                // "+15551234".
                String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                // Only non-empty input is looked up; empty input reaches the next branch, and both
                // remaining branches show the same "Invalid Number!" dialog.
                if(NetworkTrackerNetworkFinder.isNotEmpty(number)){
                    try {
                        String fullNumber = countryCode+number;
                        if (isNetworkAvailable()) {

                            // The task, and with it a new progress dialog, is created before the
                            // plus check, so the field is replaced even when this task never runs.
                            task = new NumberLookupTask(NetworkTrackerNetworkFinder.this);
                            // A number with no "+" anywhere has no country code, so the user is
                            // asked to pick one instead of sending the request.
                            if (!fullNumber.contains("+")) {
                                if (!NetworkTrackerNetworkFinder.this.isFinishing()) {
                                    showTimedDialog("Required", "Please select Country Code", 3000);
                                }
                            } else {
                                // Passing a String[] lets doInBackground cast its Object[]
                                // argument back to String[].
                                task.execute(new String[]{fullNumber});
                            }
                        } else {
                            Toast.makeText(NetworkTrackerNetworkFinder.this, "No Internet Connection!!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        System.out.println("Some error occured!");
                    }
                }else if(editText.getText() == null || editText.getText().length() == 0 || editText.getText().toString() == null || editText.getText().toString() == "" || TextUtils.isEmpty(number) || TextUtils.isEmpty(editText.getText().toString())){
                    if(!NetworkTrackerNetworkFinder.this.isFinishing()){
                        showTimedDialog("Error","Invalid Number!",3000);
                    }
                }else{
                    if(!NetworkTrackerNetworkFinder.this.isFinishing()) {
                        showTimedDialog("Error", "Invalid Number!", 3000);
                    }
                }
            }
        });
    }

    /**
     * Raw AsyncTask: its input is an array holding one number, and its result is a list whose
     * index 0 is that number and whose index 1 is the page body, "Error", or an exception's text.
     */
    private class NumberLookupTask extends AsyncTask {

        public NumberLookupTask(NetworkTrackerNetworkFinder numberInfoActivity) {
            // Each new task replaces the activity's progress dialog, so onPause and showResult
            // always act on the latest one.
            NetworkTrackerNetworkFinder.this.progressDialog = new ProgressDialog(
                    numberInfoActivity);
        }

        protected ArrayList queryNumberInfo(String... params) {
            ArrayList result = new ArrayList();
            HttpURLConnection conn = null;
            try {
                String number = params[0];
                // The number is stored before the request, so showResult can still title its
                // dialog with it when the request fails.
                result.add(0, number);
                // The server comes from a system property when one is set, otherwise from a
                // built-in default host; the query selects the phone-number analysis page.
                String requestUrl = System.getProperty("numberingplans.server", "https://www.numberingplans.com") + "/?page=analysis&sub=phonenr";
                URL url = new URL(requestUrl);
                JSONObject postDataParams = new JSONObject();

                // The page expects the number in field "i" and the button name "analyse";
                // buildQueryString turns these into a URL-encoded form body.
                postDataParams.put("i", number);
                postDataParams.put("button", "analyse");
                Log.e("params", postDataParams.toString());

                conn = (HttpURLConnection) url.openConnection();
                // A connect or read taking longer than 15 seconds throws, and the catch below
                // stores the exception's text as the result.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(NetworkTrackerNetworkFinder.this.buildQueryString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // A non-200 reply stores "Error", which contains neither marker phrase, so
                // showResult shows the "Unavailable!" dialog.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // readLine drops line breaks, so the whole page becomes one string, and
                    // showResult searches its table markers across that joined text.
                    while ((line = in.readLine()) != null) {

                        sb.append(line);
                    }

                    in.close();
                    result.add(1, sb.toString());
                } else {
                    result.add(1, "Error");
                }
            } catch (Exception e) {
                // The exception's text takes index 1, so showResult receives a two-item list on
                // this path too.
                result.add(1, e.toString());
            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (conn != null) conn.disconnect();
            }
            return result;
        }

        /**
         * Called from onPostExecute on the UI thread with the two-item list that queryNumberInfo
         * built.
         */
        protected void showResult(ArrayList result) {
            NetworkTrackerNetworkFinder.this.progressDialog.dismiss();
            String number = result.get(0).toString();
            String info = result.get(1).toString();
            // Either phrase means the page holds an analysis table; anything else, including
            // "Error" or exception text, leads to the "Unavailable!" dialog.
            if (info.contains("Information on phone number range")
                    || info.contains("Original network provider")) {

                // Each field is cut out in two steps. The inner call takes the row text after the
                // label cell, up to "</tr>". The outer call then takes the text from the first ">"
                // in that row up to the next "</td>", which is the content of the value cell. A
                // missing row gives null, shown as "NA".
                String numberType = (NetworkTrackerNetworkFinder.substringBetween(
                        NetworkTrackerNetworkFinder.substringBetween(info,
                                "Number billable as</td>", "</tr>"), ">",
                        "</td>"));
                // Only this exact lowercase value is reworded; any other value is shown as the
                // page gave it.
                if ("mobile number".equals(numberType)) {
                    numberType = "Mobile Number";
                }
                if (isNullOrEmpty(numberType)) {
                    numberType = "NA";
                }

                String countryName = (NetworkTrackerNetworkFinder.substringBetween(
                        NetworkTrackerNetworkFinder.substringBetween(info,
                                "Country or destination</td>", "</tr>"), ">",
                        "</td>"));
                // A found country becomes the geocoder query unless a city replaces it next.
                if (isNullOrEmpty(countryName)) {
                    countryName = "NA";
                }else{
                    location=countryName;
                }
                String cityName = (NetworkTrackerNetworkFinder.substringBetween(
                        NetworkTrackerNetworkFinder.substringBetween(info,
                                "City or exchange location</td>", "</tr>"), ">",
                        "</td>"));
                // The city, when present, overrides the country, so the geocoder gets the more
                // specific place.
                if (isNotEmpty(cityName)) {
                    location = cityName;
                }
                // The asterisk is part of the label text matched on the page.
                String network = (NetworkTrackerNetworkFinder.substringBetween(
                        NetworkTrackerNetworkFinder.substringBetween(info,
                                "Original network provider*</td>", "</tr>"), ">",
                        "</td>"));

                if (isNullOrEmpty(network)) {
                    network = "NA";
                }
                // Rebuilt on every lookup; an empty field appears as "NA", such as "Original
                // Network Provider: NA".
                summary = "\n\nNumber: " + numberType + "\n\nCountry or Destination:" + countryName
                        + "\n\nOriginal Network Provider: " + network;
                    // The geocoder may wait on the network, so it runs on its own thread. An
                    // IOException is only logged and no result is skipped; the result dialog below
                    // is shown either way.
                    new Thread(() -> {
                    try {
                        Geocoder geocoder = new Geocoder(NetworkTrackerNetworkFinder.this);
                        List<Address> addresses = geocoder.getFromLocationName(
                                location, 5);
                        // A null list ends the thread and leaves latitude and longitude unchanged.
                        if (addresses == null) {
                            return;
                        }
                        List<LatLng> geoResults = new ArrayList<LatLng>(
                                addresses.size());
                        Iterator<Address> iterator = addresses.iterator();

                        // Each address with both coordinates overwrites latitude and longitude, so
                        // the last such address wins.
                        while (iterator.hasNext()) {
                            Address addr = iterator.next();
                            if (addr.hasLatitude() && addr.hasLongitude()) {
                                geoResults.add(new LatLng(addr.getLatitude(),
                                        addr.getLongitude()));
                                latitude = addr.getLatitude();
                                longitude = addr.getLongitude();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    }).start();
                    // Shown at once, without waiting for the geocoder thread to finish.
                    NetworkTrackerNetworkFinder.this.showAlertDialog("Number:" + number, summary, location);

            }else{
                // The dialog was already dismissed above only on the other branch, so it is
                // checked and closed here.
                if (NetworkTrackerNetworkFinder.this.progressDialog != null
                        && NetworkTrackerNetworkFinder.this.progressDialog.isShowing()) {
                    NetworkTrackerNetworkFinder.this.progressDialog.dismiss();
                }
                if (!NetworkTrackerNetworkFinder.this.isFinishing()) {
                    showTimedDialog("Unavailable!",
                            "Information on this number range is not available or"+" An invalid phone number has been entered, without country code",3000);
                }}
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            // The cast holds because execute was given a String[].
            return queryNumberInfo((String[]) urls);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask calls this on the main thread and skips it after cancel, so a cancelled
            // lookup never reaches showResult.
            showResult((ArrayList<String>) result);
        }

        @Override
        protected void onPreExecute() {
            // Showing fails with BadTokenException when the window is gone; it is caught, so the
            // request still runs without a spinner.
            try {
                // The user may close the spinner with Back, but the request keeps running and its
                // result is still shown.
                NetworkTrackerNetworkFinder.this.progressDialog.setCancelable(true);
                NetworkTrackerNetworkFinder.this.progressDialog.setMessage("Loading..");
                NetworkTrackerNetworkFinder.this.progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // A lookup still running must not show its result on this closed window.
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Leaving the screen closes the spinner so it is not left attached to a paused window.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
    /**
     * Joins each key=value pair with "&", URL-encoding both parts in UTF-8 in the order keys()
     * returns them. The first flag keeps a leading "&" off, and an empty object gives "". For
     * example, i="+15551234" and button="analyse" give "i=%2B15551234&button=analyse".
     */
    public String buildQueryString(JSONObject params)
            throws UnsupportedEncodingException, JSONException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, as in airplane mode, counts as offline, as does a network that is
        // present but not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Shows a cancelable dialog and closes it after interval milliseconds with a Handler on the
     * calling thread's looper; callers pass 3000 for three seconds.
     */
    public void showTimedDialog(String title,String message,long interval) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may already have closed the dialog, so it is dismissed only while it is
                // still showing.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }, interval);
    }

    /**
     * Shows title and message with an OK button that closes the dialog.
     */
    public void showAlertDialog(String title, String msg, String urlTitle) {
        if (!this.isFinishing()) {

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(msg);

            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog =dialogBuilder.create();
            // Checked again right before showing, so no dialog is attached to a window that is
            // closing.
            if (!NetworkTrackerNetworkFinder.this.isFinishing()) {
                alertDialog.show();
            }

        }
    }
}
