/*
 * Robolectric tests of SService and what feeds it: SBroadReceiver broadcasts (boot, clock ticks,
 * headset changes, key clicks, track changes), notification buttons, the sleep timer,
 * SNotificationListenerService speech and loudness detection. setUp clears the static
 * text-to-speech state and installs an AudioRecord source whose samples take their size from the
 * loudness field, so a test sets how loud the microphone is. Broadcasts go through send, which
 * idles the main looper so receivers run before the assertions. Tests commit preferences, start
 * the service with startService, then check preferences, music volume, audio focus, started
 * activities and services, toasts and spoken text; tearDown destroys the service.
 */
package com.selronor.smasist;

import static com.selronor.smasist.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** SService and what reaches it: detection, headsets, timer, notifications, boot, keys, tracks. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Action of the key broadcasts from page 2 and from the notification buttons; the key extra
     * picks the command.
     */
    static final String KEY1_CLICK = "com.selronor.smasist.action.KEY1_CLICK";
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    private ServiceController<SService> service;
    /**
     * Written by the test thread and read inside readInShortArray, which can run on the service's
     * recording thread; volatile makes each new level visible there.
     */
    private volatile short loudness;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(SService.PREFS_NAME, Context.MODE_PRIVATE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Cleared so assertNull(SService.tts) reflects only this test.
        SService.tts = null;
        SService.ttsReady = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Alternate plus and minus loudness, so every sample has magnitude loudness; at 15
                // percent that is 15 * 32767 / 100 = 4915.
                for (int i = offset; i < offset + size; i++) data[i] = (short) (i % 2 == 0 ? loudness : -loudness);
                // Each read blocks about 5 ms, so the reading loop cannot spin without pause.
                SystemClock.sleep(5);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Destroying the service stops its work before the next test sets up.
        if (service != null) service.destroy();
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast, so its effects are visible when send returns.
        idle();
    }

    static Intent key(int key) {
        return new Intent(KEY1_CLICK).putExtra("type", "onSMA").putExtra("key", key);
    }

    /**
     * A tap on a notification button: Android hands its explicit broadcast to the manifest's
     * receiver alone (Robolectric would also hand it to the one the service registers).
     */
    static void tap(Notification.Action action) {
        // getSavedIntent returns the intent wrapped in the button's PendingIntent.
        new SBroadReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(action.actionIntent).getSavedIntent());
        idle();
    }

    static ServiceController<SService> startService() {
        // startCommand flags 0, start id 1; idle() then runs what onCreate and onStartCommand
        // posted.
        ServiceController<SService> s = Robolectric.buildService(SService.class).create().startCommand(0, 1);
        idle();
        return s;
    }

    /** The engine reports that it is ready; returns what it has spoken. */
    static List<String> spoken() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test reports the engine as initialised itself; spoken() is called several times in
        // one test and the list keeps earlier entries, as get(1) and get(2) show.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getSpokenTextList();
    }

    @Test
    public void bootStartsTheServiceWhenStartupIsOn() {
        // With startup off a boot starts nothing; with it on SService is started.
        prefs.edit().putBoolean("startup", false).commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("startup", true).commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationButtonsAndKeys() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Headset present and detection off before the service starts.
        prefs.edit().putBoolean("headset", true).putBoolean("detection", false).commit();
        service = startService();
        assertTrue(SService.mOnWorking);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // Three buttons, expected in order to carry keys 1, 2 and 5.
        assertEquals(3, n.actions.length);
        int[] keys = {1, 2, 5};
        for (int i = 0; i < 3; i++) {
            Intent saved = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            assertEquals(KEY1_CLICK, saved.getAction());
            assertEquals(keys[i], saved.getIntExtra("key", -1));
        }

        tap(n.actions[0]); // key 1: hide
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(prefs.getBoolean("foreground", true));
        // Key 0 brings the notification back and saves foreground=true.
        send(key(0));
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertTrue(prefs.getBoolean("foreground", false));

        tap(n.actions[1]); // key 2: detection on
        assertTrue(prefs.getBoolean("detection", false));
        assertNotNull(service.get().mJob);
        // Key 2 turned detection on from the button and now turns it off; key 3 always turns it
        // on, key 4 off, with mJob set only while on.
        send(key(2));
        assertFalse(prefs.getBoolean("detection", true));
        assertNull(service.get().mJob);
        send(key(3));
        assertTrue(prefs.getBoolean("detection", false));
        assertNotNull(service.get().mJob);
        send(key(4));
        assertFalse(prefs.getBoolean("detection", true));
        assertNull(service.get().mJob);

        tap(n.actions[2]); // key 5: sleep timer on
        assertTrue(prefs.getBoolean("timer_stop", false));
        // A non-negative timer_start means the timer is running; the toast shows 30 minutes.
        assertTrue(prefs.getLong("timer_start", -1) >= 0);
        assertEquals("The music stops in 30 minutes", ShadowToast.getTextOfLatestToast());
        // Key 5 again cancels: timer_stop false, timer_start back to -1, and a different toast.
        send(key(5));
        assertFalse(prefs.getBoolean("timer_stop", true));
        assertEquals(-1, prefs.getLong("timer_start", 0));
        assertEquals(app.getString(R.string.message_text_5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTickFromTheBackgroundRestartsTheServiceInTheForeground() {
        prefs.edit().putBoolean("startup", true).putBoolean("headset", true).commit();
        // A context whose startService throws, as Android does for a background app; the receiver
        // is still expected to get SService started, recorded on app.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        };
        new SBroadReceiver().onReceive(background, new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(SService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aHiddenNotificationStaysHiddenOnTheNextStart() {
        // With foreground=false saved, the service stops foreground mode and never posts its
        // notification.
        prefs.edit().putBoolean("foreground", false).commit();
        service = startService();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    private void installPlayer() {
        // Lets the launcher intent for the player resolve; installPlayer also sets startup volume
        // 10 over a current volume of 3.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.player";
        ri.activityInfo.name = "com.example.player.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.player"), ri);
        prefs.edit().putBoolean("startup", true).putString("startupPkg", "com.example.player")
                .putBoolean("startupControlVol", true).putInt("startupVol", 10).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    @Test
    public void wiredHeadsetInAndOut() {
        installPlayer();
        service = startService();
        // A plug is expected to save headset=true, start the timer, launch the player, raise
        // volume to 10 and speak start_text_1.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(prefs.getBoolean("headset", false));
        assertTrue(prefs.getLong("timer_start", -1) >= 0);
        assertEquals("com.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(app.getString(R.string.start_text_1), spoken().get(0));

        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(prefs.getBoolean("headset", true));
    }

    @Test
    public void bluetoothHeadsetInAndOut() {
        installPlayer();
        service = startService();
        // EXTRA_STATE 2 is BluetoothProfile.STATE_CONNECTED and 0 STATE_DISCONNECTED.
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, 2));
        assertTrue(prefs.getBoolean("headset", false));
        assertTrue(prefs.getLong("timer_start", -1) >= 0);
        assertEquals("com.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(SService.tts); // no greeting over Bluetooth

        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, 0));
        assertFalse(prefs.getBoolean("headset", true));
    }

    @Test
    public void sleepTimerPausesTheMusicOnceAndLoopKeepsItArmed() {
        service = startService();
        // A 20 minute timer with loop on, saved after start; the plug below starts timing.
        prefs.edit().putBoolean("timer_stop", true).putInt("timer_stop_minute", 20).putBoolean("timer_stop_loop", true).commit();
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        send(new Intent(Intent.ACTION_TIME_TICK));
        // At 19 minutes a tick requests no audio focus.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        send(new Intent(Intent.ACTION_TIME_TICK));
        Object pause = shadowOf(audio).getLastAudioFocusRequest();
        // Past 20 minutes the tick pauses by requesting AUDIOFOCUS_GAIN; timer_start becomes -1
        // while timer_stop stays on because of the loop.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertEquals(-1, prefs.getLong("timer_start", 0));
        assertTrue(prefs.getBoolean("timer_stop", false));
        send(new Intent(Intent.ACTION_TIME_TICK));
        // A further tick with timer_start at -1 makes no new request, so the same object is still
        // the last.
        assertSame(pause, shadowOf(audio).getLastAudioFocusRequest());

        prefs.edit().putBoolean("timer_stop_loop", false).commit();
        // Loop off and plugged again, which sets a new timer_start; after 21 minutes the tick
        // turns timer_stop off.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertFalse(prefs.getBoolean("timer_stop", true));
    }

    private static StatusBarNotification post(String pkg, CharSequence title, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // Package, op package, id 1, no tag, uid, pid and score 0, the notification, this
        // process's user and post time 0.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n, Process.myUserHandle(), 0);
    }

    @Test
    public void notificationsAreSpokenWithAHeadset() {
        prefs.edit().putBoolean("onSpeakNotification", true).putBoolean("headset", false).commit();
        SNotificationListenerService listener = Robolectric.buildService(SNotificationListenerService.class).create().get();
        // With headset=false nothing is spoken and no engine is created.
        listener.onNotificationPosted(post("com.example.chat", "Ann", "Hello"));
        assertNull(SService.tts);

        prefs.edit().putBoolean("headset", true).commit();
        listener.onNotificationPosted(post("com.example.chat", "Ann", "Hello"));
        // The same notification twice gives one spoken entry.
        listener.onNotificationPosted(post("com.example.chat", "Ann", "Hello"));
        assertEquals(1, spoken().size());
        // Title and text are joined by six spaces.
        assertEquals("Ann      Hello", spoken().get(0));

        // The filter chat is not a full package name, yet com.example.chat is spoken and
        // com.example.mail is not.
        prefs.edit().putBoolean("onSpeakSelectedNotificationApp", true).putString("notificationPkg", "chat").commit();
        listener.onNotificationPosted(post("com.example.mail", "Bob", "Hi"));
        listener.onNotificationPosted(post("com.example.chat", "Bob", "Hi"));
        assertEquals("Bob      Hi", spoken().get(1));
        assertEquals(2, spoken().size());
        // A styled title is spoken as its plain text.
        listener.onNotificationPosted(post("com.example.chat", new SpannableString("Cy"), "Yo"));
        assertEquals("Cy      Yo", spoken().get(2));
    }

    private void waitForVolume(int volume) throws InterruptedException {
        // The detection thread changes the volume on its own schedule, so the test waits for the
        // expected value instead of reading it once.
        LaunchTest.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume);
    }

    @Test
    public void detectionTurnsTheMusicDownWhenItGetsLoud() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Thresholds 10, 20 and 30, lowest volume 3, starting volume 12.
        prefs.edit().putBoolean("detection", true).putBoolean("headset", true).putInt("detectionMinVol", 3)
                .putLong("checkSoundLevel0", 10).putLong("checkSoundLevel1", 20).putLong("checkSoundLevel2", 30).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        service = startService();
        // Expected volume per level: 15 percent gives 9, 25 gives 6, 50 gives 3 (detectionMinVol)
        // and 1 restores 12; 25 percent is 8191 per sample.
        short[] percent = {15, 25, 50, 1};
        int[] volume = {9, 6, 3, 12};
        for (int i = 0; i < percent.length; i++) {
            loudness = (short) (percent[i] * 32767 / 100);
            waitForVolume(volume[i]);
        }

        // Loud again until volume 3; key 4 stops detection and restores 12 at once, and after 100
        // ms the stopped job has not lowered it again.
        loudness = 20000;
        waitForVolume(3);
        send(key(4));
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Thread.sleep(100);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        send(key(3));
        waitForVolume(3);
        // Unplugging stops the job and restores volume 12.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertNull(service.get().mJob);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void trackChangesAreStored() {
        // Stock player extras are stored as meta_artist, meta_album and meta_track.
        send(new Intent("com.android.music.metachanged").putExtra("artist", "A").putExtra("album", "B")
                .putExtra("trackTitle", "C"));
        assertEquals("A/B/C", prefs.getString("meta_artist", "") + "/" + prefs.getString("meta_album", "")
                + "/" + prefs.getString("meta_track", ""));
        // Prefixed extras with only an artist: meta_artist becomes D and the earlier meta_track is
        // removed.
        send(new Intent("com.amazon.mp3.metachanged").putExtra("com.amazon.mp3.artist", "D"));
        assertEquals("D", prefs.getString("meta_artist", ""));
        assertFalse(prefs.contains("meta_track"));
    }
}
