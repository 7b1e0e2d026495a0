/*
 * Robolectric tests for the app's non-map screens: each builds an activity, drives its views
 * directly with setText and performClick, and checks the text shown, the intents started, the
 * saved preferences and the toasts. Started screens are not launched:
 * shadowOf(activity).getNextStartedActivity() hands back and removes the next recorded intent, so
 * each check consumes one start. Shared preferences persist between activities within a test, and
 * the account test relies on this to see the saved account on later screens.
 */
package com.taltatia.mobile.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static com.taltatia.mobile.tracker.AppTestSupport.grantLocation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Reads a TextView's text by id. It throws ClassCastException if the view is not a TextView,
     * and NullPointerException if the id is not in the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The splash counts down from 5 s, then opens the main screen and closes itself. */
    @Test
    public void splashCountsDownThenOpensMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("App starts in 5 seconds", text(splash, R.id.timer));
        // 2.5 s of simulated time takes the label from 5 to 3 seconds, and no screen has been
        // started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("App starts in 3 seconds", text(splash, R.id.timer));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 2.6 s more brings the total to 5.1 s, past the 5 s mark, so the main screen must now be
        // started and the splash must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MobileTrackerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A splash left (Back) or recreated (rotation) before the end opens nothing later. */
    @Test
    public void splashClosedEarlyOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is destroyed before its countdown ends, so anything it had pending must be
        // dropped; 6 s of idling then proves that nothing is started.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** The account form saves number and PIN once; the PIN screen shows and shares them. */
    @Test
    public void accountIsCreatedOnceAndShownOnPinScreen() {
        MobileTrackerActivity main = Robolectric.buildActivity(MobileTrackerActivity.class).setup().get();
        View form = main.findViewById(R.id.accountForm);
        assertEquals(View.VISIBLE, form.getVisibility());
        ((EditText) main.findViewById(R.id.accountNumber)).setText("5551234");
        main.findViewById(R.id.createAccount).performClick();
        // The preferences file is named file and opened in private mode; the account is stored
        // under the keys phoneNum and password.
        SharedPreferences prefs = main.getSharedPreferences("file", Context.MODE_PRIVATE);
        assertEquals("Enter mobile number and PIN!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("phoneNum"));
        ((EditText) main.findViewById(R.id.accountPin)).setText("4321");
        main.findViewById(R.id.createAccount).performClick();
        assertEquals("5551234", prefs.getString("phoneNum", null));
        assertEquals("4321", prefs.getString("password", null));
        assertEquals(View.GONE, form.getVisibility());

        // A fresh PIN screen reads the saved values and shows the number line, then the PIN line.
        Location_Tracker_Pin_Details pin = Robolectric.buildActivity(Location_Tracker_Pin_Details.class).setup().get();
        assertEquals("Mobile Number: 5551234\nPIN: 4321", text(pin, R.id.pin_text));
        pin.findViewById(R.id.account_details).performClick();
        // The share button wraps a send intent in a chooser; the inner intent's text must end with
        // the account details after a blank line.
        Intent chooser = shadowOf(pin).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nMobile Number: 5551234\nPIN: 4321"));

        // A second main screen must keep the form hidden, which shows that the account is read
        // back from preferences and created only once.
        MobileTrackerActivity later = Robolectric.buildActivity(MobileTrackerActivity.class).setup().get();
        assertEquals(View.GONE, later.findViewById(R.id.accountForm).getVisibility());
    }

    /** Main screen: each of its 12 buttons opens its declared screen. */
    @Test
    public void eachMainButtonOpensItsScreen() {
        // buttons and screens are parallel arrays, and buttons[i] must open screens[i], so
        // reordering one needs the same change in the other.
        int[] buttons = {R.id.thisDeviceLocation, R.id.thisDevicePin, R.id.addMobileDevice,
                R.id.trackMobileDevice, R.id.currentLocationAddress, R.id.findAddressLatLon,
                R.id.findLocationAddress, R.id.currentLocationMap, R.id.phoneNumberLookup,
                R.id.simNetworkDetails, R.id.howToUse, R.id.supportMail};
        Class<?>[] screens = {LocationTrackerMobileLocation.class, Location_Tracker_Pin_Details.class,
                LocationTrackerAddDevice.class, LocationTrackerTrackDevice.class,
                AddressTrackerCurrentLocationAddress.class, AddressTrackerFindAddressLatLon.class,
                Address_Tracker_Find_Location_Address.class, CurrentLocationMap.class,
                NetworkTrackerNetworkFinder.class, SIMInfo.class, LocationTrackerAppInfo.class,
                LocationTrackerInfoActivity.class};
        MobileTrackerActivity main = Robolectric.buildActivity(MobileTrackerActivity.class).setup().get();
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each click's intent is taken before the next click, so a button that starts nothing
            // fails on a null intent instead of reading an earlier one.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // resolveActivity is non-null only if the target is declared in the manifest, not
            // merely present as a class.
            assertNotNull(main.getPackageManager().resolveActivity(next, 0));
        }
    }

    /** Every activity in the manifest starts without an exception and shows its layout. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredActivityStarts() throws Exception {
        // Location permissions are granted up front for the screens that use location.
        grantLocation();
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The manifest must declare exactly 22 activities; adding or removing one means changing
        // this count.
        assertEquals(22, declared.length);
        for (ActivityInfo info : declared) {
            // Every screen gets the same extras (lat 12.5, lon 77.25 and key), so screens that
            // read an incoming position or address find one.
            Intent intent = new Intent().putExtra("lat", 12.5).putExtra("lon", 77.25).putExtra("key", "Some Street");
            Activity activity = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(info.name), intent).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The activity's class name is the failure message, naming the screen whose content
            // view stayed empty.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }

    /** The help screen starts with how to create the account. */
    @Test
    public void howToUseShowsHelp() {
        LocationTrackerAppInfo info = Robolectric.buildActivity(LocationTrackerAppInfo.class).setup().get();
        assertTrue(text(info, R.id.createAnAccountLabel)
                .startsWith("Create an account when you open the app for the first time"));
    }

    /** The support address opens a mail to help@mail.example. */
    @Test
    public void supportAddressOpensMail() {
        LocationTrackerInfoActivity info = Robolectric.buildActivity(LocationTrackerInfoActivity.class).setup().get();
        info.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"help@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no declared activity resolves, and the screen must turn that into the toast below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        info.findViewById(R.id.email).performClick();
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast());
    }

    /** SIM network details: one line per active SIM, or the network operator when the list is unknown. */
    @Test
    public void simInfoListsEachNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // Two active SIMs with ids 1 and 2 and carrier names A and B give one line each, and each
        // line is followed by a blank line.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("A").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("B").buildSubscriptionInfo()));
        SIMInfo two = Robolectric.buildActivity(SIMInfo.class).setup().get();
        assertEquals("SIM Card Network 1 :A\n\nSIM Card Network 2 :B\n\n", text(two, R.id.txtSIM));

        // A null subscription list takes the other path, which reads the telephony network
        // operator instead.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("40410");
        SIMInfo none = Robolectric.buildActivity(SIMInfo.class).setup().get();
        assertEquals("SIM Card 1 Network:40410", text(none, R.id.txtSIM));
    }
}
