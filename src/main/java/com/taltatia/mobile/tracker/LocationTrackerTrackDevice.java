/*
 * Lists the devices stored in DeviceDatabase and, when one is tracked, posts its number and stored
 * PIN to a server, then opens Device_Location at the returned coordinates. onCreate chooses an
 * add-device layout when the table is empty and the device list layout otherwise, loading a native
 * banner ad in both cases. Each row's track button runs LocationFetchTask: the request runs on a
 * background thread, the first response line comes back to handleResult on the UI thread, and it
 * is split around the "Hello" marker into latitude and longitude. The delete button removes the
 * device and rebuilds the screen. The task and activity share the progressDialog field.
 */
package com.taltatia.mobile.tracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import database.DeviceDatabase;

public class LocationTrackerTrackDevice extends AppCompatActivity
{
    /**
     * Created in onCreate; populateDeviceList, fetchPin and the row delete handler all read it, so
     * none of them may run before onCreate.
     */
    DeviceDatabase deviceDb;
    /**
     * Replaced with a new dialog in each task's onPreExecute, so it always refers to the most
     * recently started fetch.
     */
    ProgressDialog progressDialog;
    private LinearLayout adUnitView;
    private final String logTag = LocationTrackerTrackDevice.class.getSimpleName();
    private NativeBannerAd bannerAd;
    private NativeAdLayout adContainer;


    /**
     * Same ad flow as the pin details screen: build the ad, attach the listener, start an
     * asynchronous load.
     */
    private void loadBannerAd(){
        bannerAd = new NativeBannerAd(this, getString(R.string.fb_help_native));
        //Initialize the nativeAd object and load ad using loadAd method
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(logTag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (bannerAd == null || bannerAd != ad) {
                    return;
                }
                renderBannerAd(bannerAd);
                Log.d(logTag, "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(logTag, "Native ad impression logged!");
            }
        };
        NativeAdBase.NativeLoadAdConfig loadAdConfig = bannerAd.buildLoadAdConfig()
                .withAdListener(nativeAdListener)
                .build();
        bannerAd.loadAd(loadAdConfig);
    }

    /**
     * Raw AsyncTask whose execute must get a String array of exactly three items in this order:
     * number, PIN, request URL.
     */
    public class LocationFetchTask extends AsyncTask {

