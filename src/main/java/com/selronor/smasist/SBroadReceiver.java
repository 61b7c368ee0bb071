/*
 * Reacts to system, Bluetooth, headset and app broadcasts by reading and writing flags in the
 * shared preferences file named by PREFS_NAME and calling static methods on SService. Each action
 * in onReceive has its own branch, and most branches return, so one broadcast runs one branch; the
 * per-minute time tick is the periodic driver. A lost Bluetooth link arms a device search: the
 * tick probes the stored device and starts discovery, found events refresh deviceFoundTime, and
 * discovery-finished opens MyDialog once that stamp is over 90 seconds old. Headset connects arm a
 * sleep timer that the tick later checks to stop music.
 */
package com.selronor.smasist;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class SBroadReceiver extends BroadcastReceiver {

    /**
     * Set by the headset branches just before it is written to the "headset" preference; the
     * preference, not this field, is what other code and later ticks read.
     */
    private boolean onHeadSet = false;
    private static final String TAG = "SBroadReceiver";
    /**
     * Every preference read and write in this receiver goes through this file name; the
     * notification listener opens the same name, so both see the same "headset" flag.
     */
    public static final String PREFS_NAME = "SMAsistPrefsFile";

    private static final String ACTION_KEY1_CLICK = "com.selronor.smasist.action.KEY1_CLICK";

    /**
     * Static, so one engine is shared by every instance of the receiver in the process.
     */
    private static TextToSpeech tts;
    private static Locale tts_locale;
    /**
     * Becomes true only after the engine reports SUCCESS to listenerTTS; it is never reset to
     * false here.
     */
    static boolean initTTS = false;
    
    private TextToSpeech.OnInitListener listenerTTS =
        new TextToSpeech.OnInitListener() {
            // Any status other than SUCCESS leaves initTTS unchanged.
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    initTTS = true;
                }
            }
    };

    /**
     * Creates the engine only while the static field is null, so repeated calls reuse the first
     * instance; initialisation finishes later through listenerTTS.
     */
    private void _initTTS(Context context) {
        if (tts == null) {
            tts = new TextToSpeech( context, listenerTTS );
        }
    }

    /**
     * Delegates to SService, passing null as its third argument.
     */
    public static synchronized void SpeakWithTTS(String text, Context context) {
        SService.SpeakWithTTS(text,context, null);
    }

    /**
     * Scans the running services and returns the foreground flag of the first entry whose class
     * name matches; a service not in the list yields false.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * Stores the last fix only when SGps reports a location; otherwise the previous saved position
     * stays unchanged.
     */
    void saveCurrentPosition(Context context) {
        SGps gps = new SGps(context);
        if(gps.isGetLocation()) {
            // The coordinates are narrowed to float because the preferences store them with
            // putFloat.
            float lat = (float)gps.getLatitude();
            float lng = (float) gps.getLongitude();

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("gpsLatitude", lat);
            editor.putFloat("gpsLongitude", lng);
            // elapsedRealtime counts from boot, matching the other time stamps in this file so
            // they can be subtracted from one another.
            editor.putLong("gpsTime", SystemClock.elapsedRealtime());
            editor.commit();
        }
    }
    
    /**
     * Returns the first paired device whose name equals the given name, or null when none matches;
     * a paired device with a null name never matches, and the name argument must not be null.
     */
    static BluetoothDevice getDeviceFromBondedList(String name){
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = null;
        // A device without Bluetooth has no adapter and so no paired devices.
        if (mAdapter == null) return null;
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice dev : pairedDevices) {
                if (name.equals(dev.getName())) {
                    device = dev;
                    break;
                }
            }
        }
        return device;
    }

    /**
     * Tests whether the named paired device accepts an RFCOMM connection on the fixed service UUID
     * and closes the socket at once; true means the connect succeeded.
     */
    static boolean StartConnectionCheck(String Name) {
        BluetoothDevice target = getDeviceFromBondedList(Name);

        BluetoothSocket sock = null;
        String SPPuuidString = "00001108-0000-1000-8000-00805f9b34fb";
        UUID uuid = UUID.fromString(SPPuuidString);

        BluetoothAdapter bluetoot_adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first, since an ongoing scan competes with the connection
        // attempt.
        if (bluetoot_adapter != null) bluetoot_adapter.cancelDiscovery();

        try {
            // When no paired device has this name, target is null and this call throws inside the
            // try, so the method returns false.
            sock = target.createRfcommSocketToServiceRecord(uuid);
            sock.connect();
            sock.close();
        }
        catch (Exception e1) {
            // Any failure, including a refused connection, closes whatever socket was made and
            // reports false.
            try {
                if (sock != null) sock.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        }

        return true;
    }

    
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Read with a default of true here, while the headset branches read "startup" with a
        // default of false, so an unset key starts the service but launches no app.
        Boolean startup = prefs.getBoolean("startup", true);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            
            if (startup) {

                Intent intent1 = new Intent(context, SService.class);
                // From Android O on, a background start must use startForegroundService.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    context.startForegroundService(intent1);
                }else{
                    context.startService(intent1);
                }
            }
        }

        // The per-minute tick runs the device search, the sleep timer and the service restart in
        // turn, then returns so no later branch sees it.
        if ( Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

            boolean devFind = prefs.getBoolean("deviceFinder", false);
            Long devTime = prefs.getLong("deviceDisconnectTime", 0);
            Long devTimeGap = prefs.getLong("deviceFindTimeGap", 10*60*1000);

            if ( devFind ) {
                Long currentTime = SystemClock.elapsedRealtime();

                // Searches only within the gap after the disconnect; for example, with the default
                // gap of 600000 ms (10 minutes) and a disconnect stamp of 1000000, ticks keep
                // probing until elapsed time reaches 1600000.
                if ( currentTime - devTime < devTimeGap ) {

                    
                    BluetoothAdapter bluetoot_adapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoot_adapter != null)
                    {
                        // Bluetooth is switched on when it is off so the probe and the discovery
                        // can run.
                        if (!bluetoot_adapter.isEnabled())
                            bluetoot_adapter.enable();

                        // The name searched for is the one saved when the device last connected
                        // over ACL.
                        final String deviceName = prefs.getString("deviceName", "LEXUS");

                        // The probe blocks until connect() ends, so it runs off the main thread.
                        new Thread(new Runnable() {
                            public void run() {
                                // A successful probe marks the device as found now, which keeps
                                // the 90-second check in the discovery-finished branch from
                                // firing, and saves where it was found.
                                if (StartConnectionCheck(deviceName) == true) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("deviceFoundTime", SystemClock.elapsedRealtime());
                                    editor.putLong("deviceFoundRealTime", System.currentTimeMillis());
                                    editor.commit();

                                    saveCurrentPosition(context);
                                }
                                // Discovery runs whether or not the probe succeeded; its results
                                // arrive as the found and discovery-finished broadcasts handled
                                // below.
                                bluetoot_adapter.startDiscovery();
                            }
                        }).start();
                    }
                }
            }

            boolean playHeadset = prefs.getBoolean("headset",true);
            boolean timerStop = prefs.getBoolean("timer_stop", false);
            // The sleep timer runs only while enabled and a headset is connected; timer_start of
            // -1 means no countdown is active.
            if ( timerStop==true && playHeadset==true) {
                long timer_start = prefs.getLong("timer_start",-1);
                if (timer_start != -1) {
                    
                    long currentTime = SystemClock.elapsedRealtime();

                    int minute = prefs.getInt("timer_stop_minute", 30);
                    
                    // The limit is minutes converted to milliseconds; with the default 30 that is
                    // 1800000, so a timer_start of 500000 stops music once elapsed time passes
                    // 2300000.
                    if ( currentTime - timer_start > minute * 60 * 1000 ) {
                        SService.StopMusic();
                        boolean loopMode = prefs.getBoolean("timer_stop_loop", false);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Resetting the start to -1 stops the check from firing again until a
                        // headset connect or the key-5 command stores a new start time.
                        editor.putLong("timer_start", -1);
                        // In loop mode timer_stop stays on, so the next headset connect rearms the
                        // countdown.
                        if (loopMode == false) {
                            editor.putBoolean("timer_stop", false);
                        }
                        editor.commit();
                    }
                }
            }
                
            // While startup is enabled and a headset is connected, each tick starts the service
            // again.
            if (startup && playHeadset == true) {

                Intent intent1 = new Intent(context, SService.class);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    context.startForegroundService(intent1);

                }else{
                    context.startService(intent1);
                }
            }
            SService.UpdateJob();
            return;
        }
        
            
        // Fires the alert only while the search is armed and nothing has refreshed deviceFoundTime
        // for over 90000 ms; e.g. last 1000000 and now 1100000 gives 100000, so MyDialog opens and
        // the search is disarmed.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){

            Long lastTime = prefs.getLong("deviceFoundTime", 0);
            Long currentTime = SystemClock.elapsedRealtime();

            boolean devFind = prefs.getBoolean("deviceFinder", false);
            
            if ( devFind && (currentTime - lastTime > 90000) ) {
                String devName = prefs.getString("deviceName", "LEXUS");
                Intent i = new Intent(context, MyDialog.class);
                i.putExtra("devname",devName);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

                SharedPreferences.Editor editor = prefs.edit();
                // Clearing the flag ends the search, so the dialog opens once per lost device.
                editor.putBoolean("deviceFinder", false);
                editor.commit();
            }
            return;
        }

        if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {

            // Only the connected and disconnected states are handled. Other states are ignored.
            int headsetState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

            SharedPreferences.Editor editor = prefs.edit();
            switch (headsetState) {
                case BluetoothHeadset.STATE_CONNECTED:
                    Log.d(TAG, "BLUETOOTH Headset is plugged");
                    onHeadSet = true;
                    editor.putBoolean("headset",onHeadSet);
                    // Storing the connect time starts the sleep-timer countdown checked on each
                    // tick.
                    editor.putLong("timer_start", SystemClock.elapsedRealtime());
                    editor.commit();

                    if (prefs.getBoolean("startup", false)) {
                        // "empty" means no app is configured; a package without a launch intent is
                        // skipped.
                        String startupPkg = prefs.getString("startupPkg", "empty");
                        if (startupPkg.equals("empty") == false) {
                            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(startupPkg);
                            if (appIntent != null) {
                                // NEW_TASK is required because the activity is started from a
                                // receiver context rather than an activity.
                                context.startActivity(appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }

                    // Applies the configured startup volume, 10 by default, when volume control is
                    // enabled.
                    if (prefs.getBoolean("startupControlVol", false)) {
                        int Vol = prefs.getInt("startupVol", 10);
                        SService.SetVolume(Vol);
                    }
                    SService.UpdateHeadset(onHeadSet);
                    break;

                case BluetoothHeadset.STATE_DISCONNECTED:
                    Log.d(TAG, "BLUETOOTH Headset is unplugged");
                    onHeadSet = false;
                    editor.putBoolean("headset",onHeadSet);
                    editor.commit();
                    SService.UpdateHeadset(onHeadSet);
                default:
                    break;
            }
            return;
        }

        // The bond state is read, but no bond state leads to any action; the branch only returns.
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);            
            int bondstatus = device.getBondState();
            if (bondstatus == BluetoothDevice.BOND_BONDED) {
            }
            else if (bondstatus == BluetoothDevice.BOND_NONE) {
            }
            return;
        }

        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            boolean devFind = prefs.getBoolean("deviceFinder", false);

            if ( devFind ) {
                String devName = prefs.getString("deviceName", "LEXUS");

                // A discovered device matching the searched name refreshes the found stamps, which
                // holds back the discovery-finished alert.
                if ( devName.equals(device.getName()) ) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("deviceFoundTime", SystemClock.elapsedRealtime());
                    editor.putLong("deviceFoundRealTime", System.currentTimeMillis());
                    editor.commit();
                }
            }
            return;
        }
            
        // Remembers the connected device's name as the one to search for later and disarms any
        // running search.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            SService.ShowMsg(device.getName() + context.getString(R.string.message_text_0) );
                
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("deviceConnect", true);
            editor.putBoolean("deviceFinder", false);
            editor.putString("deviceName", device.getName());
            editor.putLong("deviceConnectTime", SystemClock.elapsedRealtime());
            editor.commit();


            return;
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
            return;
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            // The search is armed only when loss checking is enabled; the stamps below are written
            // in either case.
            boolean isDisconnect = prefs.getBoolean("bluetoothLossCheck", false);
                
            SharedPreferences.Editor editor = prefs.edit();
            if (isDisconnect) {
                editor.putBoolean("deviceFinder", true);
            }
            editor.putBoolean("deviceConnect", false);
            // Setting the found and disconnect stamps to now starts both the tick's search window
            // and the 90-second alert window from this moment.
            editor.putLong("deviceFoundTime",SystemClock.elapsedRealtime());
            editor.putLong("deviceFoundRealTime",System.currentTimeMillis());
            editor.putLong("deviceDisconnectTime", SystemClock.elapsedRealtime());
            editor.commit();

            // Saves the position where the link was lost.
            saveCurrentPosition(context);

            String devName = prefs.getString("deviceName", "LEXUS");
            SService.ShowMsg(devName + context.getString(R.string.message_text_1) );
                
            return;
        }
            
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // The "state" extra is 1 for plugged and 0 for unplugged; any other value only logs.
            int headsetState = intent.getIntExtra("state", -1);

            SharedPreferences.Editor editor = prefs.edit();
            switch (headsetState) {
                case 1:
                    Log.d(TAG, "Headset is plugged");
                    onHeadSet = true;
                    editor.putBoolean("headset",onHeadSet);
                    // As in the Bluetooth branch, the connect time arms the sleep timer, and the
                    // app launch and volume steps match it.
                    editor.putLong("timer_start", SystemClock.elapsedRealtime());
                    editor.commit();

                    if (prefs.getBoolean("startup", false)) {
                        String startupPkg = prefs.getString("startupPkg", "empty");
                        if (startupPkg.equals("empty") == false) {
                            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(startupPkg);
                            if (appIntent != null) {
                                context.startActivity(appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }
                    if (prefs.getBoolean("startupControlVol", false)) {
                        int Vol = prefs.getInt("startupVol", 10);
                        SService.SetVolume(Vol);
                    }
                    SService.UpdateHeadset(onHeadSet);

                    // Only the wired plug path speaks the start phrase.
                    SpeakWithTTS(context.getString( R.string.start_text_1 ), context);
                    break;
                    
                case 0:
                    Log.d(TAG, "Headset is unplugged");
                    onHeadSet = false;
                    editor.putBoolean("headset",onHeadSet);
                    editor.commit();

                    SService.UpdateHeadset(onHeadSet);
                    break;
                default:
                    Log.d(TAG, "I have no idea what the headset state is");
            }
            return;
        }

        // Commands come with a "type" extra; only "onSMA" is handled, and its "key" extra selects
        // 0 foreground on, 1 foreground off, 2 toggle detection, 3 force detection on, 4 force
        // detection off, 5 toggle the sleep timer; a missing key reads as -1 and does nothing.
        if ( ACTION_KEY1_CLICK.equals(intent.getAction())) {

            String mode = intent.getStringExtra("type");

            if (mode==null) return;

            switch (mode) {
                
                case "onSMA":

                    int key = intent.getIntExtra("key",-1);
                    if ( key == 0) {

                        SharedPreferences.Editor editor = prefs.edit();

                        SService.SetForegrond(true);
                        editor.putBoolean("foreground", true);    
                        editor.commit();

                    } else if ( key == 1 ) {

                        SharedPreferences.Editor editor = prefs.edit();

                        SService.SetForegrond(false);
                        editor.putBoolean("foreground", false);    
                        editor.commit();

                    } else if ( key == 2 ) {

                        // The toggle is ignored unless RECORD_AUDIO is granted; keys 3 and 4 do
                        // not check it.
                        if (ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                            Boolean speechOn = prefs.getBoolean("detection",true);
                        
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("detection", !speechOn);
                            editor.commit();

                            // speechOn holds the value before the toggle, so true means detection
                            // was on and is now being stopped.
                            if ( speechOn ) {
                                SService.StopJob();
                            } else {

                                SService.StartJob();
                            }
                        }
                    } else if ( key == 3 ) {

                        Boolean speechOn = prefs.getBoolean("detection",true);
                        if (speechOn == false) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("detection",true);
                            editor.commit();
                        }

                        SService.StartJob();
                        
                    } else if ( key == 4 ) {

                        Boolean speechOn = prefs.getBoolean("detection",true);
                        if (speechOn == true) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("detection", false);
                            editor.commit();
                        }
                        SService.StopJob();

                    } else if ( key == 5 ) {
                        boolean timer_stop = prefs.getBoolean("timer_stop", false);

                        // Flips the sleep timer and commits the flag before the start time is set,
                        // so the flag is saved even before the second commit.
                        timer_stop = !timer_stop;

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("timer_stop", timer_stop);
                        editor.commit();

                        if (timer_stop) {
                            int minute = prefs.getInt("timer_stop_minute", 30);
                            // The message joins a string resource, the minute count and another
                            // resource, e.g. with 30 the middle reads "30 ".
                            SService.ShowMsg(context.getString( R.string.message_text_3 ) +
                                             minute + " " + context.getString( R.string.message_text_4 ));
                            
                            // Arming from the key starts the countdown at the press rather than at
                            // the next headset connect.
                            editor.putLong("timer_start", SystemClock.elapsedRealtime() );
                        } else {
                            SService.ShowMsg(context.getString( R.string.message_text_5 ));
                            editor.putLong("timer_start", -1);
                            editor.putBoolean("timer_stop", false);
                        }
                        editor.commit();
                    }
                    break;
            }
            return;
        }
        else {
            final String action = intent.getAction();
            // Any other action ending in "metachanged" is taken as a track-change broadcast.
            if (action.endsWith("metachanged")) {

                Log.v("tag ", action + " / " + intent.getStringExtra("command"));
                String artist, album, track;
                // This action sends its fields under prefixed extra keys; every other sender is
                // read with plain keys and then the alternate key names as fallbacks.
                if (action.equals("com.amazon.mp3.metachanged")) {
                    artist = intent.getStringExtra("com.amazon.mp3.artist");
                    album = intent.getStringExtra("com.amazon.mp3.album");
                    track = intent.getStringExtra("com.amazon.mp3.track");
                } else {
                    artist = intent.getStringExtra("artist");
                    album = intent.getStringExtra("album");
                    track = intent.getStringExtra("track");
                    if (artist == null) {
                        artist = intent.getStringExtra("artistNm");
                    }
                    if (album == null) {
                        album = intent.getStringExtra("albumTitle");
                    }
                    if (track == null) {
                        track = intent.getStringExtra("trackTitle");
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("meta_artist", artist);
                editor.putString("meta_album", album);
                editor.putString("meta_track", track);
                // meta_time records when the metadata was last updated, in elapsed time since
                // boot.
                editor.putLong("meta_time", SystemClock.elapsedRealtime() );
                editor.commit();
            }
        }
    }
}
