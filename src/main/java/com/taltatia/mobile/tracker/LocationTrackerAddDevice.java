/*
 * Adds another phone to the local tracked-device list once the server confirms its PIN. When Add
 * is pressed, the typed number and PIN are saved to the "MobileTracker_tmp" preferences. An
 * AddDeviceTask then posts only the number, form-encoded, on a shared five-thread pool and hands
 * the first line of a 200 reply back to the main thread. addDevice rereads the saved pair, matches
 * the reply against the PIN and inserts the number into DeviceDatabase unless it is already
 * stored, so the preferences must be written before the task starts. The screen also loads a
 * banner ad, offers a support email and opens the tracking screen.
 */
package com.taltatia.mobile.tracker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import database.DeviceDatabase;

/**
 * Screen holding the add-device form; onCreate wires every listener, and the network work lives in
 * the inner AddDeviceTask.
 */
public class LocationTrackerAddDevice extends AppCompatActivity {
    /**
     * Opened in onCreate; getDeviceNumbers reads from it and addDevice writes to it, so both need
     * onCreate to have run first.
     */
    DeviceDatabase database;
    /**
     * Form fields, cleared by the Clear button and whenever handleResult gets an empty reply.
     */
    EditText phoneInput, pinInput;
    private AdView adView;
    private final String tag = LocationTrackerAddDevice.class.getSimpleName();

    /**
     * Bound to the floating button; finish() drops this screen from the back stack, so going back
     * from the tracking screen does not land here again.
     */
    private void openTrackDevice(View view){
        Intent intent = new Intent(LocationTrackerAddDevice.this, LocationTrackerTrackDevice.class);
        startActivity(intent);
        finish();
    }

    /**
     * Points adView at the banner in the inflated layout, so it has to run after setContentView,
     * then requests an ad with an empty AdRequest.
     */
    private void loadAd() {
        adView = new AdView(LocationTrackerAddDevice.this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * Completion callback for MobileAds.initialize; the status it receives is ignored.
     */
    private static void onMobileAdsInit(InitializationStatus initializationStatus) {
    }

    /**
     * Walks the cursor from getAllDevices and collects the PHONE_NUMBER column of each row in
     * cursor order. The cursor is closed before returning, and an empty table gives a zero-length
     * array.
     */
    private String[] getDeviceNumbers() {
        Cursor numbers = database.getAllDevices();
        List<String> deviceNumbers = new ArrayList<>();
        while(numbers.moveToNext()) {
            deviceNumbers.add(numbers.getString(numbers.getColumnIndex("PHONE_NUMBER")));
        }
        numbers.close();
        return deviceNumbers.toArray(new String[deviceNumbers.size()]);
    }

    /**
     * Opens an email app through ACTION_SEND with the message/rfc822 type, filling recipient,
     * subject and a question list for the user to answer. When no app can take the intent,
     * ActivityNotFoundException becomes a toast instead of a crash.
     */
    private void sendSupportEmail(View view){
        Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Mobile Tracker for Android - Add Device Issue");
            intent.putExtra(Intent.EXTRA_TEXT, "Please provide the following details to help us resolve the issue:\n\n" +
                    "1. Mobile Device Model:\n\n" +
                    "2. Android Version on your device:\n\n" +
                    "3. Were you able to add the device successfully using the 'Add Device' feature? (Yes/No):\n\n" +
                    "4. Was the added device (account) created by your friend or family member? (Yes/No):\n\n" +
                    "5. Are you using the latest version of this app? (Yes/No):\n\n" +
                    "6. Additional comments (if any):");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_LONG).show();
        }
    }

    // executor channel created for running task on separate thread
    private static final Executor executor = Executors.newFixedThreadPool(5);
    /**
     * One instance per Add press: start shows its dialog on the UI thread and postRequest runs on
     * the pool. The outcome returns through main-looper posts to showToast or dismissAndHandle.
     */
    public class AddDeviceTask {

        /**
         * Created with the activity as context; shown by start and dismissed by whichever of
         * showToast or dismissAndHandle ends the request.
         */
        LoadingDialog progressDialog;

        public AddDeviceTask() {
            progressDialog = new LoadingDialog(LocationTrackerAddDevice.this);
        }

