/*
 * Shows the main menu, where each button opens its screen, along with a one-time account form that
 * saves this phone's number and PIN to shared preferences. onCreate pairs the two static arrays by
 * index to set the click listeners. It then hides the form if a number is already stored, or saves
 * the typed values when the create button is pressed.
 */
package com.taltatia.mobile.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

/**
 * The main screen: creates this phone's account on first open, then opens each tool.
 */
public class MobileTrackerActivity extends AppCompatActivity {

    /**
     * BUTTONS and SCREENS are parallel: the button at index i opens the screen at index i, so both
     * arrays need the same order and length; index 3, trackMobileDevice, opens
     * LocationTrackerTrackDevice.
     */
    private static final int[] BUTTONS = {R.id.thisDeviceLocation, R.id.thisDevicePin,
            R.id.addMobileDevice, R.id.trackMobileDevice, R.id.currentLocationAddress,
            R.id.findAddressLatLon, R.id.findLocationAddress, R.id.currentLocationMap,
            R.id.phoneNumberLookup, R.id.simNetworkDetails, R.id.howToUse, R.id.supportMail};
    private static final Class<?>[] SCREENS = {LocationTrackerMobileLocation.class,
            Location_Tracker_Pin_Details.class, LocationTrackerAddDevice.class,
            LocationTrackerTrackDevice.class, AddressTrackerCurrentLocationAddress.class,
            AddressTrackerFindAddressLatLon.class, Address_Tracker_Find_Location_Address.class,
            CurrentLocationMap.class, NetworkTrackerNetworkFinder.class, SIMInfo.class,
            LocationTrackerAppInfo.class, LocationTrackerInfoActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_tracker);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Mobile Tracker for Android");

        for (int i = 0; i < BUTTONS.length; i++) {
            // Copied into a local so each lambda captures this iteration's class; the changing
            // loop counter itself cannot be captured.
            Class<?> screen = SCREENS[i];
            findViewById(BUTTONS[i]).setOnClickListener(v -> startActivity(new Intent(this, screen)));
        }

        // The account is this phone's mobile number and PIN, asked for once.
        SharedPreferences prefs = getSharedPreferences("file", MODE_PRIVATE);
        View accountForm = findViewById(R.id.accountForm);
        // Only the key's presence counts, so after one save the form stays hidden on every later
        // launch.
        if (prefs.contains("phoneNum")) {
            accountForm.setVisibility(View.GONE);
        }
        EditText numberInput = findViewById(R.id.accountNumber);
        EditText pinInput = findViewById(R.id.accountPin);
        findViewById(R.id.createAccount).setOnClickListener(v -> {
            String number = numberInput.getText().toString().trim();
            String pin = pinInput.getText().toString().trim();
            // Inputs are trimmed first, so whitespace-only entries count as empty and nothing is
            // saved.
            if (number.isEmpty() || pin.isEmpty()) {
                Toast.makeText(this, "Enter mobile number and PIN!", Toast.LENGTH_LONG).show();
                return;
            }
            // apply writes in the background, so the form is hidden without waiting for the write
            // to finish.
            prefs.edit().putString("phoneNum", number).putString("password", pin).apply();
            accountForm.setVisibility(View.GONE);
            Toast.makeText(this, "Account created", Toast.LENGTH_SHORT).show();
        });
    }
}
