/*
 * Robolectric tests of drawer pages 2 to 5 (detection, startup and Bluetooth, timer and
 * notifications, action pattern) and of ImageAndTextAdapter rows. setUp resets shared statics with
 * MainActivityTest.freshApp and installs the PLAYER package with a known icon, so the app lists on
 * pages 3 and 4 have an entry to select. Each test commits preferences, builds MainActivity and
 * opens a page with page(), checks that widgets show the saved values, then changes widgets and
 * checks the preferences, toasts, started activities and the KEY1_CLICK broadcast sent to the
 * service. Reopening a page in a new activity is how the tests check values read back on launch.
 */
package com.selronor.smasist;

import static com.selronor.smasist.MainActivityTest.idle;
import static com.selronor.smasist.MainActivityTest.open;
import static com.selronor.smasist.MainActivityTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Pages 2 to 5 of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Installed in setUp; saving it as startupPkg or notificationPkg makes the matching app
     * spinner select it.
     */
    private static final String PLAYER = "com.example.player";
    private Application app;
    private SharedPreferences prefs;
    /**
     * A single instance, so assertSame on an ImageView proves the page shows the icon the package
     * manager returns for PLAYER.
     */
    private final Drawable icon = new ColorDrawable(Color.RED);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        MainActivityTest.freshApp();
        PackageInfo player = new PackageInfo();
        player.packageName = PLAYER;
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = PLAYER;
        player.applicationInfo.name = "Player";
        // Only an installed package appears in package-manager queries; the icon is tied to it on
        // the next line.
        shadowOf(app.getPackageManager()).installPackage(player);
        shadowOf(app.getPackageManager()).setApplicationIcon(PLAYER, icon);
    }

    private MainActivity page(int navId) {
        MainActivity a = MainActivityTest.start();
        open(a, navId);
        return a;
    }

    private static Intent lastKeyClick() {
        // Page 2's detection switch tells the service about changes with this broadcast.
        return MainActivityTest.lastBroadcast(ServiceTest.KEY1_CLICK);
    }

    @Test
    public void page2ShowsAndSavesDetection() {
        // Granted first; without it the detection switch asks for the microphone and stays off, as
        // the next test checks.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        prefs.edit().putInt("spinner3_pos", 1).putInt("spinner4_pos", 2).putBoolean("detection", true).commit();
        MainActivity a = page(R.id.nav_manage);
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinner3)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinner4)).getSelectedItemPosition());
        assertTrue(((Switch) a.findViewById(R.id.switch3)).isChecked());

        select(a, R.id.spinner3, 4);
        // Position 4 of spinner3 is saved as detectionMinVol 5.
        assertEquals(5, prefs.getInt("detectionMinVol", -1));
        String[] levels = {"low", "normal", "high"};
        // checkSoundLevel0 expected for each spinner4 position; checkSoundLevel2 is always 20
        // higher, for example low gives 35 and 55.
        long[] level0 = {35, 10, 5};
        for (int i = 0; i < 3; i++) {
            select(a, R.id.spinner4, i);
            assertEquals(levels[i], level0[i], prefs.getLong("checkSoundLevel0", -1));
            assertEquals(levels[i], level0[i] + 20, prefs.getLong("checkSoundLevel2", -1));
        }

        ((Switch) a.findViewById(R.id.switch3)).setChecked(false);
        assertFalse(prefs.getBoolean("detection", true));
        assertFalse(a.findViewById(R.id.spinner3).isEnabled());
        // Turning detection off broadcasts key 4 and turning it on key 3, both with type onSMA;
        // ServiceTest shows the service toggling detection on those keys.
        assertEquals(4, lastKeyClick().getIntExtra("key", -1));
        ((Switch) a.findViewById(R.id.switch3)).setChecked(true);
        assertEquals(3, lastKeyClick().getIntExtra("key", -1));
        assertEquals("onSMA", lastKeyClick().getStringExtra("type"));
    }

    @Test
    public void detectionSwitchAsksForTheMicrophoneFirst() {
        MainActivity a = page(R.id.nav_manage);
        Switch sw = a.findViewById(R.id.switch3);
        sw.setChecked(true);
        // Without the permission, the switch requests RECORD_AUDIO, flips back off, saves nothing
        // and sends no key broadcast.
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(sw.isChecked());
        assertFalse(prefs.getBoolean("detection", false));
        assertNull(lastKeyClick());
    }

    @Test
    public void page3ShowsAndSavesTheConnectSettings() {
        // Startup on with PLAYER, spinner6 at 4 and Bluetooth loss check on.
        prefs.edit().putBoolean("startup", true).putString("startupPkg", PLAYER).putInt("spinner6_pos", 4)
                .putBoolean("bluetoothLossCheck", true).commit();
        MainActivity a = page(R.id.nav_startup);
        Spinner apps = a.findViewById(R.id.spinner5);
        // The spinner's items are package names, so the selected item equals the PLAYER string.
        assertEquals(PLAYER, apps.getSelectedItem());
        assertTrue(apps.isEnabled());
        assertSame(icon, ((ImageView) a.findViewById(R.id.imageView2)).getDrawable());
        assertEquals(4, ((Spinner) a.findViewById(R.id.spinner6)).getSelectedItemPosition());
        assertTrue(((Switch) a.findViewById(R.id.switch6)).isChecked());
        // Expected text with no deviceName saved and no headset profile connected.
        assertEquals(app.getString(R.string.bluetooth_warning_4),
                ((TextView) a.findViewById(R.id.textViewHeadsetInfo)).getText().toString());

        select(a, R.id.spinner5, 0);
        // Position 0 saves the string empty rather than a package name.
        assertEquals("empty", prefs.getString("startupPkg", null));
        ((Switch) a.findViewById(R.id.switch4)).setChecked(false);
        assertFalse(prefs.getBoolean("startup", true));
        assertFalse(apps.isEnabled());
        ((Switch) a.findViewById(R.id.switch5)).setChecked(true);
        assertTrue(prefs.getBoolean("startupControlVol", false));
        select(a, R.id.spinner6, 3);
        // spinner6 position 3 is saved as startupVol 10.
        assertEquals(10, prefs.getInt("startupVol", -1));
        ((Switch) a.findViewById(R.id.switch6)).setChecked(false);
        assertFalse(prefs.getBoolean("bluetoothLossCheck", true));
    }

    @Test
    public void page3HeadsetLineFindAndMap() {
        prefs.edit().putString("deviceName", "Buds").commit();
        // A connected headset profile plus a saved deviceName makes the info line name the device,
        // and Find answers with bluetooth_warning_2.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(
                BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        MainActivity a = page(R.id.nav_startup);
        assertEquals("Buds is connected now", ((TextView) a.findViewById(R.id.textViewHeadsetInfo)).getText().toString());
        a.findViewById(R.id.buttonFind).performClick();
        assertEquals(app.getString(R.string.bluetooth_warning_2), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(
                BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        // After disconnecting, the page is rebuilt in a new activity, and that launch saves
        // deviceConnect=false.
        a = page(R.id.nav_startup);
        assertFalse(prefs.getBoolean("deviceConnect", true));
        a.findViewById(R.id.buttonFind).performClick(); // no paired device of that name answers
        assertEquals(app.getString(R.string.bluetooth_warning_3), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.buttonMap).performClick();
        // With no saved location, Map starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        prefs.edit().putFloat("gpsLatitude", 35.5f).putFloat("gpsLongitude", 139.25f).commit();
        a.findViewById(R.id.buttonMap).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map URI ends with latitude, longitude and zoom; 35.5 and 139.25 are exact in float,
        // so their text matches.
        assertTrue(map.getDataString().endsWith("query=35.5,139.25,14z"));

        // Reports Bluetooth as unsupported for the rest of this test; the info line falls back to
        // bluetooth_warning_4 and Find to bluetooth_warning_3.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        a = page(R.id.nav_startup);
        assertEquals(app.getString(R.string.bluetooth_warning_4),
                ((TextView) a.findViewById(R.id.textViewHeadsetInfo)).getText().toString());
        a.findViewById(R.id.buttonFind).performClick();
        assertEquals(app.getString(R.string.bluetooth_warning_3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconListRowsShowTheirText() {
        // With no convertView and no parent a new row is inflated, and its text comes from label
        // position 0.
        View row = new ImageAndTextAdapter(app, R.layout.spinner_row, new String[]{"Low"},
                app.getResources().obtainTypedArray(R.array.spinner4_item)).getView(0, null, null);
        assertEquals("Low", ((TextView) row.findViewById(R.id.option_text)).getText().toString());
    }

    @Test
    public void page4ShowsAndSavesTimerAndNotifications() {
        prefs.edit().putBoolean("timer_stop", true).putInt("spinner7_pos", 4).putBoolean("timer_stop_loop", true)
                .putBoolean("onSpeakSelectedNotificationApp", true).putString("notificationPkg", PLAYER).commit();
        MainActivity a = page(R.id.nav_timer);
        Spinner minutes = a.findViewById(R.id.spinner7);
        // On page 4 the id switch6 is the timer switch; the same id held the Bluetooth check on
        // page 3, and findViewById returns the view of the page now shown.
        assertTrue(((Switch) a.findViewById(R.id.switch6)).isChecked());
        assertEquals(4, minutes.getSelectedItemPosition());
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox)).isChecked());
        Spinner apps = a.findViewById(R.id.spinnerSelectedNotificationApp);
        assertEquals(PLAYER, apps.getSelectedItem());
        assertTrue(apps.isEnabled());
        assertSame(icon, ((ImageView) a.findViewById(R.id.imageViewSelectedNotificationApp)).getDrawable());

        select(a, R.id.spinner7, 2);
        // spinner7 position 2 is saved as timer_stop_minute 30.
        assertEquals(30, prefs.getInt("timer_stop_minute", -1));
        ((Switch) a.findViewById(R.id.switch6)).setChecked(false);
        assertFalse(prefs.getBoolean("timer_stop", true));
        assertFalse(minutes.isEnabled());
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(false);
        assertFalse(prefs.getBoolean("timer_stop_loop", true));
        ((Switch) a.findViewById(R.id.switchSelectedAppNotification)).setChecked(false);
        assertFalse(prefs.getBoolean("onSpeakSelectedNotificationApp", true));
        assertFalse(apps.isEnabled());
        // Position 0 saves empty even while the spinner is disabled.
        select(a, R.id.spinnerSelectedNotificationApp, 0);
        assertEquals("empty", prefs.getString("notificationPkg", null));

        ((Switch) a.findViewById(R.id.switchSpeakNotification)).setChecked(true);
        // This page's speak switch behaves as switch7 on page 1: saved on and, with no listener
        // enabled, the settings screen opens.
        assertTrue(prefs.getBoolean("onSpeakNotification", false));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(a).getNextStartedActivity().getAction());
    }

    private String[] rows(MainActivity a) {
        ListView list = a.findViewById(R.id.spinner8);
        // Reads the rows from the adapter, not from child views, so no layout pass is needed.
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = (String) list.getAdapter().getItem(i);
        return rows;
    }

    @Test
    public void page5AddsUpToFourAndRemovesDownToOne() {
        String[] actions = app.getResources().getStringArray(R.array.spinner1_item);
        MainActivity a = page(R.id.nav_pattern);
        // The default pattern is actions 2 and 4 of the spinner1_item array.
        assertEquals(actions[2] + "," + actions[4], String.join(",", rows(a)));

        for (int n = 3; n <= 4; n++) {
            a.findViewById(R.id.button).performClick();
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 in the dialog, then OK: each add appends a row and saves 3 at user_pattern1_
            // index n-1.
            shadowOf(add).clickOnItem(1);
            add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(n, rows(a).length);
            assertEquals(3, prefs.getInt("user_pattern1_" + (n - 1), -1));
        }
        // A fifth add is refused with a toast and the list stays at four rows.
        a.findViewById(R.id.button).performClick();
        assertEquals("Action pattern have maximum 4 items", ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows(a).length);

        ListView list = a.findViewById(R.id.spinner8);
        for (int n = 3; n >= 1; n--) {
            // The top row is checked and removed each time, so the count goes 3, 2, 1.
            list.setItemChecked(0, true);
            a.findViewById(R.id.button2).performClick();
            assertEquals(n, rows(a).length);
        }
        // Starting from actions 2, 4, 3, 3, three removals from the top leave one row, action 3;
        // slot 0 holds 3 and slot 1 was written as -1.
        assertEquals(actions[3], rows(a)[0]);
        assertEquals(3, prefs.getInt("user_pattern1_0", -1));
        assertEquals(-1, prefs.getInt("user_pattern1_1", 0));
        list.setItemChecked(0, true);
        a.findViewById(R.id.button2).performClick();
        // Removing the last row is refused with a toast.
        assertEquals("Action pattern must have 1 item at least", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(a).length);

        // A new activity reads the saved pattern back, showing only action 3.
        a = page(R.id.nav_pattern);
        assertEquals(actions[3], String.join(",", rows(a)));
    }
}