        // function which dismisses the loading dialog and shows toast on UI thread but note this method is called from executed separate thread
        private void showToast(final Context ctx, final String textTobeShown) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The check keeps dismiss from running on a dialog that is already closed.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ctx, textTobeShown, Toast.LENGTH_LONG).show();
                }
            });
        }

        // function which parses http response - add device method is called from here to add entered location tracker device
        private void handleResult(Context ctx, String result){
            // Trimming makes a reply of only spaces count as empty, so such a reply takes the
            // error branch below.
            result = result.trim();
            try {
                // Any non-empty reply goes to addDevice, which does the PIN comparison itself; an
                // empty reply shows the error toast and clears both fields for a new attempt.
                if(!"".equals(result) && !result.isEmpty()) {
                    addDevice(result);
                } else {
                        Toast.makeText(LocationTrackerAddDevice.this, "Error: Enter correct mobile Number and pin!", Toast.LENGTH_LONG).show();
                        phoneInput.setText("");
                        pinInput.setText("");
                }
            } catch (NullPointerException e){
                e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LocationTrackerAddDevice.this, "Error: Enter correct mobile Number and pin!", Toast.LENGTH_LONG).show();
                        }
                    });
                    phoneInput.setText("");
                    pinInput.setText("");
            }
        }

        // function which dismisses progressbar
        private void dismissAndHandle(Context ctx, String result){
            if ( progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
            handleResult(ctx, result);
        }

        /// function which processes http post request
        private void postRequest(String postUrl, String phoneNum, final Context ctx){
            HttpURLConnection conn = null;
            try {
                // create url instance
                URL url = new URL(postUrl);
                // json object which stores parameter data in key value pair
                JSONObject postData = new JSONObject();
                postData.put("number", phoneNum);
                Log.e("params", postData.toString());

                conn = (HttpURLConnection)url.openConnection();
                // 15000 ms gives 15 seconds each for reading and for connecting before a timeout
                // exception reaches the catch below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput(true) is required before getOutputStream can be used to write the
                // request body.
                conn.setDoOutput(true);

                OutputStream outputStream= conn.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
                );

                bufferedWriter.write(buildQuery(postData));
                bufferedWriter.flush();
                // The body is flushed and the streams closed before getResponseCode, which sends
                // the request and waits for the status line.
                bufferedWriter.close();
                outputStream.close();

                int code = conn.getResponseCode();
                if(code == HttpURLConnection.HTTP_OK){
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream())
                    );
                    StringBuffer stringBuffer = new StringBuffer();

                    // only the first line of the response is read
                    String line = bufferedReader.readLine();

                    // An empty body makes readLine return null, leaving result as "", which
                    // handleResult sends to its error branch.
                    if(line != null){ stringBuffer.append(line); }

                    bufferedReader.close();

                    String result = stringBuffer.toString();

                    // dismissing the loading dialog and handling the result are posted to the UI thread
                    new Handler(Looper.getMainLooper()).post(() -> dismissAndHandle(ctx, result));
                }
                else{
                    showToast(ctx, "HTTP error: " + code);
                }

            } catch (Exception e){
                showToast(ctx, "Error Occurred: Try again later: " + e.getMessage());
            } finally {
                // Runs on every path, including the HTTP-error and exception cases.
                if (conn != null) conn.disconnect();
            }
        }

        // public method which is called from parent, which shows loading dialog box and starts executing thread
        public void start(Context ctx, String phoneNum, String url) {
            progressDialog.setMessage("Loading..");
            progressDialog.show();
            executor.execute(() -> {
                postRequest(url, phoneNum, ctx);
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why the window is set
        // up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.location_access_add_device);

        // Initialization is started before loadAd requests the first ad.
        MobileAds.initialize(this, LocationTrackerAddDevice::onMobileAdsInit);

        // requireNonNull throws at once if the theme supplies no action bar, so the two calls
        // below rely on this check.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Location Tracker");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        loadAd();

        // getting our edit texts, buttons and text views.
        database = new DeviceDatabase(this);
        phoneInput = findViewById(R.id.idEdtPhoneNumberTextView);
        pinInput = findViewById(R.id.idEdtPinTextView);
        Button addDeviceBtn = findViewById(R.id.idBtnAdd);
        Button clearBtn = findViewById(R.id.idBtnClear);
        TextView connectivityQueryTxtView = findViewById(R.id.connectivityIssueQueryLabelTxtView);
        TextView supportEmailTxtView = findViewById(R.id.idTVEmail);
        // All three spans cover the whole string, so the address text is underlined, bold and
        // italic together.
        SpannableString s = new SpannableString("support@mail.example\n\n");
        s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
        supportEmailTxtView.setText(s);

        // Tapping the address text opens sendSupportEmail.
        supportEmailTxtView.setOnClickListener(this::sendSupportEmail);
        connectivityQueryTxtView.setText("Support:\n\n\u2022 If you face any issues while adding a number, please click the email link below to provide details for assistance.\n");

        // adding on click listener for our button.
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // clearing the edit texts.
                phoneInput.setText("");
                pinInput.setText("");
            }
        });
        // adding on click listener for our button.
        addDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only attempted when isNetworkAvailable reports a connection;
                // otherwise only a toast appears.
                if(!isNetworkAvailable())
                    Toast.makeText(LocationTrackerAddDevice.this, "No internet connection!", Toast.LENGTH_LONG).show();
                else {
                    // getting data from edit texts.
                    String phoneNum = phoneInput.getText().toString();
                    String pin = pinInput.getText().toString();
                    // Inputs are not trimmed, so a field holding only spaces still passes this
                    // check.
                    if (!phoneNum.isEmpty() && !pin.isEmpty()) {

                        // The pair is saved before the task starts because addDevice reads it back
                        // from these preferences rather than receiving it. apply writes in the
                        // background, but the values are readable from the same preferences at
                        // once.
                        SharedPreferences.Editor editor = getSharedPreferences("MobileTracker_tmp", MODE_PRIVATE).edit();
                        editor.putString("tmpphoneNum", phoneNum);
                        editor.putString("tmppin", pin);

                        editor.apply();

                        // Only the number goes to the server; the base URL comes from the
                        // tracker.server system property when set, otherwise from the default
                        // given here.
                        new AddDeviceTask().start(
                                LocationTrackerAddDevice.this,
                                phoneNum,
                                System.getProperty("tracker.server", "https://server.example") + "/Apps/MobileTrackerforAndroid/getdata.php"
                        );
                    } else {
                        Toast.makeText(LocationTrackerAddDevice.this, "Enter mobile number and pin!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The floating button leads to the tracking screen through openTrackDevice.
        FloatingActionButton trackBtn = findViewById(R.id.floating_action_button);
        trackBtn.setOnClickListener(this::openTrackDevice);
    }

    // compares the pin returned by the server with the entered pin and adds the device to the tracked list
    public void addDevice(String data){
        data = data.trim();

        SharedPreferences pref = getSharedPreferences("MobileTracker_tmp", MODE_PRIVATE);
        // Defaults of "" apply when nothing was saved; an empty PIN can then only match an empty
        // reply, which the next check already rejects.
        String phoneNum = pref.getString("tmpphoneNum", "");
        String pin = pref.getString("tmppin", "");

        if(data.equals("") || data.isEmpty()){
            Toast.makeText(LocationTrackerAddDevice.this, "Enter Correct Mobile Number and Password or Try Again !", Toast.LENGTH_SHORT).show();
        } else {
            pin = pin.trim();
            data = data.trim();
            if(pin.equalsIgnoreCase(data)) {
                String[] deviceNumbers = getDeviceNumbers();
                boolean isPresent = false;
                // The loop does not stop at a match, so a number stored twice shows the toast
                // twice.
                for (int i =0; i<deviceNumbers.length; i++) {
                    if (deviceNumbers[i].equals(phoneNum)) {
                        Toast.makeText(LocationTrackerAddDevice.this, "Device already exists in Track Device list!!", Toast.LENGTH_SHORT).show();
                        isPresent = true;
                    }
                }
                if(!isPresent) {
                    // The stored PIN is the server's reply, so its letter case follows the server
                    // rather than what was typed; a false return from insertDevice gives the
                    // not-added toast.
                    if (database.insertDevice(phoneNum, data)) {
                        Toast.makeText(LocationTrackerAddDevice.this, "Success! Device added to Track Device list!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LocationTrackerAddDevice.this, "Not added to Track Device list", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(LocationTrackerAddDevice.this, "Enter Correct Mobile Number and Password or Try Again !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // build query from json data
    public String buildQuery(JSONObject params) throws UnsupportedEncodingException, JSONException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key = itr.next();
            Object value = params.get(key);

            if (first) {
                first = false;
            } else{
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    // method to check network availability in device
    public boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if(networkInfo != null){
            return networkInfo.isConnected();
        }
        return false;
    }

}
