/*
 * Registers a phone number and PIN to track. After a connectivity check, the number is posted to a
 * server, and the first line of the reply is compared with the entered PIN; on a match the pair is
 * saved in the local device database unless that number is already there. The number and PIN reach
 * addDevice through a private SharedPreferences file, because the background task carries only the
 * number and the URL. SendRequestTask does the POST off the main thread and hands its string
 * result to handleResult on the main thread. A native banner ad is requested during onCreate and
 * inflated into its container once it loads.
 */
package com.taltatia.mobile.tracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

import database.DeviceDatabase;

public class Location_Tracker_Add_Device extends AppCompatActivity {

    EditText phoneNumberField;
    EditText pinField;
    DeviceDatabase databaseHelper;
    /**
     * Log tag used by the ad listener.
     */
    private final String tag = Location_Tracker_Add_Device.class.getSimpleName();
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adContainer;
    private LinearLayout adLayout;

    /**
     * Reads the PHONE_NUMBER column of every stored device into an array and closes the cursor; an
     * empty table gives a zero-length array. addDevice uses it for its duplicate check.
     */
    private String[] getPhoneNumbers() {
        Cursor cursor = databaseHelper.getAllDevices();
        List<String> numbers = new ArrayList<>();
        while (cursor.moveToNext()) {
            @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
            numbers.add(number);
        }
        cursor.close();

        return numbers.toArray(new String[numbers.size()]);
    }

    /**
     * Called from onAdLoaded with the ad that just loaded. unregisterView first detaches views
     * from any earlier registration. The ad unit layout is then inflated and added to the
     * container, its choices view, texts and icon are filled, and the title and call-to-action are
     * registered as click targets. Each call adds one more ad layout to the container.
     */
    private void showNativeAd(NativeBannerAd nativeBannerAd) {
        nativeBannerAd.unregisterView();
        // Add the ad unit layout to the native banner ad container
        adContainer = findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        adLayout = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer, false);
        adContainer.addView(adLayout);

