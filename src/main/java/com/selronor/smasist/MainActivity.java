/*
 * Runs a settings screen that swaps whole pages inside one activity. A drawer item picks a layout,
 * then _onCreateBase wires the toolbar, drawer and floating button, and one _onCreateWidget method
 * binds that page's switches, spinners and buttons. Every control starts from a value in one
 * SharedPreferences file and writes each change straight back to it. onCreate also binds the
 * store's in-app billing service; its connection callback fetches the premium price on a worker
 * thread into static fields, which the upgrade button, tryToUpgrade and onActivityResult share. A
 * receiver registered in onResume and removed in onPause tracks wired headset plugging.
 */
package com.selronor.smasist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the drawer listener itself, so every drawer tap reaches
 * onNavigationItemSelected. _onCreateBase registers it again each time a page is rebuilt.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Completes the purchase flow started by tryToUpgrade, which launches the buy screen with
     * MY_PERMISSIONS_REQUEST_1 as its request code; other request codes are ignored. On RESULT_OK
     * the purchase JSON's productId is checked. Only the premiumupgrade product sets the in-memory
     * and persisted premium flag and locks the upgrade button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_1) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Malformed data, or a missing productId, throws JSONException and lands in
                    // the catch below, leaving every flag unchanged.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if(sku.equals("premiumupgrade")){
                        mPremiumUpgrade = true;
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("premiumUpgrade", true);
                        editor.commit();

                        // The button is relabelled here as well as in _onCreateWidget, so a
                        // completed purchase shows at once without rebuilding the page.
                        Button btn = (Button)findViewById(R.id.buttonUpgrade);
                        btn.setText("Already Premium User");
                        btn.setEnabled(false);
                        // Clearing the price keeps later rebuilds from showing a price label,
                        // although the premium flag already takes priority there.
                        mPremiumUpgradePrice = null;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mService is static and is set only once the connection callback runs, so unbinding is
        // skipped when the service never connected or has already disconnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Looks up the user-visible label of an installed package. An unknown package name raises
     * NameNotFoundException, which is logged and turned into null; _makeAppList then falls back to
     * the package name itself.
     */
    public static String getAppNameFromPkgName(Context context, String pkgName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            return (String)packageManager.getApplicationLabel(applicationInfo);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds two parallel arrays for the app spinner: package names in items and display labels in
     * names, each starting with an "empty" placeholder at index 0. System apps are included only
     * when addSystemApp is true. selection ends as the position of selectedPackageName, or 0 when
     * no listed package matches, and is handed back through pos because the method already returns
     * the adapter. For example, if the matching package is the third app added, it sits at index 3
     * and pos becomes 3.
     */
    private ImageAndTextAdapter _makeAppList(String selectedPackageName, boolean addSystemApp, RefInt pos){
        List<String> items = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        // Both lists get the placeholder together, so every position in items lines up with the
        // same position in names.
        items.add("empty");names.add("empty");
        int selection = 0;
        int index = 1;

        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            // FLAG_SYSTEM is bit 0, so the masked value is either 0 or 1, and comparing with 1
            // tests whether the flag is set.
            if(((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 )){
                if(addSystemApp) {
                    items.add(packageInfo.packageName);
                    // A null label falls back to the package name, keeping names the same length
                    // as items.
                    String name = getAppNameFromPkgName(this, packageInfo.packageName);
                    if (name != null) names.add(name);
                    else names.add(packageInfo.packageName);

                    if (packageInfo.packageName.equals(selectedPackageName))
                        selection = index;
                    // index advances only for apps actually added, keeping it equal to the next
                    // free position in items; skipped system apps leave no gaps.
                    index = index + 1;
                }
                else continue;
            }
            else {
                items.add(packageInfo.packageName);
                String name = getAppNameFromPkgName(this, packageInfo.packageName);
                if(name != null) names.add(name);
                else names.add(packageInfo.packageName);

                if(packageInfo.packageName.equals(selectedPackageName))
                    selection = index;
                index = index + 1;
            }
        }

        ImageAndTextAdapter adapter = new ImageAndTextAdapter(getApplicationContext(),R.layout.spinner_row,
                items.toArray(new String[items.size()]), names.toArray(new String[names.size()]));

        // The matched position goes back through the caller's RefInt, and the caller passes it to
        // Spinner.setSelection.
        pos.Set(selection);
        return adapter;
    }

    /**
     * Builds the action-pattern page. Up to four slots in patternIndexs hold indexes into the
     * spinner1_item string array, with -1 marking an unused slot, and mPatternStrings holds the
     * matching texts shown in the list. The Add button fills the next slot; the Remove button
     * deletes the checked row and shifts later slots down. Both buttons persist their changes
     * under the user_pattern1_0 to user_pattern1_3 keys. By default the slots hold entries 2 and
     * 4, and the last two are empty.
     */
    private void _onCreateWidget5() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        patternIndexs[0] = settings.getInt("user_pattern1_0", 2);
        patternIndexs[1] = settings.getInt("user_pattern1_1", 4);
        patternIndexs[2] = settings.getInt("user_pattern1_2", -1);
        patternIndexs[3] = settings.getInt("user_pattern1_3", -1);
        // Every stored non-negative slot value must be a valid index into this array, or loading
        // the page throws.
        String[] array = getResources().getStringArray(R.array.spinner1_item);

        mPatternStrings = new ArrayList<String>();
        // Only non-negative slots become rows. As long as -1 appears only in trailing slots, which
        // both buttons maintain, row i of the list corresponds to patternIndexs[i].
        if(patternIndexs[0]!=-1) mPatternStrings.add(array[patternIndexs[0]]);
        if(patternIndexs[1]!=-1) mPatternStrings.add(array[patternIndexs[1]]);
        if(patternIndexs[2]!=-1) mPatternStrings.add(array[patternIndexs[2]]);
        if(patternIndexs[3]!=-1) mPatternStrings.add(array[patternIndexs[3]]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mPatternStrings);

        ListView listView = (ListView)findViewById(R.id.spinner8);

        // Row selection is not tracked here; the Remove button reads the checked position from the
        // ListView instead.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listView.setAdapter(adapter);

        Button btn1 = (Button)findViewById(R.id.button);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Four is the slot count of patternIndexs, so a fifth row would have no slot or
                // preference key to go into.
                if(mPatternStrings.size() >= 4){
                    Toast.makeText(mAct,"Action pattern have maximum 4 items", Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder ab = new AlertDialog.Builder(mAct);

                ab.setTitle(getString(R.string.dialog_text0));
                // A one-element array lets the anonymous dialog listener record the chosen row,
                // since captured locals must be effectively final. It starts at 0 to match the
                // preselected first item.
                final int[] itemIndex = {0};
                ab.setSingleChoiceItems(getResources().getStringArray(R.array.pattern_item), 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                itemIndex[0] = i;
                            }
                        });

                ab.setPositiveButton("ADD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dialog row i maps to spinner1_item entry i + 2, so the first two entries
                        // of that array are never offered here; choosing the first row stores 2.
                        int selecidx = itemIndex[0] + 2;
                        String[] array = getResources().getStringArray(R.array.spinner1_item);

                        ListView listView = (ListView)findViewById(R.id.spinner8);
                        mPatternStrings.add(array[selecidx]);
                        // A fresh adapter is set over the same mPatternStrings list, so the list
                        // redraws with the new row.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mAct,
                                android.R.layout.simple_spinner_item, mPatternStrings);
                        listView.setAdapter(adapter);

                        // The new row's position picks the slot to write. For example, a list that
                        // had two rows now has three, so index is 2 and user_pattern1_2 receives
                        // selecidx.
                        int index = mPatternStrings.size()-1;
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();

                        switch(index) {
                            case 0:
                                editor.putInt("user_pattern1_0", selecidx);
                                patternIndexs[0] = selecidx;
                                break;
                            case 1:
                                editor.putInt("user_pattern1_1", selecidx);
                                patternIndexs[1] = selecidx;
                                break;
                            case 2:
                                editor.putInt("user_pattern1_2", selecidx);
                                patternIndexs[2] = selecidx;
                                break;
                            case 3:
                                editor.putInt("user_pattern1_3", selecidx);
                                patternIndexs[3] = selecidx;
                                break;
                        }
                        editor.commit();
                        dialogInterface.dismiss();
                    }
                });

                ab.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();


                    }
                });

                ab.create();
                ab.show();
            }
        });

        Button btn2 = (Button)findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At least one row must remain, so a list with a single row refuses removal.
                if(mPatternStrings.size() <= 1){
                    Toast.makeText(mAct,"Action pattern must have 1 item at least", Toast.LENGTH_LONG).show();
                    return;
                }

                ListView listView = (ListView)findViewById(R.id.spinner8);
                // getCheckedItemPosition returns INVALID_POSITION unless the list is in
                // single-choice mode with a row checked; in that case nothing is removed.
                int pos = listView.getCheckedItemPosition();
                if(pos == AdapterView.INVALID_POSITION)
                    return;

                mPatternStrings.remove(pos);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mAct,
                        android.R.layout.simple_spinner_item, mPatternStrings);
                listView.setAdapter(adapter);

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();

                // Shifts later slots down over the removed one. For example, [2, 4, 5, -1] with
                // pos 1 becomes [2, 5, -1, -1] after the loop and the reset of slot 3.
                for(int i=pos;i<3;i++)
                    patternIndexs[i] = patternIndexs[i+1];
                patternIndexs[3] = -1;

                // All four keys are rewritten because every slot after pos may have moved.
                editor.putInt("user_pattern1_0", patternIndexs[0]);
                editor.putInt("user_pattern1_1", patternIndexs[1]);
                editor.putInt("user_pattern1_2", patternIndexs[2]);
                editor.putInt("user_pattern1_3", patternIndexs[3]);

                editor.commit();
            }
        });
        return;
    }

    /**
     * Builds the timer and notification page. It holds a timer switch with a minutes spinner and a
     * loop checkbox, a switch for speaking notifications, and a switch with a spinner for picking
     * one app, stored as notificationPkg. Each control writes its own preference key as soon as it
     * changes. Saved values are read first and applied to the controls after their listeners are
     * attached.
     */
    private void _onCreateWidget4() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        boolean timerStopSwitch = settings.getBoolean("timer_stop", false);
        int timerStopMin = settings.getInt("timer_stop_minute", 30);
        int spinnerPos = settings.getInt("spinner7_pos", 2);
        boolean timerStopLoop = settings.getBoolean("timer_stop_loop", false);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner7_item, android.R.layout.simple_spinner_item);

        Spinner spin = (Spinner) findViewById(R.id.spinner7);
        spin.setPrompt(getString(R.string.widget_text4));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        // The saved position is set before the listener exists, but a Spinner still reports its
        // first selection after layout. The listener therefore runs once per rebuild and stores
        // the same position and minutes again.
        spin.setSelection(spinnerPos);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                // Both the position, which restores the spinner, and the parsed minute value are
                // stored. Each item text must parse as an integer, or parseInt throws
                // NumberFormatException.
                editor.putInt("spinner7_pos", i);
                String ss = adapterView.getItemAtPosition(i).toString();
                editor.putInt("timer_stop_minute", Integer.parseInt(ss));
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Switch sw = (Switch) findViewById(R.id.switch6);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("timer_stop", onOff);
                editor.commit();

                Spinner spin = (Spinner) findViewById(R.id.spinner7);
                spin.setEnabled(onOff);
            }
        });

        CheckBox cb = (CheckBox)findViewById(R.id.checkBox);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("timer_stop_loop", b);
                editor.commit();
            }
        });

        // The saved states are applied only after the listeners exist, so a restored value that
        // differs from the layout default runs its listener and writes the same value back.
        sw.setChecked(timerStopSwitch);
        spin.setEnabled(timerStopSwitch);
        cb.setChecked(timerStopLoop);

        boolean onSpeak = settings.getBoolean("onSpeakNotification", false);
        Switch switch1 = (Switch)findViewById(R.id.switchSpeakNotification);
        switch1.setChecked(onSpeak);
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onSpeakNotification) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onSpeakNotification", onSpeakNotification);
                editor.commit();

                // The preference is saved first, so it stays on even when notification access is
                // missing; the user is only sent to the system notification-listener settings
                // screen. The main page's switch7 handler, by contrast, unchecks itself in that
                // case.
                if (!_isNotiPermissionAllowed()) {
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }
            }
        });

        boolean onSpeakNotificationApp = settings.getBoolean("onSpeakSelectedNotificationApp", false);
        Switch switch2 = (Switch)findViewById(R.id.switchSelectedAppNotification);
        switch2.setChecked(onSpeakNotificationApp);
        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onSpeakNotification) {

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onSpeakSelectedNotificationApp", onSpeakNotification);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinnerSelectedNotificationApp);
                // The app spinner is usable only while this switch is on; the end of the method
                // applies the same rule once more for the saved state.
                if(onSpeakNotification){
                    spin.setEnabled(true);
                }
                else{
                    spin.setEnabled(false);
                }
            }
        });

        boolean addSystemApp = settings.getBoolean("includeSystemApp", false);
        // The stored package defaults to the "empty" placeholder; unless some installed package
        // bears that exact name, _makeAppList then reports position 0.
        String pkgName = settings.getString("notificationPkg", "empty");

        Spinner spin2 = (Spinner) findViewById(R.id.spinnerSelectedNotificationApp);
        spin2.setPrompt(getString(R.string.widget_text6));
        // RefInt serves as an out parameter; _makeAppList always overwrites the -1 before Get is
        // called.
        RefInt pos = new RefInt(-1);
        ImageAndTextAdapter adapter2 = _makeAppList(pkgName, addSystemApp, pos);
        spin2.setAdapter(adapter2);
        spin2.setSelection(pos.Get());

        spin2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                // The item's string form is stored as notificationPkg, the same key read above to
                // restore the selection.
                editor.putInt("spinnerSelectedNotificationApp_pos", i);
                String ss = adapterView.getItemAtPosition(i).toString();
                editor.putString("notificationPkg", ss);
                editor.commit();

                // The icon view may be absent from the layout, hence the null check. A package
                // that can't be found is logged and leaves the previous image in place.
                ImageView iv = (ImageView) findViewById(R.id.imageViewSelectedNotificationApp);
                if(iv != null) {
                    if(ss == "empty"){
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_128));
                    }
                    else {
                        try {
                            Drawable img = getPackageManager().getApplicationIcon(ss);
                            iv.setImageDrawable(img);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if(onSpeakNotificationApp) spin2.setEnabled(true);
        else spin2.setEnabled(false);
    }


    /**
     * Reports whether this app's own package appears among the packages granted
     * notification-listener access. Null names are skipped, and the first match ends the scan.
     * Both speak-notification switches use the result to decide whether to open the system access
     * screen.
     */
    private boolean _isNotiPermissionAllowed(){
        Set<String> sets = NotificationManagerCompat.getEnabledListenerPackages(this);
        boolean bOK = false;
        String myPkgName = getPackageName();
        for(String name : sets)
        {
            if(name == null) continue;
            if(name.equals(myPkgName)){
                bOK = true;
                break;
            }
        }
        return bOK;
    }

    /**
     * Builds the startup and headset page. It holds a switch with a spinner of non-system apps
     * listed by package name, a switch with a volume spinner, and a switch for the loss check. It
     * also shows a status line about the saved device and has buttons that run a connection check
     * or open the stored coordinates on a map. Each control starts from preferences and writes
     * back on change.
     */
    private void _onCreateWidget3() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        boolean switchState = settings.getBoolean("startup", false);
        String pkgName = settings.getString("startupPkg", "empty");
        List<String> items = new ArrayList<String>();
        items.add("empty");

        int selection = 0;
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        int index = 1;
        for (ApplicationInfo packageInfo : packages) {
            // Unlike _makeAppList, this list always skips system apps and looks up no labels, so
            // the same package-name array fills both adapter arrays.
            if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 )
                continue;

            items.add(packageInfo.packageName);
            // selection ends as the spinner position of startupPkg, or 0 (the placeholder) when
            // that package is not in the list.
            if(packageInfo.packageName.equals(pkgName))
                selection = index;
            index = index + 1;
        }

        ImageAndTextAdapter adapter = new ImageAndTextAdapter(getApplicationContext(),R.layout.spinner_row,
                items.toArray(new String[items.size()]), items.toArray(new String[items.size()]));

        Spinner spin = (Spinner)findViewById(R.id.spinner5);
        spin.setPrompt(getString(R.string.widget_text2));
        spin.setAdapter(adapter);
        spin.setSelection(selection);

        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("spinner5_pos", i);
                String ss = adapterView.getItemAtPosition(i).toString();
                editor.putString("startupPkg", ss);
                editor.commit();

                ImageView iv = (ImageView) findViewById(R.id.imageView2);
                if(iv != null) {
                    if(ss == "empty"){
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_128));
                    }
                    else {
                        try {
                            Drawable img = getPackageManager().getApplicationIcon(ss);
                            iv.setImageDrawable(img);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        Switch switch1 = (Switch)findViewById(R.id.switch4);
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("startup", onOff);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinner5);
                spin.setEnabled(onOff);
            }
        });
        // The switch is restored after its listener is attached, so a saved true rewrites the
        // startup key and enables the spinner through the listener as well.
        switch1.setChecked(switchState);

        if(switchState) spin.setEnabled(true);
        else spin.setEnabled(false);

        // Default startup volume is 10 and default spinner position is 3. The two are stored
        // separately, and only the position restores the spinner.
        boolean controlVolState = settings.getBoolean("startupControlVol", false);
        boolean btLost = settings.getBoolean("bluetoothLossCheck", false);
        int startupVol = settings.getInt("startupVol", 10);
        int sppos = settings.getInt("spinner6_pos", 3);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.spinner3_item, android.R.layout.simple_spinner_item);

        spin = (Spinner) findViewById(R.id.spinner6);
        spin.setPrompt(getString(R.string.widget_text3));
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter1);
        spin.setSelection(sppos);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("spinner6_pos", i);
                String ss = adapterView.getItemAtPosition(i).toString();
                // The volume spinner shares spinner3_item with the detection page. Its text is
                // parsed as the volume number, so every entry must be an integer string.
                editor.putInt("startupVol", Integer.parseInt(ss));
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        Switch sw = (Switch)findViewById(R.id.switch5);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("startupControlVol", onOff);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinner6);
                spin.setEnabled(onOff);
            }
        });

        // findViewById searches only the layout currently set, so this id picks this page's
        // loss-check switch. The timer page binds its own switch under the same id.
        final Switch sw2 = (Switch)findViewById(R.id.switch6);
        sw2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("bluetoothLossCheck", onOff);
                editor.commit();
            }
        });

        TextView tv = (TextView)findViewById(R.id.textViewHeadsetInfo);
        // This page only reads deviceName, falling back to a fixed default name when none has been
        // stored.
        boolean oldConnect = settings.getBoolean("deviceConnect", false);
        String deviceName = settings.getString("deviceName", "LEXUS");
        boolean curConnect = false;

        // The live state comes from the default adapter's headset profile. A device without a
        // Bluetooth adapter counts as not connected.
        if(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
            curConnect = true;
        }

        // The stored flag is rewritten only when it differs from the live state, so after this
        // block curConnect and the deviceConnect preference agree.
        if(curConnect != oldConnect)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("deviceConnect", curConnect);
            editor.commit();
        }
        else curConnect = oldConnect;

        if(curConnect == true)
        {
            tv.setText(deviceName + " is connected now");
        }
        else
        {
            final GregorianCalendar calender = new GregorianCalendar();
            // A found time of 0 means no time was ever recorded, and a warning text is shown
            // instead of a timestamp.
            long rt = settings.getLong("deviceFoundRealTime", 0);
            if(rt == 0)
            {
                tv.setText(getString(R.string.bluetooth_warning_4));
            }
            else
            {
                calender.setTimeInMillis(rt);

                int month = calender.get(GregorianCalendar.MONTH) + 1;
                int day = calender.get(GregorianCalendar.DATE);
                int am = calender.get(GregorianCalendar.AM_PM);
                // HOUR runs from 0 to 11 and AM_PM is 0 or 1, so adding 12 times AM_PM gives a
                // 24-hour value: 3 PM has HOUR 3 and AM_PM 1, giving 15.
                int hour = calender.get(GregorianCalendar.HOUR) + 12 * am;
                int min = calender.get(GregorianCalendar.MINUTE);

                tv.setText(deviceName + " is last founded " + month + "/" + day + " "+ hour + ":"+min);
            }
        }

        Button btn1 = (Button)findViewById(R.id.buttonFind);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                // The button reads the stored deviceConnect flag rather than the live adapter
                // state. When that flag is true it shows the same message as a successful check;
                // otherwise the boolean from SBroadReceiver.StartConnectionCheck picks between the
                // two messages.
                boolean connected = settings.getBoolean("deviceConnect", false);
                String deviceName = settings.getString("deviceName", "LEXUS");
                String msg;
                if(connected)
                {
                    msg = getString(R.string.bluetooth_warning_2);
                }
                else{
                    boolean con = SBroadReceiver.StartConnectionCheck(deviceName);
                    if(con) msg = getString(R.string.bluetooth_warning_2);
                    else msg = getString(R.string.bluetooth_warning_3);
                }

                Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
            }
        });

        Button btn2 = (Button)findViewById(R.id.buttonMap);
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                float lat = settings.getFloat("gpsLatitude", 0.0f);
                float lon = settings.getFloat("gpsLongitude", 0.0f);
                // Coordinates that are both exactly 0.0 count as no stored location, and the
                // button does nothing.
                if(lat == 0.0f && lon == 0.0f)
                {
                    return;
                }

                Toast.makeText(getApplicationContext(),
                        lat + " - " + lon, Toast.LENGTH_LONG).show();

                // ACTION_VIEW on a web map search URL lets the system pick an app to handle it.
                // The coordinates and the ",14z" suffix are all appended to the query text.
                Intent intent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.google.com/maps/search/?api=1&query="+lat+","+lon+",14z"));
                startActivity(intent);

            }
        });

        // spin refers to spinner6 at this point, so the volume spinner follows the saved volume
        // switch.
        sw.setChecked(controlVolState);
        spin.setEnabled(controlVolState);

        sw2.setChecked(btLost);
    }

    /**
     * Builds the sound-detection page: a minimum-volume spinner, a sensitivity spinner and a
     * detection switch. Turning the switch on needs RECORD_AUDIO. Each change stores the detection
     * flag, enables or disables both spinners, and sends an ordered broadcast to SBroadReceiver
     * with key 3 for on or key 4 for off.
     */
    private void _onCreateWidget2() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        int spinpos = settings.getInt("spinner3_pos", 4);
        int spinpos2 = settings.getInt("spinner4_pos", 0);
        boolean switchState = settings.getBoolean("detection", false);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner3_item, android.R.layout.simple_spinner_item);

        Spinner spin = (Spinner) findViewById(R.id.spinner3);
        spin.setPrompt(getString(R.string.widget_text0));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(spinpos);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("spinner3_pos", i);
                String ss = adapterView.getItemAtPosition(i).toString();
                // The item text is parsed and stored as detectionMinVol, so every spinner3_item
                // entry must be an integer string.
                editor.putInt("detectionMinVol", Integer.parseInt(ss));
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        adapter = ArrayAdapter.createFromResource(this, R.array.spinner4_item, android.R.layout.simple_spinner_item);
        spin = (Spinner) findViewById(R.id.spinner4);
        spin.setPrompt(getString(R.string.widget_text1));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(spinpos2);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("spinner4_pos", i);
                String ss = adapterView.getItemAtPosition(i).toString();
                // Each sensitivity text sets three ascending levels ten apart: low gives 35/45/55,
                // normal gives 10/20/30 and high gives 5/15/25. Any other text stores only the
                // position and leaves the previous levels as they were.
                switch(ss)
                {
                    case "low":
                        editor.putLong("checkSoundLevel0", 35);
                        editor.putLong("checkSoundLevel1", 45);
                        editor.putLong("checkSoundLevel2", 55);
                        break;
                    case "normal":
                        editor.putLong("checkSoundLevel0", 10);
                        editor.putLong("checkSoundLevel1", 20);
                        editor.putLong("checkSoundLevel2", 30);
                        break;
                    case "high":
                        editor.putLong("checkSoundLevel0", 5);
                        editor.putLong("checkSoundLevel1", 15);
                        editor.putLong("checkSoundLevel2", 25);
                        break;
                    default:
                        break;
                }
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        Switch sw = (Switch) findViewById(R.id.switch3);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                if(onOff)
                {
                    // Without the audio permission, the system request dialog is started and the
                    // switch is turned back off. That setChecked(false) runs this listener again
                    // with onOff false, which stores detection as false, disables both spinners
                    // and sends the key-4 broadcast. The user must flip the switch again after
                    // granting.
                    if (ContextCompat.checkSelfPermission (mAct, android.Manifest.permission.RECORD_AUDIO)
                            !=  PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mAct, new String[]{android.Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_3);

                        Switch sw = (Switch) findViewById(R.id.switch3);
                        sw.setChecked(false);

                        return;
                    }
                }
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("detection", onOff);
                editor.commit();

                Spinner spin = (Spinner) findViewById(R.id.spinner3);
                spin.setEnabled(onOff);

                spin = (Spinner) findViewById(R.id.spinner4);
                spin.setEnabled(onOff);

                if(onOff) {
                    // The intent is explicit, so it goes to SBroadReceiver, with ACTION_KEY1_CLICK
                    // as its action; keys 3 and 4 tell on and off apart.
                    Intent i = new Intent(mAct, SBroadReceiver.class);
                    i.putExtra("key", 3).putExtra("type", "onSMA");
                    i.setAction(ACTION_KEY1_CLICK);
                    sendOrderedBroadcast(i, null);
                }
                else {
                    Intent i = new Intent(mAct, SBroadReceiver.class);
                    i.putExtra("key", 4).putExtra("type", "onSMA");
                    i.setAction(ACTION_KEY1_CLICK);
                    sendOrderedBroadcast(i, null);
                }
            }
        });

        // The saved state is applied after the listener is attached, so a saved true runs the
        // listener, which repeats the permission check and sends the key-3 broadcast again each
        // time the page is built.
        sw.setChecked(switchState);

        Spinner spin1 = (Spinner) findViewById(R.id.spinner3);
        spin1.setEnabled(switchState);
        // spin still refers to spinner4 from above, so both spinners follow the saved switch
        // state.
        spin.setEnabled(switchState);
    }

    /**
     * Builds the main page: five spinner-and-switch pairs, the speak-notification switch and the
     * premium upgrade button. Each switch enables its spinner, and each control stores its own
     * preference key. Spinners 1 and 3 list spinner1_item and spinners 2, 4 and 5 list
     * spinner2_item, storing positions only. The upgrade button first checks existing purchases
     * and starts a new purchase only when none matches.
     */
    private void _onCreateWidget() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        int spinpos = settings.getInt("spinner1_pos", 0);
        int spinpos2 = settings.getInt("spinner2_pos", 2);
        int spinpos3 = settings.getInt("onSensor_pos", 0);
        int spinpos4 = settings.getInt("onHeadDown_pos", 2);
        int spinpos5 = settings.getInt("onLiftingHigh_pos", 2);

        boolean spin1_on = settings.getBoolean("spinner1_on", true);
        boolean spin2_on = settings.getBoolean("spinner2_on", false);
        boolean onSensor = settings.getBoolean("onSensor", true);
        boolean onHeadDown = settings.getBoolean("onHeadDown", false);
        boolean onLiftingHigh = settings.getBoolean("onLiftingHigh", false);
        boolean onSpeakNotification = settings.getBoolean("onSpeakNotification", false);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner1_item, android.R.layout.simple_spinner_item);

        Spinner spin = (Spinner) findViewById(R.id.spinner);
        spin.setPrompt("항목을 선택 하세요!!");
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(spinpos);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                // This page stores positions only, while the other pages also store a value parsed
                // from the item text.
                editor.putInt("spinner1_pos", i);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        adapter = ArrayAdapter.createFromResource(this, R.array.spinner2_item, android.R.layout.simple_spinner_item);
        spin = (Spinner) findViewById(R.id.spinner2);
        spin.setPrompt("항목을 선택 하세요!!");
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(spinpos2);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("spinner2_pos", i);
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        adapter = ArrayAdapter.createFromResource(this, R.array.spinner1_item, android.R.layout.simple_spinner_item);
        spin = (Spinner) findViewById(R.id.spinner3);
        spin.setPrompt("항목을 선택 하세요!!");
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(spinpos3);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("onSensor_pos", i);
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        adapter = ArrayAdapter.createFromResource(this, R.array.spinner2_item, android.R.layout.simple_spinner_item);
        spin = (Spinner) findViewById(R.id.spinner4);
        spin.setPrompt("항목을 선택 하세요!!");
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(spinpos4);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("onHeadDown_pos", i);
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        adapter = ArrayAdapter.createFromResource(this, R.array.spinner2_item, android.R.layout.simple_spinner_item);
        spin = (Spinner) findViewById(R.id.spinner5);
        spin.setPrompt("항목을 선택 하세요!!");
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        spin.setSelection(spinpos5);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("onLiftingHigh_pos", i);
                editor.commit();
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        Switch sw = (Switch) findViewById(R.id.switch1);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("spinner1_on", onOff);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinner);
                spin.setEnabled(onOff);
            }
        });
        sw = (Switch) findViewById(R.id.switch2);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("spinner2_on", onOff);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinner2);
                spin.setEnabled(onOff);
            }
        });
        // Here switch3 drives the onSensor key; the detection page binds a different listener to
        // the same id on its own layout.
        sw = (Switch) findViewById(R.id.switch3);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onSensor", onOff);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinner3);
                spin.setEnabled(onOff);
            }
        });
        sw = (Switch) findViewById(R.id.switch4);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onHeadDown", onOff);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinner4);
                spin.setEnabled(onOff);
            }
        });
        sw = (Switch) findViewById(R.id.switch5);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onLiftingHigh", onOff);
                editor.commit();

                Spinner spin = (Spinner)findViewById(R.id.spinner5);
                spin.setEnabled(onOff);
            }
        });

        sw = (Switch) findViewById(R.id.switch7);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onSpeakNotification) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onSpeakNotification", onSpeakNotification);
                editor.commit();

                // When notification access is missing, the switch opens the system settings screen
                // and unchecks itself, so the stored flag ends as false until access is granted.
                if (!_isNotiPermissionAllowed()) {
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                    Switch sw7 = (Switch) findViewById(R.id.switch7);
                    sw7.setChecked(false);
                }
            }
        });

        // The saved value is applied after the listener is set, so a saved true without
        // notification access opens the settings screen when the page is built.
        sw.setChecked(onSpeakNotification);

        // Each switch restored after its listener is attached re-enables or disables its spinner
        // when the state changes, and the block below sets every spinner again regardless.
        sw = (Switch) findViewById(R.id.switch1);
        sw.setChecked(spin1_on);
        sw = (Switch) findViewById(R.id.switch2);
        sw.setChecked(spin2_on);
        sw = (Switch) findViewById(R.id.switch3);
        sw.setChecked(onSensor);
        sw = (Switch) findViewById(R.id.switch4);
        sw.setChecked(onHeadDown);
        sw = (Switch) findViewById(R.id.switch5);
        sw.setChecked(onLiftingHigh);


        spin = (Spinner)findViewById(R.id.spinner);
        spin.setEnabled(spin1_on);
        spin = (Spinner)findViewById(R.id.spinner2);
        spin.setEnabled(spin2_on);
        spin = (Spinner)findViewById(R.id.spinner3);
        spin.setEnabled(onSensor);
        spin = (Spinner)findViewById(R.id.spinner4);
        spin.setEnabled(onHeadDown);
        spin = (Spinner)findViewById(R.id.spinner5);
        spin.setEnabled(onLiftingHigh);

        Button btn = (Button)findViewById(R.id.buttonUpgrade);
        // Without an upgrade button in the layout, the rest of the setup is skipped.
        if(btn == null) return;

        // The premium flag outranks the price. The price label shows only for a non-premium user
        // once the background query has filled mPremiumUpgradePrice; otherwise the layout's own
        // text stays.
        if(mPremiumUpgrade) {
            btn.setText("Already Premium User");
            btn.setEnabled(false);
        }
        else if(mPremiumUpgradePrice != null)
        {
            btn.setText("Price:" + mPremiumUpgradePrice);
        }

        // The text shown on tap ends with this fixed tag and the totalActionCount preference, e.g.
        // _v29(42) when 42 is stored. It is read once, when the page is built.
        String versionhelp =  "_v29(" + settings.getLong("totalActionCount", 0) + ")";
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.upgrade_text2) + versionhelp, Toast.LENGTH_LONG).show();

                // Existing purchases are checked first, so a user who already owns premium is
                // restored without a new purchase. The query uses billing API version 3 with a
                // null continuation token.
                if(mService != null)
                {
                    try {
                        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                        if(ownedItems == null)
                            return;

                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String>  itemList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                            if(itemList == null || purchaseDataList == null)
                                return;

                            // itemList and purchaseDataList are parallel lists. A match against
                            // mPremiumUpgradeSku marks premium, persists it and returns before any
                            // purchase flow starts. Until the price query has finished,
                            // mPremiumUpgradeSku is null and no entry can match.
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String sku = itemList.get(i);
                                if(sku.equals(mPremiumUpgradeSku))
                                {
                                    mPremiumUpgrade = true;
                                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("premiumUpgrade", true);
                                    editor.commit();

                                    Button btn = (Button)findViewById(R.id.buttonUpgrade);
                                    if(btn != null) {
                                        btn.setText("Already Premium User");
                                        btn.setEnabled(false);
                                    }
                                    mPremiumUpgradePrice = null;
                                    Toast.makeText(mAct, "Welcome, Premium User", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // This line is reached when the service is unbound, the call throws, or nothing
                // matches; tryToUpgrade itself returns early without a service or a known product.
                tryToUpgrade();
            }
        });
    }

    /**
     * Wires the parts that every page layout shares: the drawer toggle on the toolbar, the
     * navigation listener and the floating button. It must run after setContentView, since all
     * lookups search the current layout. The floating button starts invisible with its enabled
     * state taken from onHeadSet, and the headset receiver shows or hides it later.
     */
    private void _onCreateBase() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Headset is connected, EARBUZZ can help you now", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the toggle icon with the drawer's current open state once the toggle is
        // attached.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        fab.setVisibility(View.INVISIBLE);
        fab.setEnabled(onHeadSet);

        return;
    }

    /**
     * The single preferences file that every page reads and writes. The name also prefixes the
     * purchase payload in tryToUpgrade.
     */
    static public final String PREFS_NAME = "SMAsistPrefsFile";
    private static final String TAG = "MainActivity";
    /**
     * Set in onCreate to the newest instance. Listeners use it as their context, and the static
     * tryToUpgrade launches the buy flow through it.
     */
    static Activity mAct;

    /**
     * The flag is loaded from preferences when the billing service connects and is set by a
     * completed or restored purchase. The background query fills price and product id, and the
     * price is cleared once the user is premium.
     */
    static boolean mPremiumUpgrade;
    static String mPremiumUpgradePrice;
    static String mPremiumUpgradeSku;
    /**
     * Null until the connection callback runs, and null again after a disconnect; every use checks
     * it first.
     */
    static com.android.vending.billing.IInAppBillingService mService;
    /**
     * Connection callbacks for the billing service bound in onCreate; they update the static
     * mService.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
            if(mService == null)
                return;

            // The price is fetched only for a user who is not yet premium, and the query runs on a
            // new thread to keep the remote call off the main thread.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            mPremiumUpgrade = settings.getBoolean("premiumUpgrade", false);
            if(mPremiumUpgrade == false) {
                new Thread(new Runnable() {
                    public void run() {
                        if(mService == null)
                            return;

                        ArrayList<String> skuList = new ArrayList<String> ();
                        if(mPremiumUpgrade == false) skuList.add("premiumupgrade");
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                        Bundle skuDetails = null;
                        try {
                            // Asks for details of the premiumupgrade product with API version 3.
                            // The resulting price and product id land in static fields that the UI
                            // reads later, so a page built before this finishes shows no price.
                            skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            for (String thisResponse : responseList) {
                                try {
                                    JSONObject object = new JSONObject(thisResponse);
                                    String sku = object.getString("productId");
                                    String price = object.getString("price");
                                    // The loop stops at the first matching product and ignores
                                    // entries with other ids.
                                    if (sku.equals("premiumupgrade")) {
                                        mPremiumUpgradePrice = price;
                                        mPremiumUpgradeSku = sku;
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Starts buying the queried product. It requests a buy intent carrying the payload built below
     * and launches it through mAct with MY_PERMISSIONS_REQUEST_1, so the result arrives in
     * onActivityResult. It does nothing until the service is connected and the background query
     * has set mPremiumUpgradeSku. It also stops on a null bundle or a missing BUY_INTENT.
     */
    private static void tryToUpgrade()
    {
        if(mService == null || mPremiumUpgradeSku == null)
            return;

        Time now = new Time();
        now.setToNow();

        // developer payload: prefs name followed by the current timestamp
        String sku = PREFS_NAME + now.format("%Y_%m_%d%T");
        String s = mPremiumUpgradeSku;
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = mService.getBuyIntent(3, mAct.getPackageName(),
                    s, "inapp", sku);
            if(buyIntentBundle == null)
                return;

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if(pendingIntent == null)
                return;

            // The three zero arguments leave the intent flags unchanged: nothing is masked, set or
            // added.
            mAct.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    MY_PERMISSIONS_REQUEST_1, new Intent(), Integer.valueOf(0),
                    Integer.valueOf(0), Integer.valueOf(0));
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Action set on the detection broadcasts sent to SBroadReceiver.
     */
    private static final String ACTION_KEY1_CLICK = "com.selronor.smasist.action.KEY1_CLICK";
    /**
     * Request code of the purchase flow, matched in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_1 = 1001;
    private static final int MY_PERMISSIONS_REQUEST_2 = 1002;
    /**
     * Request code of the RECORD_AUDIO permission request on the detection page.
     */
    private static final int MY_PERMISSIONS_REQUEST_3 = 1003;

    /**
     * mAct must be set before the main page is built, because its listeners and tryToUpgrade use
     * it. The billing bind returns at once, and its callback may run at any later time. The method
     * then stores foreground as true and starts SService only while its static mOnWorking flag is
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAct = this;
        _onCreateBase();
        _onCreateWidget();

        // setPackage limits the bind to that package's billing service; newer platform versions
        // reject implicit bind intents that name no package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("foreground", true);
        editor.commit();
        if (!SService.mOnWorking) {
            startService(new Intent(getApplicationContext(), SService.class));
        }

        Toast.makeText(this,
                getString(R.string.help_message_0), Toast.LENGTH_LONG).show();

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.dialog_text0));
        ab.setMessage(getString(R.string.dialog_text1));
        ab.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setBadge(mAct, 0);
            }
        });
        // Both buttons reset the badge count to 0 through setBadge; the negative button also
        // closes the activity.
        ab.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setBadge(mAct, 0);
                finish();
            }
        });
        ab.show();

        return;
    }

    /**
     * The last reported wired headset state. It starts false, so the floating button stays
     * disabled until a plug event arrives.
     */
    private boolean onHeadSet = false;
    /**
     * Created once per activity instance, so the same object is registered in onResume and
     * unregistered in onPause.
     */
    private MusicIntentReceiver mMusicReceiver = new MusicIntentReceiver();

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // activity is in the foreground. The two calls must stay paired, since unregistering a
        // receiver that isn't registered throws.
        registerReceiver(mMusicReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        super.onResume();
    }

    /**
     * Copies ACTION_HEADSET_PLUG into onHeadSet and the headset preference. State 1 enables and
     * shows the floating button, state 0 disables and hides it, and any other state, including a
     * missing extra read as -1, is only logged.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();

                switch (state) {
                    case 0:
                        Log.d("MainActivity", "Headset is unplugged");
                        onHeadSet = false;
                        editor.putBoolean("headset", onHeadSet);
                        editor.commit();

                        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                        fab.setEnabled(onHeadSet);
                        fab.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        Log.d("MainActivity", "Headset is plugged");
                        onHeadSet = true;
                        editor.putBoolean("headset", onHeadSet);
                        editor.commit();

                        fab = (FloatingActionButton) findViewById(R.id.fab);
                        fab.setEnabled(onHeadSet);
                        fab.setVisibility(View.VISIBLE);
                        break;
                    default:
                        Log.d("MainActivity", "I have no idea what the headset state is");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mMusicReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and goes through the normal back handling only when the
        // drawer is closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings menu item is consumed with no action; other items go to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the window content with the chosen page. Each page branch sets its layout, then
     * calls _onCreateBase, then the page's own setup, in that order because the lookups need the
     * new layout. The two share items start external send activities, and help opens HelpActivity
     * and finishes this one. The drawer looked up at the end belongs to whichever layout is now
     * set.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_camera) {
            setContentView(R.layout.activity_main);
            _onCreateBase();
            _onCreateWidget();
        } else if (id == R.id.nav_manage) {
            setContentView(R.layout.activity_main2);
            _onCreateBase();
            _onCreateWidget2();
        } else if (id == R.id.nav_startup) {
            setContentView(R.layout.activity_main3);
            _onCreateBase();
            _onCreateWidget3();
        } else if (id == R.id.nav_timer) {
            setContentView(R.layout.activity_main4);
            _onCreateBase();
            _onCreateWidget4();
        } else if (id == R.id.nav_pattern) {
            setContentView(R.layout.activity_main5);
            _onCreateBase();
            _onCreateWidget5();
        } else if (id == R.id.nav_facebook) {
            try {
                Intent shareIntent = new Intent();
                // This targets one external app's composer by its explicit class name. If that app
                // is missing, startActivity throws and the catch shows a toast instead.
                shareIntent.setClassName("com.facebook.katana", "com.facebook.katana.activity.composer.ImplicitShareIntentHandler");
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.selronor.smasist");

                startActivity(shareIntent);
            }
            catch (Exception ex){
                Toast.makeText(this, "Facebook is not installed", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_share) {
            try {
                Intent asintent = new Intent(Intent.ACTION_SEND);
                asintent.setType("text/plain");
                asintent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                asintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message_0) +"\n\nhttps://play.google.com/store/apps/details?id=com.selronor.smasist\n\n");
                // A chooser lets the user pick any app that accepts plain text; failures are
                // silently ignored.
                startActivity(Intent.createChooser(asintent,"choose one"));
            }
            catch (Exception e){

            }
        } else if (id == R.id.nav_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            // finish() removes this activity from the back stack, and the fade animation applies
            // to that switch.
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Broadcasts a badge update naming this app's launcher activity and the given count. Nothing
     * is sent when getLauncherClassName finds no launcher entry for this package, and only
     * receivers registered for this action receive it.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Queries all MAIN/LAUNCHER activities and returns the class name of the first one in this
     * package, comparing package names case-insensitively; returns null when none matches.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }

        }
        return null;
    }


    /**
     * Display texts of the pattern rows, rebuilt by _onCreateWidget5 and shared by its add and
     * remove listeners; null until that page is first opened.
     */
    ArrayList<String> mPatternStrings;
    /**
     * Four pattern slots, each holding a spinner1_item index or -1, kept in step with
     * mPatternStrings and the user_pattern1_0 to user_pattern1_3 keys.
     */
    int []patternIndexs = new int[4];


    /**
     * A mutable int holder used as an out parameter, so _makeAppList can return the spinner
     * position alongside its adapter.
     */
    class RefInt {

        int value;

        public RefInt(int x) {
            value = x;
        }

        public void Set(int x) {
            value = x;
        }

        public int Get() {
            return value;
        }
    }
}
