/*
 * Speaks the title and text of newly posted notifications through SService.SpeakWithTTS, but only
 * while "onSpeakNotification" and the "headset" flag written by SBroadReceiver are both true. When
 * app selection is on, only packages whose name contains the configured string pass. A
 * notification is skipped when its package, title and text all equal the last one spoken, which is
 * kept in the shared preferences file for the next call. The lifecycle overrides only log.
 */
package com.selronor.smasist;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Objects;

public class SNotificationListenerService extends NotificationListenerService {
    /**
     * Must equal SBroadReceiver.PREFS_NAME so the "headset" flag set there is visible here.
     */
    public static final String PREFS_NAME = "SMAsistPrefsFile";
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("NotificationListener", "[snotification] onCreate()");
    }
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
 
        Log.i("NotificationListener", "[snotification] onStartCommand()");
 
        return super.onStartCommand(intent, flags, startId);
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("NotificationListener", "[snotification] onDestroy()");
    }
 
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        boolean speakNotification = prefs.getBoolean("onSpeakNotification", false);
        boolean headsetState = prefs.getBoolean("headset", false);

        if (speakNotification == false || headsetState == false) {
            return;
        }

        boolean isSelectedApp  = prefs.getBoolean("onSpeakSelectedNotificationApp", false);
        
        // The filter is a substring match; "empty" means no package is set, so every app passes,
        // while a null package name is always rejected.
        if (isSelectedApp) {
            String pkg = prefs.getString("notificationPkg", "empty");
            if (pkg.equals("empty") == false) {
                if (sbn.getPackageName()==null || sbn.getPackageName().contains(pkg)==false) {
                    return;
                }
            }
        }

        Log.i("NotificationListener", "[snotification] onNotificationPosted() - " + sbn.toString());
 
        Log.i("NotificationListener", "[snotification] PackageName:" + sbn.getPackageName());
        Log.i("NotificationListener", "[snotification] PostTime:" + sbn.getPostTime());
 
        Bundle extras = sbn.getNotification().extras;
        // Objects.toString with a null default keeps a missing title as null, and notifications
        // without a title are not spoken.
        String notificationTitle = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);
        CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

        Context context = getApplicationContext();
        if (context != null && notificationTitle != null) {
            String pkg = prefs.getString("lastNotificationPkg", "empty");
            // Repeats are detected only against the single last spoken notification; e.g. the same
            // package posting the same title and text twice is spoken once.
            if (pkg.equals(sbn.getPackageName())) {
                String text = prefs.getString("lastNotificationText", "empty");
                String title = prefs.getString("lastNotificationTitle", "empty");            
                if (text.equals(Objects.toString(notificationText, null)) && title.equals(notificationTitle)) {
                    return;
                }
            }

            // Missing text and subtext become empty strings so they can be spoken and stored.
            if (notificationText == null) {
                notificationText = "";
            }
            if (notificationSubText == null) {
                notificationSubText = "";
            }

            String spk = notificationTitle + "      " + notificationText;
            SService.SpeakWithTTS(spk, context, null);
                
            // Saved after speaking so the next call can compare against this notification.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastNotificationTitle", notificationTitle);
            editor.putString("lastNotificationText", notificationText.toString());
            editor.putString("lastNotificationSubText", notificationSubText.toString());
            editor.putString("lastNotificationPkg", sbn.getPackageName());
            editor.commit();

        }
    }
 
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("NotificationListener", "[snotification] onNotificationRemoved() - "+sbn.toString()); 
    }

}
