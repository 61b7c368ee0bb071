/*
 * Drives one launch end to end under Robolectric with native graphics. It points the help and
 * geocoding settings and the billing bind at local services, then walks IntroActivity's permission
 * requests and builds whatever activity the intro started, using that same intent. All of this
 * setup happens before IntroActivity is built, so its first reads see it, and both servers stay
 * open inside the try until the screen has been printed and drawn.
 */
package com.selronor.smasist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selronor.smasist.stubs.LocalServer;
import com.selronor.smasist.stubs.StoreBillingService;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: what a phone does when the user taps the launcher icon. Robolectric is the phone.
 * It starts IntroActivity, grants each permission it asks for as the user would, lets it go on to
 * the screen it opens, prints that screen's visible texts and saves it as target/start.png. The
 * stand-ins in stubs/ run on this machine: the help server, the geocoding server and the store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (LocalServer help = LocalServer.help(); LocalServer geocoder = LocalServer.geocoder()) {
            Application app = RuntimeEnvironment.getApplication();
            // commit writes before returning, so the URLs are in place before the first activity
            // reads them.
            app.getSharedPreferences("help", Context.MODE_PRIVATE).edit()
                    .putString("server", help.url()).commit();
            app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("geocodeServer", geocoder.url()).commit();
            Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending");
            // Any bindService with an intent equal to this one connects to the given
            // StoreBillingService object.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
                    new ComponentName("com.android.vending", "StoreBillingService"), new StoreBillingService());

            Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            ShadowActivity shadow = shadowOf(intro);
            ShadowActivity.PermissionsRequest asked, answered = null;
            // The loop stops when there is no request, or when the last request is the very object
            // already answered, which means the intro asked for nothing new after the previous
            // answer.
            while ((asked = shadow.getLastRequestedPermission()) != null && asked != answered) {
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // One PERMISSION_GRANTED per requested name, matching the array the activity
                // receives.
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            // Runs the main-looper tasks due within the next 500 ms of Robolectric's paused clock,
            // so delayed posts from the intro can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            Intent next = shadow.getNextStartedActivity();
            // Built from the started intent itself, so the screen sees the same extras it would on
            // a phone.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Real time for worker threads to finish; the idle after it runs whatever they posted
            // to the main looper.
            Thread.sleep(300); // the screen's background work on this machine
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            print(screen.getWindow().getDecorView());
            View decor = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
            // fill real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/start.png");
        }
    }

    /**
     * Works depth first. isShown is false when the view or any ancestor is hidden, so a hidden
     * subtree prints nothing, and empty TextViews are skipped.
     */
    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof WebView) {
            System.out.println("[page] " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
