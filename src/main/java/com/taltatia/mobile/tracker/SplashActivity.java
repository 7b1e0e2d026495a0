/*
 * Shows a splash screen that counts down five seconds, then asks the application to show an
 * app-open ad and opens MobileTrackerActivity once the ad flow reports completion. onCreate starts
 * ad SDK initialization and the countdown together. The timer's ticks update a label, and onFinish
 * hands control to MyApplication.showAppOpenAd, whose callback calls openMainActivity, which also
 * finishes the splash. When the timer view is missing or the application is not a MyApplication,
 * the main screen opens at once. onDestroy cancels the timer.
 */
package com.taltatia.mobile.tracker;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class SplashActivity extends AppCompatActivity {
    /**
     * Only written, never read, within this class.
     */
    private long remainingSeconds;
    private CountDownTimer countDownTimer;

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Without the timer view, the splash is skipped and the main screen opens at once.
     */
    private void startCountdown(long seconds) {
        final TextView countdownView = findViewById(R.id.timer);
        if (countdownView == null) {
            Log.e("SplashActivity", "Timer TextView is not found in layout.");
            openMainActivity();
            return;
        }

        // Counts down seconds times 1000 ms and ticks once per second, so 5 gives 5000 ms and
        // about five ticks.
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left are rounded up, so 4998 ms left gives 4 + 1 = 5 and the label
                // never reads 0 while time remains.
                remainingSeconds = (millisUntilFinished / 1000) + 1;  // Update the remaining seconds
                countdownView.setText("App starts in " + remainingSeconds + " seconds");
            }

            @Override
            public void onFinish() {
                remainingSeconds = 0;  // Timer is finished
                countdownView.setText("App Loading..."); // Update UI to reflect timer completion

                // Show app open ad here
                Application application = getApplication();
                // Guards the cast below; without MyApplication no ad is shown, the main screen
                // opens and a toast reports it.
                if (!(application instanceof MyApplication)) {
                    Log.e("SplashActivity", "Application is not an instance of MyApplication.");
                    openMainActivity();
                    Toast.makeText(SplashActivity.this, "Failed to initialize app open ad.", Toast.LENGTH_LONG).show();
                    return;
                }
                ((MyApplication) application).showAppOpenAd(
                        SplashActivity.this,
                        new MyApplication.AppOpenAdCallback() {
                            @Override
                            public void onComplete() {
                                openMainActivity();
                            }
                        });
            }
        }.start();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MobileTrackerActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();  // Close SplashActivity
    }
    @Override
    protected void onDestroy() {
        // A splash left by Back or recreated on rotation must not open the main screen later.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_splash_layout);
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("SplashActivity", "AdMob initialization complete.");
            }
        });
        // The countdown length in seconds, started after the layout is set so the timer view can
        // be found.
        startCountdown(5);
    }
}
