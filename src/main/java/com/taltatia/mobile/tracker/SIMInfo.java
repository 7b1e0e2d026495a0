/*
 * Shows, in a text view, the carrier name of each active SIM subscription, or the network operator
 * code on older devices. From API 22 it asks SubscriptionManager for the active subscriptions and
 * numbers them from 1, falling back to TelephonyManager's operator when that list is null. A
 * SecurityException, thrown when the phone-state permission is missing, is printed and leaves the
 * text empty.
 */
package com.taltatia.mobile.tracker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Objects;

public class SIMInfo extends AppCompatActivity {

    private final String tag = SIMInfo.class.getSimpleName();
    @Override
    public boolean onSupportNavigateUp() {
        SIMInfo.this.onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_export);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setTitle("Mobile Tracker for Android");
        SIMInfo.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SIMInfo.this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView txtSIM = findViewById(R.id.txtSIM);
        TextView tvTitleOutline = findViewById(R.id.tvTitleOutline);
        tvTitleOutline.setText("SIM Card Network Details");
        String SIMNetworks="";
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // LOLLIPOP_MR1 is API 22, the first level with SubscriptionManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
            try {
                List<SubscriptionInfo> lists=subscriptionManager.getActiveSubscriptionInfoList();
                // With no list, only the operator's numeric MCC+MNC code is shown, under the label
                // for card 1; an empty list leaves the text empty.
                if(lists==null)
                    SIMNetworks="SIM Card 1 Network:"+tm.getNetworkOperator();
                else {
                    int index = 0;
                    for (SubscriptionInfo subinfo : lists) {
                        index++;
                        // Each card adds a numbered line and a blank line, so two SIMs give "SIM
                        // Card Network 1 :CarrierA", a blank line, then "SIM Card Network 2
                        // :CarrierB".
                        SIMNetworks = SIMNetworks.concat("SIM Card Network " + index + " :" + subinfo.getCarrierName().toString() + "\n\n");
                    }
                }
            }catch(SecurityException e){
                // The exception comes before any text is set, so the view is left empty.
                e.printStackTrace();
            }
        }
        else {
            try {
                SIMNetworks="Network:"+tm.getNetworkOperator();
            }catch(SecurityException e){
                e.printStackTrace();
            }
        }

        // Shows whatever text was built, which is empty when lookup failed or no subscriptions
        // were listed.
        txtSIM.setText(SIMNetworks);
    }
}
