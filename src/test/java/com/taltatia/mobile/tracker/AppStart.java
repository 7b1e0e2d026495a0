/*
 * Starts the BackendStubServer on port 0 and points the tracker.server and numberingplans.server
 * properties at its URL. It then launches the app's launcher activity in Robolectric with the
 * intent a home screen would send. After 6 s of simulated main-looper time it follows at most one
 * screen that the first one started. It prints that screen's class name, its title and the text of
 * each shown TextView, depth first.
 */
package com.taltatia.mobile.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.BackendStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric from its launcher activity, as a user starts it, with the
 * backend stand-in up, and prints the screen that it reaches. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStubServer server = BackendStubServer.start(0);
        System.setProperty("tracker.server", server.url());
        System.setProperty("numberingplans.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first activity that matches MAIN plus LAUNCHER in this package; get(0) throws
        // if the manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity activity = start(Class.forName(launcher.activityInfo.name), launch);
        // Advances the main looper's simulated clock by 6 s and runs every task posted for that
        // span, so a screen that opens another after a delay has done so (the splash test expects
        // 5 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The shadow only records started activities. Null means the first screen is still the one
        // shown, and only one hop is followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = start(Class.forName(next.getComponent().getClassName()), next);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so its views
        // exist and are attached before printing.
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // Empty text with a hint prints the hint in brackets; empty text without a hint prints
            // nothing after the colon.
            boolean empty = text.getText().length() == 0 && text.getHint() != null;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (empty ? "[" + text.getHint() + "]" : text.getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
