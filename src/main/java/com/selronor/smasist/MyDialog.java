/*
 * Shows which Bluetooth device went missing and, when a position was saved for it, turns that
 * position into a street address on a worker thread and fills it in on the UI thread. The lookup
 * loads the lastpos address file before asking and saves it back afterwards, so a later opening
 * can show the address without a new request.
 */
package com.selronor.smasist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Tells the user that the Bluetooth device named by the extra "devname" is missing, with the
 * address of the last position saved for it.
 */
public class MyDialog extends Activity {
    public static final String PREFS_NAME = "SMAsistPrefsFile";
    private static final String ADDRESS_FILE = "lastpos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog);

        TextView tv = (TextView) findViewById(R.id.textViewMissing);
        tv.setText(getString(R.string.device_missing, getIntent().getStringExtra("devname")));

        Button btn = (Button) findViewById(R.id.buttonClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A saved position of exactly 0,0 counts as none, so the address view stays empty and no
        // lookup starts.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final float lat = prefs.getFloat("gpsLatitude", 0.0f);
        final float lng = prefs.getFloat("gpsLongitude", 0.0f);
        if (lat == 0.0f && lng == 0.0f) {
            return;
        }
        final Context context = getApplicationContext();
        // The lookup can wait on a network reply, so it runs off the UI thread, and only the final
        // setText goes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String found = null;
                GpsToAddress.ClearAddress();
                GpsToAddress.LoadAddress(ADDRESS_FILE, context);
                try {
                    found = new GpsToAddress(lat, lng, Locale.getDefault(), context).getAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // SaveAddress runs whether or not the lookup succeeded, and a null result then
                // leaves the address view as it was.
                GpsToAddress.SaveAddress(ADDRESS_FILE, context);
                final String address = found;
                if (address == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.textViewAddress)).setText(address);
                    }
                });
            }
        }).start();
    }
}