        /**
         * Returns one of three shapes: the first response line on HTTP 200, "false : " plus the
         * code otherwise, or "Exception: " plus the message on any failure.
         */
        protected String requestLocation(String... params) {
            HttpURLConnection conn = null;
            try {
                String number = params[0];
                String pin = params[1];
                String path = params[2];
                URL myURLRequest = new URL(path);
                //Parameters to send to the php page.
                JSONObject postparams = new JSONObject();
                postparams.put("number", number);
                postparams.put("pin", pin);
                //Initialize the connection.
                conn = (HttpURLConnection) myURLRequest.openConnection();
                // Each of connect and read gets up to 15 seconds before an exception is thrown
                // into the catch below.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");

                //Enable input and output. Enabling output sets request method to POST.
                conn.setDoInput(true);
                conn.setDoOutput(true);

                //Send the post parameters.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Sends the JSON pairs as a form-encoded body, e.g. number=555&pin=12, with pairs
                // in the order JSONObject.keys yields them.
                writer.write(buildQueryString(postparams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // Only 200 counts as success; a 404, for example, yields "false : 404".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    //Only the first line of the response is read into the StringBuffer.
                    StringBuffer response = new StringBuffer("");
                    // Only the first line is kept; any further lines in the body are discarded.
                    if ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();
                    //Return a string representation of the StringBuffer with the response data.
                    return response.toString();
                }
                else {
                    return "false : "+responseCode;
                }


            }

            catch (Exception e){
                // This catch runs on the background thread, so the toast is posted to the main
                // looper instead of being shown directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error Occurred: Try again later",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // The exception text is still returned, so handleResult receives and parses it
                // like any other response.
                return "Exception: " + e.getMessage();
            }
            finally {
                if (conn != null) conn.disconnect();
            }


        }

        /**
         * Runs on the UI thread. For "12.5Hello77.1", lati becomes "12.5" and longi "77.1", and
         * Device_Location opens at those coordinates.
         */
        protected void handleResult(String result) {
            /*
            result:
            "lat" + "Hello" + "long"
             */
            // Dismiss the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try
            {
                // An empty string means a 200 response with no first line; every other response
                // goes on to be split.
                if(!("").equals(result)) {
                    final String lati, longi;
                    // When "Hello" is absent, as in "false : 404", substringBefore returns the
                    // whole string and substringAfter returns "", so openDeviceLocation shows its
                    // location-not-available toast.
                    lati = LocationTrackerTrackDevice.substringBefore(result, "Hello");
                    longi = LocationTrackerTrackDevice.substringAfter(result, "Hello");
                    openDeviceLocation(lati, longi);
                }
                else
                    Toast.makeText(LocationTrackerTrackDevice.this, "Temporary error. Try again!", Toast.LENGTH_LONG).show();
            }

            catch (Exception e)
            {
                Toast.makeText(LocationTrackerTrackDevice.this, "Temporary error. Try again!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            dismissProgressDialog();


        }
        @Override
        protected Object doInBackground(Object [] params)
        {
            // execute received a real String[], so the varargs array here has that runtime type
            // and the cast succeeds.
            return requestLocation(((String [])params));
        }
        @Override
        protected void onPostExecute(Object result)
        {
            // Called on the UI thread, which is why handleResult can touch the dialog and show
            // toasts directly.
            handleResult((String)result);
        }
        @Override
        protected void onPreExecute()
        {
            //set message of the dialog;
            progressDialog = new ProgressDialog(LocationTrackerTrackDevice.this);
            // Back can dismiss the spinner, but the request keeps running and its result is still
            // handled.
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }

    /**
     * For ("12Hello34", "Hello") returns "34". A null or empty str comes back unchanged, a null or
     * absent marker gives "", and an empty marker returns the whole string because indexOf("") is
     * 0.
     */
    public static String substringAfter(String str, String exp) {
        if (isNullOrEmpty(str)) return str;
        if (exp == null) return "";
        int found = str.indexOf(exp);
        return found == -1 ? "" : str.substring(found + exp.length());
    }
    /**
     * For ("12Hello34", "Hello") returns "12". A null or empty str or a null marker returns str,
     * an empty marker gives "", and an absent marker returns the whole string.
     */
    public static String substringBefore(String str, String expt) {
        if (isNullOrEmpty(str) || expt == null) return str;
        if (expt.length() == 0) return "";
        int found = str.indexOf(expt);
        if (found == -1) return str;
        return str.substring(0, found);
    }
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
    /**
     * Reads every PHONE_NUMBER from the database and binds one row per number to the list view,
     * including each row's delete and track handlers.
     */
    private void populateDeviceList()
    {
        String  numberList [] = new String [] {};
        //Open the database and get all the values.
        Cursor numberCursor = deviceDb.getAllDevices();
        // With no rows numberList stays empty, so the adapter below reports zero items and the
        // list shows nothing beyond this toast.
        if(numberCursor.getCount() == 0) {
            Toast.makeText(this, "Please add New Device in menu to track the location!", Toast.LENGTH_LONG).show();
        }
        else {

            List<String> list = new ArrayList<String>();


            while (numberCursor.moveToNext())
                list.add(numberCursor.getString((numberCursor.getColumnIndex("PHONE_NUMBER"))));
            numberList = list.toArray(new String[list.size()]);


        }
        numberCursor.close();


        //display item in UI
        ArrayList<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        // listItems runs parallel to numberArray; getItem returns these maps, and the item click
        // listener reads their "title" entry.
        for (String s : numberList) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("imageId", R.mipmap.ic_launcher);
            listItem.put("title", s);
            listItems.add(listItem);
        }
        final String [] numberArray = numberList;
        //Create the list adapter
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return numberArray.length;}
            @Override
            public Object getItem(int position) {return listItems.get(position);}
            @Override
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Recycled rows are reused, but the text and both click listeners are set again on
                // every call, so a row always acts on the number at its current position.
                if(convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getApplication());
                    convertView = inflater.inflate(
                            R.layout.location_tracker_track_device_list, null);
                }

                final ImageView imgView = convertView.findViewById(R.id.baseUserImage);
                final TextView txtView = convertView.findViewById(R.id.baseUserTitle);
                imgView.setImageResource(R.drawable.device_location_phone);
                // Captured per bind so the delete and track handlers below use this row's number.
                final String s = numberArray[position];
                txtView.setText(s);
                //Delete an item from the database if user clicks the delete button for that item.
                ((Button)convertView.findViewById(R.id.delete_item)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(deviceDb.deleteDevice(s))
                        {

                            Toast.makeText(LocationTrackerTrackDevice.this, s + " Deleted from list", Toast.LENGTH_SHORT).show();
                            // Replacing the content view discards the current list and ad
                            // container, then the list is rebuilt only while devices remain;
                            // removing the last device leaves the empty list layout rather than
                            // the add-device layout.
                            setContentView(R.layout.location_tracker_track_device);
                            Cursor remaining = deviceDb.getAllDevices();
                            if(remaining.getCount() != 0) {
                                populateDeviceList();
                            }
                            remaining.close();
                        }
                        else
                            Toast.makeText(LocationTrackerTrackDevice.this, s + " Not deleted from list", Toast.LENGTH_SHORT).show();

                    }
                });
                //Run the location fetch task if user clicks the track button for that item.
                ((Button)  convertView.findViewById(R.id.trackButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked before starting the task, so with no connection no request is
                        // sent and no dialog appears.
                        if(!isNetworkAvailable())
                            Toast.makeText(LocationTrackerTrackDevice.this, "No internet connection!", Toast.LENGTH_LONG).show();
                        else
                        {
                            String number, pin;
                            number = s;
                            // The PIN comes from the local database for this number, not from the
                            // server.
                            pin = fetchPin(number);
                            LocationFetchTask task = new LocationFetchTask();
                            task.execute(new String[]{number, pin, System.getProperty("tracker.server", "https://tracker.example") + "/Apps/MobileTrackerforAndroid/getloc.php"});
                        }
                    }
                });
                return convertView;
            }

        };

        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The cast succeeds because getItem returns the HashMap entries built in
                // listItems.
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                String result = (String) map.get("title");
                Toast.makeText(LocationTrackerTrackDevice.this, "You select item is  " + result,
                        Toast.LENGTH_SHORT).show();
            }

        });

    }
    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Returns false when there is no active network, and otherwise that network's connected state.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }
    /**
     * Returns the PIN column of the first matching row, "" with a toast when there is no row, or
     * "Exception: " plus the message on failure; that value is then sent as the PIN.
     */
    private String fetchPin(String number)
    {
        try
        {
            Cursor c;
            String pin = "";

            c = deviceDb.getDevice(number);
            // Positioning happens before the count check; the read in the else branch runs only
            // when a row exists.
            c.moveToFirst();
            if(c.getCount() == 0)
                Toast.makeText(this, "Temporary Error. Try Again", Toast.LENGTH_LONG).show();
            else
                pin = c.getString(c.getColumnIndex("PIN"));
            if(!c.isClosed())
                c.close();
            return pin;
        }
        catch (Exception e)
        {
            return "Exception: " + e.getMessage();
        }
    }
    /**
     * Same rendering as on the pin details screen: reset registration, inflate the unit into the
     * container, fill its fields, register the title and button for clicks.
     */
    private void renderBannerAd(NativeBannerAd nativeBannerAd) {
        nativeBannerAd.unregisterView();
        adContainer = findViewById(R.id.native_banner_ad_container);
        //set the view of that ad to be adUnitView and also display call to action(CTA)
        LayoutInflater inflater = LayoutInflater.from(this);
        adUnitView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_unit, adContainer,
                false);
        adContainer.addView(adUnitView);
        //put the ad options view into its container
        RelativeLayout adChoiceContainer = adUnitView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd,
                adContainer);
        adChoiceContainer.removeAllViews();
        adChoiceContainer.addView(adOptionsView, 0);

        TextView title = adUnitView.findViewById(R.id.native_ad_title);
        TextView socialContext = adUnitView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredContext = adUnitView.findViewById(R.id.native_ad_sponsored_label);
        MediaView mediaView = adUnitView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adUnitView.findViewById(R.id.native_ad_call_to_action);

        //set all the text view and media
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        title.setText(nativeBannerAd.getAdvertiserName());
        socialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredContext.setText(nativeBannerAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(title);
        clickableViews.add(nativeAdCallToAction);
        nativeBannerAd.registerViewForInteraction(adUnitView, mediaView, clickableViews);
    }
    /**
     * Empty coordinates give a toast posted to the main looper. Non-numeric text, such as an
     * "Exception: ..." response, throws NumberFormatException, which is only printed, so nothing
     * opens.
     */
    public void openDeviceLocation(String lati, String longi)
    {
        try
        {
            if(lati.isEmpty() || longi.isEmpty()) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Location not available for this device! Try again!",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else
            {
                double lat = Double.parseDouble(lati);
                double lon = Double.parseDouble(longi);
                Bundle bundle = new Bundle();
                // Coordinates travel to Device_Location as double extras under the keys "lat" and
                // "lon".
                bundle.putDouble("lat", lat);
                bundle.putDouble("lon", lon);
                Intent i = new Intent(this, Device_Location.class);
                i.putExtras(bundle);
                startActivity(i);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * Joins URL-encoded key=value pairs with "&" in key-iteration order. For number "+1 555" and
     * pin "12" it gives number=%2B1+555&pin=12; an empty object gives "".
     */
    public String buildQueryString(JSONObject params)
            throws UnsupportedEncodingException, JSONException
    {
        StringBuilder result = new StringBuilder();
        // The flag puts "&" only between pairs, never before the first one.
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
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
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Must exist before the count check below and before populateDeviceList.
        deviceDb = new DeviceDatabase(this);

        //If there is no entry in the database, display no pins to show and add device view with phone number, pin view.
        Cursor devices = deviceDb.getAllDevices();
        int deviceCount = devices.getCount();
        devices.close();
        if(deviceCount == 0)
        {
                // The empty-table branch shows the add-device info layout with only the action bar
                // and ad set up; no list is populated.
                setContentView(R.layout.location_tracker_add_device_info);
                getSupportActionBar().setTitle("Location Tracker");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // Facebook Ads
                loadBannerAd();
        }

        //If there are entries in the database, display it in the listview.
        else
        {

                // The layout must be set before populateDeviceList, because it looks up R.id.list
                // in this view tree.
                setContentView(R.layout.location_tracker_track_device);
                getSupportActionBar().setTitle("Location Tracker");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // Facebook Ads
                loadBannerAd();
                populateDeviceList();
        }

    }


}
