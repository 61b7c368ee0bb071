/*
 * Checks IntroActivity's permission chain and HelpActivity's page loading, popup setting and
 * delayed close under Robolectric. Each test gets its own local help server, whose URL is written
 * to the help preferences before any activity is built, and tearDown closes it. The helpers answer
 * one permission request at a time and collect the first started activity that is not a permission
 * prompt.
 */
package com.selronor.smasist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.selronor.smasist.stubs.LocalServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launch and the help screen, as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
    private LocalServer help;
    private SharedPreferences helpPrefs;

    @Before
    public void setUp() throws Exception {
        help = LocalServer.help();
        helpPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("help", Context.MODE_PRIVATE);
        helpPrefs.edit().putString("server", help.url()).commit();
    }

    @After
    public void tearDown() {
        help.close();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s of real time, then asserts once more so that a
     * timeout fails with a message.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Answers IntroActivity's last permission request as the user would. */
    private static String answer(Activity intro, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        // Denying grants nothing, so the shadow application still reports the permission as not
        // held.
        if (grant) shadowOf(intro.getApplication()).grantPermissions(asked.requestedPermissions);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return asked.requestedPermissions[0];
    }

    private static Intent afterIntro(Activity intro) {
        // Runs main-looper tasks due within 500 ms of the paused clock before the started intents
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next;
        do {
            next = shadowOf(intro).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    @Test
    public void storageThenLocationGrantedOpensHelp() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Storage is asked first, and location only after storage is granted.
        assertEquals(STORAGE, answer(intro, true));
        assertEquals(LOCATION, answer(intro, true));
        assertEquals(HelpActivity.class.getName(), afterIntro(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void storageGrantedWithLocationAlreadyGrantedOpensHelp() {
        // With location already held, only storage is asked before help opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(STORAGE, answer(intro, true));
        assertEquals(HelpActivity.class.getName(), afterIntro(intro).getComponent().getClassName());
    }

    @Test
    public void popupOffOpensMainWhenBothAreGranted() {
        // popup false in the help preferences, plus both permissions held, means no request at all
        // and MainActivity instead of help.
        helpPrefs.edit().putBoolean("popup", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE, LOCATION);
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertNull(shadowOf(intro).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), afterIntro(intro).getComponent().getClassName());
    }

    @Test
    public void aDenialStopsTheChain() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A denied storage request ends the chain: nothing is started and no location request
        // follows.
        answer(intro, false);
        assertNull(afterIntro(intro));
        assertEquals(STORAGE, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);

        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        answer(intro, true);
        // Denying the second request, for location, likewise starts nothing.
        answer(intro, false);
        assertNull(afterIntro(intro));
    }

    @Test
    public void firstRunLoadsHelp0AndFindsPage1() throws Exception {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView wv = a.findViewById(R.id.webView1);
        // The hl parameter is the system language, and help0 is the page for a version of 0, the
        // default.
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        assertEquals(help.url() + "help0.php?hl=" + lang, shadowOf(wv).getLastLoadedUrl());
        // The version rises to 1 later rather than during setup, so the test polls for it; popup
        // stays on.
        waitFor(() -> helpPrefs.getInt("version", 0) == 1);
        assertTrue(helpPrefs.getBoolean("popup", true));
    }

    @Test
    public void lastPageLoadsAndTheMissingNextTurnsThePopupOff() throws Exception {
        helpPrefs.edit().putInt("version", 1).commit();
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl()
                .startsWith(help.url() + "help1.php?hl="));
        // With version 1, help1 loads, and once no following page is found the popup turns off and
        // version goes back to 0.
        waitFor(() -> !helpPrefs.getBoolean("popup", true));
        assertEquals(0, helpPrefs.getInt("version", -1));
    }

    @Test
    public void closeOpensMainAfter500msAndBackCancelsIt() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        a.findViewById(R.id.buttonClose).performClick();
        // 499 ms after the click nothing has started; the next 1 ms reaches the 500 ms delay and
        // MainActivity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(a).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        a.findViewById(R.id.buttonClose).performClick();
        // Pressing back before the delay runs out leaves nothing started even 600 ms later.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void checkboxSavesPopup() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        CheckBox cb = a.findViewById(R.id.checkBox1);
        // The box starts checked because popup defaults to true, and one click stores false.
        assertTrue(cb.isChecked());
        cb.performClick();
        assertFalse(helpPrefs.getBoolean("popup", true));
    }
}
