/*
 * Runs the app's long-lived work: a receiver for the minute tick and the headset plug, a
 * foreground notification with three action buttons, a shared speech engine, and a microphone
 * thread that lowers the music as the room gets loud. mInstance is set in onCreate and cleared in
 * onDestroy, and every static entry point that needs the service checks it first. StartJob and
 * StopJob are the only places that create and end the sampling thread, both under the class lock,
 * and StopJob waits for the thread to end before restoring the volume it saved.
 */
package com.selronor.smasist;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The background service. While it runs it receives the minute tick and the wired headset plug,
 * shows its notification, and runs the detection job that turns the music down when it gets loud.
 * Static members that act on the service do nothing while it isn't running.
 */
public class SService extends Service {
    public static final String PREFS_NAME = "SMAsistPrefsFile";
    private static final String ACTION_KEY1_CLICK = "com.selronor.smasist.action.KEY1_CLICK";
    private static final String CHANNEL_ID = "smasist";
    private static final int NOTIFICATION_ID = 1;
    private static final int SAMPLE_RATE = 8000;

    static boolean mOnWorking = false;
    /**
     * Null outside onCreate to onDestroy; each static helper reads or checks it before use.
     */
    private static SService mInstance;

    static TextToSpeech tts;
    static boolean ttsReady = false;
    /**
     * Texts asked for before onInit reported success, guarded together with ttsReady by the
     * SService.class lock, which both the static synchronized SpeakWithTTS and onInit take.
     */
    private static final ArrayList<String> ttsPending = new ArrayList<String>();

    private SBroadReceiver mReceiver;
    /**
     * Non-null exactly while a sampling thread has been started and not yet joined by StopJob.
     */
    Thread mJob;
    /**
     * Volatile so the sampling thread sees the false written by StopJob and leaves its read loop.
     */
    private volatile boolean mJobOn = false;
    /** The music volume before the job turned it down, or -1 while it is not turned down. */
    private int mSavedVol = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mOnWorking = true;