        // Add the AdOptionsView
        RelativeLayout adChoicesContainer = adLayout.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        TextView nativeAdTitle = adLayout.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adLayout.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adLayout.findViewById(R.id.native_ad_sponsored_label);
        MediaView nativeAdIconView = adLayout.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adLayout.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeBannerAd.registerViewForInteraction(
                adLayout, nativeAdIconView, clickableViews);

    }

    /**
     * Creates a fresh ad object and stores it in the field before loading. The listener compares
     * each loaded ad with that field, so a load finishing for an object that has since been
     * replaced is ignored.
     */
    private void loadNativeAd() {

        // Instantiate a NativeBannerAd object.
        nativeBannerAd = new NativeBannerAd(this, getString(R.string.fb_help_native));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(tag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
                Log.e(tag, "Native ad failed to load: " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Ad into Container
                showNativeAd(nativeBannerAd);
                Log.d(tag, "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(tag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(tag, "Native ad impression logged!");
            }
        };

        // Request an ad
        nativeBannerAd.loadAd(
                nativeBannerAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The ad load starts before the rest of the UI is wired. databaseHelper is created here and
     * must exist before addDevice calls getPhoneNumbers.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_tracker_add_device);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setTitle("Location Tracker");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        loadNativeAd();

        databaseHelper = new DeviceDatabase(this);

        phoneNumberField = findViewById(R.id.add_phone_number);
        pinField = findViewById(R.id.add_pin_number);
        Button insertButton = findViewById(R.id.insertButton);

        Button clearButton = findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneNumberField.setText("");
                pinField.setText("");
            }
        });
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable()) {
                    Toast.makeText(Location_Tracker_Add_Device.this, "No internet connection!", Toast.LENGTH_LONG).show();
                } else {
                    String phoneNumber = phoneNumberField.getText().toString();
                    String pinNumber = pinField.getText().toString();
                    // The only check on the input is that both fields are non-empty; no format is
                    // enforced.
                    if (phoneNumber.isEmpty() || pinNumber.isEmpty()) {
                        Toast.makeText(Location_Tracker_Add_Device.this, "Enter mobile number and pin!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The task carries only the number and the URL, so the pair is stored here for
                    // addDevice to read back when the reply arrives. A second click before that
                    // reply overwrites it.
                    SharedPreferences tmp = getSharedPreferences("MobileTracker_tmp", MODE_PRIVATE);
                    SharedPreferences.Editor editor = tmp.edit();
                    editor.putString("tmpphoneNum", phoneNumber);
                    editor.putString("tmppin", pinNumber);
                    editor.apply();
                    // The server base comes from a system property with a fixed fallback, and the
                    // path is appended to it.
                    String sendUrl = System.getProperty("tracker.server", "https://tracker.example") + "/getdata.php";
                    // execute runs doInBackground on a background thread, and this array arrives
                    // there as the params.
                    new SendRequestTask().execute(new String[]{phoneNumber, sendUrl});
                }
            }
        });
        TextView read = findViewById(R.id.read);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Location_Tracker_Add_Device.this, LocationTrackerInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on the main thread with the server reply. It passes only when the trimmed reply equals
     * the saved PIN ignoring case; for example, a reply of "1234" matches an entered " 1234" after
     * both are trimmed. Numbers are then checked for duplicates, and insertDevice stores the
     * number together with the reply, not the typed PIN.
     */
    public void addDevice(String result) {
        String response = result.trim();
        SharedPreferences getdata = getSharedPreferences("MobileTracker_tmp", MODE_PRIVATE);
        String phoneNumber = getdata.getString("tmpphoneNum", "");
        String pin = getdata.getString("tmppin", "");
        // Both tests check for a non-empty reply; handleResult has already sent empty replies
        // elsewhere.
        if (!"".equals(response) || !response.isEmpty()) {
            response = response.trim();
            if (response.equalsIgnoreCase(pin.trim())) {
                String[] phNums = getPhoneNumbers();
                boolean devExist = false;
                // Comparison is exact string equality, so "012 345" and "012345" count as
                // different numbers. A match only sets the flag and shows a toast, and the insert
                // is skipped.
                for (int i = 0; i < phNums.length; i++) {
                    if ((phNums[i]).equals(phoneNumber)) {
                        devExist = true;
                        Toast.makeText(Location_Tracker_Add_Device.this, "Device already exists in Track Device list!!", Toast.LENGTH_SHORT).show();
                    }
                }
                if (!devExist) {
                    boolean insertData = databaseHelper.insertDevice(phoneNumber, response);
                    if (insertData) {
                        Toast.makeText(Location_Tracker_Add_Device.this, "Success! Device added to Track Device list!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Location_Tracker_Add_Device.this, "Not added to Track Device list", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(Location_Tracker_Add_Device.this, "Enter Correct Mobile Number and Password or Try Again !", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(Location_Tracker_Add_Device.this, "Enter Correct Mobile Number and Password or Try Again !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline.
     * Only the device's connection state is checked, not whether the server can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Raw AsyncTask, so params and result are typed as Object. doInBackground casts the params to
     * String[], and onPostExecute casts the result back to String.
     */
    public class SendRequestTask extends AsyncTask {

        protected void onPreExecute() {
        }

        /**
         * Posts the number as a form-encoded body with 15-second connect and read timeouts. It
         * returns the first line of a 200 response, "false : <code>" for any other status, or
         * "Exception: <message>" when any step throws. handleResult tells these cases apart by
         * their prefixes, and the finally block disconnects in every case.
         */
        protected String postRequest(String... postData) {
            HttpURLConnection conn = null;
            try {
                String phno = postData[0];
                String urltest = postData[1];

                URL url = new URL(urltest);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("number", phno);
                Log.e("params", postDataParams.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                // Only status 200 counts as a reply; any other code, including other 2xx codes,
                // takes the "false" branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line;
                    // only the first line of the response is used
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    br.close();
                    return sb.toString();
                } else {
                    return ("false : " + responseCode);
                }
            } catch (Exception e) {
                return ("Exception: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        /**
         * Turns each key of the JSON object into key=value, URL-encoding both sides as UTF-8 and
         * joining the pairs with &. For example, {"number":"+1 555"} becomes number=%2B1+555.
         */
        public String encodeParams(JSONObject params) throws UnsupportedEncodingException, JSONException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();

            while (itr.hasNext()) {

                String key = itr.next();
                Object value = params.get(key);

                // The flag places & only between pairs, never before the first one.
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

        /**
         * Runs on the main thread after the POST. An empty reply shows a toast and clears both
         * fields. A reply starting with one of postRequest's error prefixes is shown as is.
         * Anything else, including a server line that happens to begin with those prefixes, is
         * sent to addDevice only when it lacks them.
         */
        protected void handleResult(String result) {
            String response;
            response = result.trim();
            try {
                if ("".equals(response) || response.isEmpty()) {
                    Toast.makeText(Location_Tracker_Add_Device.this, "Error: Enter correct mobile Number and pin!", Toast.LENGTH_LONG).show();
                    phoneNumberField.setText("");
                    pinField.setText("");
                } else if (response.startsWith("false : ") || response.startsWith("Exception: ")) {
                    // an HTTP error or a failed request, not a reply from the server
                    Toast.makeText(Location_Tracker_Add_Device.this, response, Toast.LENGTH_LONG).show();
                } else {
                    addDevice(response);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Location_Tracker_Add_Device.this, "Error: Enter correct mobile Number and pin!", Toast.LENGTH_LONG).show();
                    }
                });
                phoneNumberField.setText("");
                pinField.setText("");
            }

        }

        @Override
        protected Object doInBackground(Object[] param) {
            // The String[] given to execute arrives as this array and is cast back before use.
            return postRequest((String[]) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }
}
