/*
 * Exercises the service's Bluetooth loss tracking end to end by sending connect, disconnect, tick,
 * discovery and found broadcasts, then checks the preferences it records and the MyDialog it
 * opens. setUp enables bluetoothLossCheck, points geocoding at a local server that counts
 * requests, names one remote device Buds and gives the location manager a GPS fix, all before the
 * service starts. Robolectric's paused clock moves only with idleFor, so recorded times can be
 * compared for equality with SystemClock.elapsedRealtime.
 */
package com.selronor.smasist;

import static com.selronor.smasist.MainActivityTest.idle;
import static com.selronor.smasist.ServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.selronor.smasist.stubs.LocalServer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** A Bluetooth device left behind, found again, or reported lost with its last address. */
@RunWith(RobolectricTestRunner.class)
public class LostDeviceTest {
    private static final String TOKYO = "1 Chome Marunouchi, Chiyoda City, Tokyo, Japan";
    private Application app;
    private SharedPreferences prefs;
    private LocalServer geocoder;
    private ServiceController<SService> service;
    private BluetoothDevice buds;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(SService.PREFS_NAME, Context.MODE_PRIVATE);
        geocoder = LocalServer.geocoder();
        // Both keys are committed before the service starts, so it sees loss checking on from its
        // first broadcast.
        prefs.edit().putString("geocodeServer", geocoder.url()).putBoolean("bluetoothLossCheck", true).commit();
        buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(buds).setName("Buds");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.69);
        here.setLongitude(139.70);
        // This GPS fix is the position the disconnect is expected to save as gpsLatitude and
        // gpsLongitude.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        service = ServiceTest.startService();
    }

    @After
    public void tearDown() {
        service.destroy();
        geocoder.close();
    }

    private void connectThenLose() {
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
    }

    @Test
    public void connectAndDisconnectAreRecorded() {
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        assertEquals("Buds is connected", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("deviceConnect", false));
        assertEquals("Buds", prefs.getString("deviceName", null));
        assertFalse(prefs.getBoolean("deviceFinder", true));

        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        assertEquals("Buds is disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("deviceFinder", false));
        assertFalse(prefs.getBoolean("deviceConnect", true));
        assertEquals(SystemClock.elapsedRealtime(), prefs.getLong("deviceDisconnectTime", 0));
        // The coordinates were stored as floats, and comparing them to float literals with a delta
        // of 0 holds because both round the same double to float.
        assertEquals(35.69f, prefs.getFloat("gpsLatitude", 0), 0);
        assertEquals(139.70f, prefs.getFloat("gpsLongitude", 0), 0);
    }

    @Test
    public void ticksInTheWindowProbeAndDiscoverAndAFindIsRecorded() throws Exception {
        connectThenLose();
        Thread[] probe = new Thread[1];
        // size() is overridden only to record which thread reads the bonded set, which shows the
        // probe runs off the main thread.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(buds)) {
            @Override
            public int size() {
                probe[0] = Thread.currentThread();
                return super.size();
            }
        });
        // Two minutes after the loss, a tick starts discovery and stamps deviceFoundTime with the
        // current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        send(new Intent(Intent.ACTION_TIME_TICK));
        LaunchTest.waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertNotSame(Looper.getMainLooper().getThread(), probe[0]); // the blocking probe
        assertEquals(SystemClock.elapsedRealtime(), prefs.getLong("deviceFoundTime", 0));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // A found broadcast one minute later moves deviceFoundTime forward to the new time.
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        assertEquals(SystemClock.elapsedRealtime(), prefs.getLong("deviceFoundTime", 0));

        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // Thirteen minutes after the loss, a tick no longer starts discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering()); // past the window
    }

    private MyDialog openDialog(Intent intent) throws InterruptedException {
        MyDialog dialog = Robolectric.buildActivity(MyDialog.class, intent).setup().get();
        TextView address = dialog.findViewById(R.id.textViewAddress);
        // The address is set from MyDialog's worker thread through runOnUiThread, so each poll
        // calls idle before reading the text.
        LaunchTest.waitFor(() -> {
            idle();
            return address.getText().length() > 0;
        });
        return dialog;
    }

    @Test
    public void unseenFor90sOpensTheDialogWithTheLastAddress() throws Exception {
        connectThenLose();
        // 89 s after the loss a finished discovery keeps the finder on; at 91 s the next one turns
        // it off and starts MyDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(prefs.getBoolean("deviceFinder", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(prefs.getBoolean("deviceFinder", true));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(MyDialog.class.getName(), shown.getComponent().getClassName());
        MyDialog dialog = openDialog(shown);
        assertEquals("Buds is missing", ((TextView) dialog.findViewById(R.id.textViewMissing)).getText().toString());
        assertEquals(TOKYO, ((TextView) dialog.findViewById(R.id.textViewAddress)).getText().toString());
        // The first dialog needed exactly one geocoder request, and the second, below, must not
        // add one.
        assertEquals(1, geocoder.requests.get());

        GpsToAddress.ClearAddress();
        dialog = openDialog(shown); // from the cache file, not the server
        assertEquals(TOKYO, ((TextView) dialog.findViewById(R.id.textViewAddress)).getText().toString());
        assertEquals(1, geocoder.requests.get());

        dialog.findViewById(R.id.buttonClose).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void noSavedPositionShowsNoAddress() throws Exception {
        // No disconnect has run in this test, so no position is saved and the dialog must not look
        // anything up.
        MyDialog dialog = Robolectric.buildActivity(MyDialog.class, new Intent().putExtra("devname", "Buds")).setup().get();
        // Gives a worker thread real time to post an address if one had been started.
        Thread.sleep(300);
        idle();
        assertEquals("", ((TextView) dialog.findViewById(R.id.textViewAddress)).getText().toString());
        assertEquals(0, geocoder.requests.get());
    }
}