        mReceiver = new SBroadReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, filter);
        // Starts the job at once if the detection and headset settings are both already on.
        UpdateJob();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start with startForegroundService must reach startForeground, whatever the setting.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SetForegrond(true);
        if (!prefs.getBoolean("foreground", true)) {
            SetForegrond(false);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        StopJob();
        unregisterReceiver(mReceiver);
        mOnWorking = false;
        mInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The key doubles as the request code, so keys 1, 2 and 5 give three separate PendingIntents
     * even though they share one action; FLAG_UPDATE_CURRENT refreshes their extras.
     */
    private PendingIntent keyIntent(int key) {
        Intent i = new Intent(this, SBroadReceiver.class);
        i.setAction(ACTION_KEY1_CLICK);
        i.putExtra("type", "onSMA").putExtra("key", key);
        return PendingIntent.getBroadcast(this, key, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void SetForegrond(boolean on) {
        SService s = mInstance;
        if (s == null) return;
        if (!on) {
            s.stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    s.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(s, 0, new Intent(s, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(s, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_128)
                .setContentTitle(s.getString(R.string.app_name))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(0, "Hide", s.keyIntent(1))
                .addAction(0, "Detection", s.keyIntent(2))
                .addAction(0, "Sleep timer", s.keyIntent(5));
        s.startForeground(NOTIFICATION_ID, b.build());
    }

    /**
     * Speaks text through one engine, made on first use. Text asked for before the engine is
     * ready is spoken once it is.
     */
    public static synchronized void SpeakWithTTS(String text, Context context, Bundle params) {
        if (tts == null) {
            // The engine gets the application context, so it can outlive the service or activity
            // that first asked to speak.
            tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    synchronized (SService.class) {
                        ttsReady = status == TextToSpeech.SUCCESS;
                        // On failure the queue is kept and ttsReady stays false, so later texts
                        // keep joining the queue.
                        if (!ttsReady) return;
                        for (String t : ttsPending) {
                            // Queued texts are spoken without the params their callers passed.
                            tts.speak(t, TextToSpeech.QUEUE_ADD, null, null);
                        }
                        ttsPending.clear();
                    }
                }
            });
        }
        if (ttsReady) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, params, null);
        } else {
            ttsPending.add(text);
        }
    }

    public static void ShowMsg(String text) {
        if (mInstance == null) return;
        Toast.makeText(mInstance, text, Toast.LENGTH_LONG).show();
    }

    public static void SetVolume(int vol) {
        if (mInstance == null) return;
        mInstance.setMusicVolume(vol);
    }

    private void setMusicVolume(int vol) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Clamps to the range 0 to max; for example, 20 with a maximum of 15 sets 15, and flag 0
        // shows no volume panel.
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.max(0, Math.min(vol, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))), 0);
    }

    /** Taking the audio focus makes the playing app pause. */
    public static void StopMusic() {
        if (mInstance == null) return;
        AudioManager am = (AudioManager) mInstance.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void UpdateHeadset(boolean in) {
        // Plugging in still goes through StartJob's permission and settings checks, while
        // unplugging stops the job whatever the settings say.
        if (in) StartJob();
        else StopJob();
    }

    /** Matches the job to the "detection" and "headset" settings. */
    public static void UpdateJob() {
        if (mInstance == null) return;
        if (mInstance.jobWanted()) StartJob();
        else StopJob();
    }

    private boolean jobWanted() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("detection", false) && prefs.getBoolean("headset", false);
    }

    public static synchronized void StartJob() {
        final SService s = mInstance;
        // A second call while a thread exists does nothing, so at most one recorder runs.
        if (s == null || s.mJob != null) return;
        // Without the microphone permission, or with either setting off, no thread starts and mJob
        // stays null, so a later call can still start one.
        if (ContextCompat.checkSelfPermission(s, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || !s.jobWanted()) {
            return;
        }
        s.mJobOn = true;
        s.mJob = new Thread(new Runnable() {
            @Override
            public void run() {
                s.sample();
            }
        });
        s.mJob.start();
    }

    public static synchronized void StopJob() {
        SService s = mInstance;
        if (s == null || s.mJob == null) return;
        s.mJobOn = false;
        try {
            // Blocks the caller until the current read returns and the recorder is released; with
            // at least 1600 samples at 8000 Hz, each read covers at least 0.2 s.
            s.mJob.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        s.mJob = null;
        // Restored only after the join, so the thread cannot lower the volume again afterwards.
        s.restoreVolume();
    }

    private void restoreVolume() {
        if (mSavedVol >= 0) setMusicVolume(mSavedVol);
        // -1 marks that no volume is saved, so the next loud reading captures a fresh one.
        mSavedVol = -1;
    }

    /** Reads the microphone until StopJob, and sets the music volume for each reading. */
    private void sample() {
        // size counts samples, and the record buffer gets size*2 bytes because each 16-bit sample
        // takes two.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
        short[] buf = new short[size];
        rec.startRecording();
        while (mJobOn) {
            int n = rec.read(buf, 0, size);
            if (n > 0) onSoundLevel(soundLevel(buf, n));
        }
        rec.stop();
        rec.release();
    }

    /** The loudest sample of a reading, in percent of full scale. */
    private static int soundLevel(short[] buf, int n) {
        int peak = 0;
        for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(buf[i]));
        // Samples are widened to int before Math.abs, so -32768 gives 32768 and the result spans 0
        // to 100; for example, a peak of 16384 gives 50.
        return peak * 100 / 32768;
    }

    /**
     * Past checkSoundLevel0, 1 and 2 the music goes a third, two thirds and all the way down to
     * detectionMinVol; below checkSoundLevel0 it goes back to where it was.
     */
    private void onSoundLevel(int level) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int step = 0;
        // Thresholds are tested from the highest down, so with the defaults a level of 50 passes
        // 45 but not 55 and gives step 2, while levels up to 35 give step 0.
        if (level > prefs.getLong("checkSoundLevel2", 55)) step = 3;
        else if (level > prefs.getLong("checkSoundLevel1", 45)) step = 2;
        else if (level > prefs.getLong("checkSoundLevel0", 35)) step = 1;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (step == 0) {
            restoreVolume();
            return;
        }
        // Captured only at the first loud reading, so every step is measured from the volume
        // before any lowering, not from an already lowered one.
        if (mSavedVol < 0) mSavedVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int minVol = prefs.getInt("detectionMinVol", 5);
        // Uses integer math: a saved 14 with a minimum of 5 gives 11, 8 and 5 for steps 1, 2 and
        // 3, and a saved volume at or below the minimum is left alone.
        if (mSavedVol > minVol) setMusicVolume(mSavedVol - (mSavedVol - minVol) * step / 3);
    }
}
