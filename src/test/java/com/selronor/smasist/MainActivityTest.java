/*
 * Robolectric tests of MainActivity: what a launch does (toast, SService start, store binding,
 * first dialog), drawer navigation, back handling, the headset button, page 1 settings, the
 * notification-speech switch and the premium upgrade. setUp runs freshApp before each test, which
 * resets the statics the activity and service share and registers StoreBillingService for the
 * billing bind intent, so the activity's binding delivers that object. Tests write preferences
 * first, then build the activity with start() and compare widgets and the same preferences file.
 * The static helpers start, idle, open, select and lastBroadcast are also used by PagesTest, and
 * ServiceTest uses idle.
 */
package com.selronor.smasist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import com.selronor.smasist.stubs.StoreBillingService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, page 1 and the premium upgrade, with the store stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Product id used in the upgrade tests: the store is expected to receive it as a buy request,
     * is told it owns it, and it is embedded in the purchase JSON of aPurchaseResultMarksPremium.
     */
    static final String PREMIUM = "premiumupgrade";
    /**
     * The object from freshApp; its buyRequests list records what the activity tried to buy and
     * own() changes what it reports as owned.
     */
    private StoreBillingService store;
    private SharedPreferences prefs;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Same file name MainActivity uses, so values committed here before start() are what the
        // activity reads on launch, and its writes can be read back here.
        prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // Must run before any activity is built, because the activity's bind request is matched
        // against the intent registered inside freshApp.
        store = freshApp();
    }

    /**
     * Clears what the last test left in static fields, enables no notification listener, and binds
     * the store stand-in for MainActivity's intent, as the phone's store would be.
     */
    static StoreBillingService freshApp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners", "");
        // Left as they were, a previous test's service, premium flag or price would already be in
        // place, and assertSame on mService or the price wait would pass without this test's
        // launch doing anything.
        MainActivity.mService = null;
        MainActivity.mPremiumUpgrade = false;
        MainActivity.mPremiumUpgradePrice = null;
        MainActivity.mPremiumUpgradeSku = null;
        SService.mOnWorking = false;
        StoreBillingService store = new StoreBillingService();
        // Robolectric hands back the given object only when the bound intent is filter-equal to
        // this one, so action and package must be those the activity binds with; the ComponentName
        // is only what the connection callback receives.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Store"), store);
        return store;
    }

    static MainActivity start() {
        // setup() drives create, start, postCreate, resume and visible; idle() then runs what
        // those steps posted to the main looper, such as the service connection callback, before
        // any assertion.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void open(MainActivity a, int navId) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Runs the item's action as a drawer tap would, without opening the drawer; flags 0.
        nav.getMenu().performIdentifierAction(navId, 0);
        idle();
    }

    static void select(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        // The selection listener runs on a later main-looper pass, not inside setSelection, so
        // idling is needed before the caller reads the saved preference.
        idle();
    }

    /** The last broadcast sent with this action, or null. */
    static Intent lastBroadcast(String action) {
        Intent last = null;
        // Scans every broadcast sent since the last clear and keeps the latest match; with two
        // badge updates the second one is returned.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) last = i;
        }
        return last;
    }

    private static Intent lastBadge() {
        // The badge broadcast carries badge_count and badge_count_class_name extras, both checked
        // below.
        return lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE");
    }

    @Test
    public void startDialogToastServiceAndStore() {
        MainActivity a = start();
        // A plain launch is expected to show this help toast, start SService, save foreground=true
        // and bind the store.
        assertEquals(app.getString(R.string.help_message_0), ShadowToast.getTextOfLatestToast());
        // filterEquals ignores extras, so a start intent that carries extras for SService still
        // matches.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.filterEquals(new Intent(app, SService.class))));
        assertTrue(prefs.getBoolean("foreground", false));
        // The very object from freshApp, proving the connection callback stored the bound binder.
        assertSame(store, MainActivity.mService);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_text1), shadowOf(dialog).getMessage());
        // Positive button: expects a badge update with count 0 naming IntroActivity, and the
        // activity stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
        assertEquals(IntroActivity.class.getName(), lastBadge().getStringExtra("badge_count_class_name"));
        assertFalse(a.isFinishing());

        // Cleared so lastBadge below can only find a broadcast sent by the second launch.
        shadowOf(app).clearBroadcastIntents();
        a = start();
        // Negative button on a new activity: a badge update is still sent, and the activity
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(lastBadge());
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerItemsOpenThePagesAndIntents() {
        MainActivity a = start();
        // Each pair is a drawer item and a view expected on that page; finding the view shows the
        // page's layout is now in the activity.
        int[][] pages = {{R.id.nav_manage, R.id.switch3}, {R.id.nav_startup, R.id.buttonFind},
                {R.id.nav_timer, R.id.switchSpeakNotification}, {R.id.nav_pattern, R.id.spinner8},
                {R.id.nav_camera, R.id.buttonUpgrade}};
        for (int[] page : pages) {
            open(a, page[0]);
            assertNotNull(a.findViewById(page[1]));
        }

        open(a, R.id.nav_share);
        // getNextStartedActivity removes from a queue, so each call here sees the next activity
        // started, in order.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.selronor.smasist"));

        open(a, R.id.nav_facebook);
        assertEquals("com.facebook.katana", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        open(a, R.id.nav_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening help starts HelpActivity and finishes MainActivity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only starts closing the drawer; the loop below advances the clock and
        // scrolls until the slide ends.
        a.onBackPressed();
        for (int i = 0; i < 20; i++) { // the frames of the closing slide
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        // With the drawer closed, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fabShowsWhileAWiredHeadsetIsIn() {
        MainActivity a = start();
        View fab = a.findViewById(R.id.fab);
        // No headset at launch, so the button is hidden.
        assertEquals(View.INVISIBLE, fab.getVisibility());
        // ACTION_HEADSET_PLUG uses state 1 for plugged in and 0 for unplugged; the button shows,
        // enables and headset=true is saved.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertTrue(fab.isEnabled());
        assertTrue(prefs.getBoolean("headset", false));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(View.INVISIBLE, fab.getVisibility());
        assertFalse(fab.isEnabled());
    }

    @Test
    public void pageOneShowsAndSavesItsSettings() {
        // commit writes before returning, so start() sees these values.
        prefs.edit().putInt("spinner1_pos", 3).putInt("spinner2_pos", 1).putBoolean("spinner1_on", false)
                .putBoolean("onHeadDown", true).commit();
        MainActivity a = start();
        // Saved position 3 is selected and still saved as 3 after the selection listener fires on
        // launch.
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(3, prefs.getInt("spinner1_pos", -1));
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinner2)).getSelectedItemPosition());
        // spinner1_on=false leaves switch1 off and its spinner disabled, while onHeadDown=true
        // keeps spinner4 enabled.
        assertFalse(((Switch) a.findViewById(R.id.switch1)).isChecked());
        assertFalse(a.findViewById(R.id.spinner).isEnabled());
        assertTrue(a.findViewById(R.id.spinner4).isEnabled());

        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);
        // setChecked calls the change listener at once, so no idle is needed before reading the
        // preference.
        assertTrue(prefs.getBoolean("spinner1_on", false));
        assertTrue(a.findViewById(R.id.spinner).isEnabled());
        ((Switch) a.findViewById(R.id.switch4)).setChecked(false);
        assertFalse(prefs.getBoolean("onHeadDown", true));
        assertFalse(a.findViewById(R.id.spinner4).isEnabled());
        // Each row is a spinner id and a position; keys[i] is the preference expected to store
        // that same position, and the assertion message names the key that failed.
        int[][] spinners = {{R.id.spinner, 5}, {R.id.spinner2, 0}, {R.id.spinner3, 4}, {R.id.spinner4, 1}, {R.id.spinner5, 0}};
        String[] keys = {"spinner1_pos", "spinner2_pos", "onSensor_pos", "onHeadDown_pos", "onLiftingHigh_pos"};
        for (int i = 0; i < spinners.length; i++) {
            select(a, spinners[i][0], spinners[i][1]);
            assertEquals(keys[i], spinners[i][1], prefs.getInt(keys[i], -1));
        }
    }

    @Test
    public void speakSwitchOpensListenerSettingsUnlessTheAppIsEnabled() {
        MainActivity a = start();
        Switch speak = a.findViewById(R.id.switch7);
        speak.setChecked(true);
        // With no listener enabled, turning the switch on opens the listener settings screen and
        // still saves true.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(prefs.getBoolean("onSpeakNotification", false));

        // The flattened SNotificationListenerService component in this setting makes the app count
        // as an enabled listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, SNotificationListenerService.class).flattenToString());
        shadowOf(a).clearNextStartedActivities();
        // Off then on, because setChecked(true) on an already checked switch does not call its
        // listener.
        speak.setChecked(false);
        speak.setChecked(true);
        assertTrue(speak.isChecked());
        assertTrue(prefs.getBoolean("onSpeakNotification", false));
        // Now enabled, the switch stays on and no settings screen is opened.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private MainActivity startWithPrice() throws InterruptedException {
        MainActivity a = start();
        // Waits on LaunchTest.waitFor until the store's price has been stored in the static field;
        // page 5 is opened only after that, so the button can show it.
        LaunchTest.waitFor(() -> MainActivity.mPremiumUpgradePrice != null);
        open(a, R.id.nav_camera);
        return a;
    }

    private void assertPremium(MainActivity a) {
        Button btn = a.findViewById(R.id.buttonUpgrade);
        // Premium means the saved flag, a disabled button and this exact text.
        assertTrue(prefs.getBoolean("premiumUpgrade", false));
        assertFalse(btn.isEnabled());
        assertEquals("Already Premium User", btn.getText().toString());
    }

    @Test
    public void upgradeButtonShowsThePriceAndATapEndsUnpaid() throws Exception {
        MainActivity a = startWithPrice();
        Button btn = a.findViewById(R.id.buttonUpgrade);
        // The button shows the store's price in this format.
        assertEquals("Price:$1.99", btn.getText().toString());
        btn.performClick();
        // One buy request for PREMIUM, but no activity for result is started and premium stays
        // off, so the button stays usable.
        assertEquals(Collections.singletonList(PREMIUM), store.buyRequests);
        assertFalse(prefs.getBoolean("premiumUpgrade", false));
        assertTrue(btn.isEnabled());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void aTapWithTheItemOwnedMarksPremium() throws Exception {
        MainActivity a = startWithPrice();
        // Owned before the tap: expected result is premium without any buy request, plus a welcome
        // toast.
        store.own(PREMIUM);
        a.findViewById(R.id.buttonUpgrade).performClick();
        assertPremium(a);
        assertTrue(store.buyRequests.isEmpty());
        assertEquals("Welcome, Premium User", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseResultMarksPremium() {
        MainActivity a = start();
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PREMIUM + "\"}");
        // Request code 1001 with RESULT_CANCELED is ignored even though the data reports success;
        // the same data with RESULT_OK marks premium.
        a.onActivityResult(1001, Activity.RESULT_CANCELED, result);
        assertFalse(prefs.getBoolean("premiumUpgrade", false));
        a.onActivityResult(1001, Activity.RESULT_OK, result);
        assertPremium(a);
    }
}
