/*
 * Lets the user pick one timing value for a connected lock from a list and stores the choice in
 * SettingsDataManager. The isFrom extra chooses which setting is edited: KeypadCounter selects the
 * unlock keypad counter, DEK the DEK purge delay, and any other value the inactivity auto-lock
 * timeout. The screen is filled only after the bound BluetoothScanQueueService connects; that
 * callback reads the current value and then builds the list. A broadcast receiver closes the
 * screen in several cases: when the device named by the Mac extra disconnects or reports itself
 * locked, when a progress update ends, or when a close-other-apps broadcast arrives.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.models.TimingData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoLockSettingsActivity extends AppCompatActivity {
    private static final String TAG = AutoLockSettingsActivity.class.getName();
    Context mContext = this;

    private TextView tv_title, tv_DeviceName;
    private ListView lvc_timing;
    /**
     * Selected_Timing is the index whose entry carries the selected flag, and Clicked_Timing is
     * the index last tapped; both start at 0.
     */
    private int Selected_Timing, Clicked_Timing;
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private BluetoothScanQueueService mBluetoothLeService;
    private String Mac;
    ProgressDialog progressDialog;

    /**
     * Timing options shown in the
     * listview adapter
     */
    ArrayList<TimingData> timingData = new ArrayList<>();
    private TimingAdapter timingAdapter;
    /**
     * Current stored value of the chosen setting, read in onServiceConnected and matched against
     * the integer array in initList.
     */
    int AutoLock_value;
    SettingsDataManager settingsDataManager;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the actions built by makeGattUpdateIntentFilter; onDestroy unregisters the
        // receiver.
        registerReceiver(mUIUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inactivity_auto_lock);
        Intent gattServiceIntent = new Intent(this, BluetoothScanQueueService.class);
        // BIND_AUTO_CREATE starts the service if needed; the list is populated only in
        // mServiceConnection.onServiceConnected, so the screen stays empty until then.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Mac identifies this screen's device; status and disconnect events carrying another
        // address are ignored.
        Mac = getIntent().getStringExtra("Mac");

        // isFrom must be present, since equals is called on it directly here and in setListeners,
        // initList and onServiceConnected.
        if (getIntent().getStringExtra("isFrom").equals("KeypadCounter"))
            getSupportActionBar().setTitle(R.string.Unlock_Keypad_Counte_Title);
        else if (getIntent().getStringExtra("isFrom").equals("DEK"))
            getSupportActionBar().setTitle(R.string.DEK_Purge_Delay_Title);
        else
            getSupportActionBar().setTitle(R.string.Autolock_Title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls share one try, so an exception from unbindService skips unregisterReceiver;
        // any failure is discarded.
        try {
            unbindService(mServiceConnection);
            unregisterReceiver(mUIUpdateReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs from onServiceConnected, so progressDialog and the views stay null until the service
     * has connected.
     */
    private void setComponents() {
        tv_DeviceName = findViewById(R.id.tv_DeviceName);
        lvc_timing = findViewById(R.id.lvc_timing);
        progressDialog = new ProgressDialog(mContext);
        setControls();
    }

    private void setControls() {
    }

    private void setListeners() {
        lvc_timing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Writes the tapped entry's number to the setting picked by isFrom, then moves the
                // selected flag; e.g. tapping position 2 while 0 is selected clears entry 0, sets
                // entry 2 and redraws the list.
                Clicked_Timing = position;
                AppLog.e("TAG", "onItemClick: " + timingData.get(position).getTimeNumber());
                if (getIntent().getStringExtra("isFrom").equals("KeypadCounter"))
                    SettingsDataManager.getInstance(AutoLockSettingsActivity.this, null).setUnlockKeypadCounter(timingData.get(position).getTimeNumber());
                else if (getIntent().getStringExtra("isFrom").equals("DEK"))
                    SettingsDataManager.getInstance(AutoLockSettingsActivity.this, null).setDEKPurgeDelay(timingData.get(position).getTimeNumber());
                else
                    SettingsDataManager.getInstance(AutoLockSettingsActivity.this, null).setInActivityTimeout(timingData.get(position).getTimeNumber());
                timingData.get(Selected_Timing).setSelected(false);
                Selected_Timing = Clicked_Timing;
                timingData.get(Clicked_Timing).setSelected(true);
                timingAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Five actions: three from the Bluetooth side and two close-other-apps actions that onReceive
     * handles alike.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        return intentFilter;
    }

    /**
     * Builds one TimingData per label from paired resource arrays; the integer array must be at
     * least as long as the label array, since Timeint[i] is read for each label index.
     */
    private void initList() {
        timingData.clear();
        List<String> TimeList = null;
        int[] Timeint = null;
        if (getIntent().getStringExtra("isFrom").equals("KeypadCounter")) {
            TimeList = Arrays.asList(getResources().getStringArray(R.array.UnlockKeypadCouter));
            Timeint = getResources().getIntArray(R.array.UnlockKeypadCouter_Int);
        } else if (getIntent().getStringExtra("isFrom").equals("DEK")) {
            TimeList = Arrays.asList(getResources().getStringArray(R.array.DEKPurgeDelay));
            Timeint = getResources().getIntArray(R.array.DEKPurgeDelay_Int);
        } else {
            TimeList = Arrays.asList(getResources().getStringArray(R.array.AutoLockTimings));
            Timeint = getResources().getIntArray(R.array.AutoLockTimings_Int);
        }

        for (int i = 0; i < TimeList.size(); i++) {
            TimingData t = new TimingData();
            t.setTimeString(TimeList.get(i));
            t.setTimeNumber(Timeint[i]);
            AppLog.e("TAG", "initList: " + Timeint[i] + "....." + AutoLock_value);
            // An entry is selected only when its number equals AutoLock_value exactly; if none
            // matches, Selected_Timing keeps its previous value (0 at first) and no row shows as
            // selected.
            t.setSelected(Timeint[i] == (AutoLock_value));
            AppLog.e("TAG", "initList: " + t.isSelected());
            if (t.isSelected())
                Selected_Timing = i;
            timingData.add(t);
        }
        // A new adapter is created on every call, replacing any earlier one.
        timingAdapter = new TimingAdapter(mContext, R.layout.row_timing, timingData);
        lvc_timing.setAdapter(timingAdapter);
        timingAdapter.notifyDataSetChanged();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The settings manager is fetched first because the value read below depends on it.
            settingsDataManager = SettingsDataManager.getInstance(AutoLockSettingsActivity.this, null);
            Log.i(TAG, "onServiceConnected: .......................");
            BluetoothScanQueueService.BluetoothQueueServiceLocalBinder binder = (BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) service;
            mBluetoothLeService = binder.getService();
            // deviceList is kept for the status handler, which indexes it by the service's
            // position for Mac.
            deviceList = mBluetoothLeService.getDeviceList();
            try {
                if (getIntent().getStringExtra("isFrom").equals("KeypadCounter"))
                    AutoLock_value = settingsDataManager.getUnlockKeypadCounter();
                else if (getIntent().getStringExtra("isFrom").equals("DEK"))
                    AutoLock_value = settingsDataManager.getDEKPurgeDelay();
                else
                    AutoLock_value = settingsDataManager.getInActivityTimeout();
            } catch (Exception e) {
                // A failed read is only printed, and AutoLock_value keeps its prior value.
                e.printStackTrace();
            }
            AppLog.e("TAG", "onCreate: .....autolockvalue..." + AutoLock_value);
            // Order matters: setComponents finds lvc_timing, which setListeners and initList both
            // use.
            setComponents();
            setListeners();
            initList();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    private final BroadcastReceiver mUIUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN".equals(action)) {
                try {
                    // A true flag shows a non-cancelable dialog with the given message; a false or
                    // missing flag dismisses the dialog if it is showing and closes the screen.
                    boolean show = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
                    String toastMessage = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
                    if(show) {
                        progressDialog.setMessage(toastMessage);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();
                        AutoLockSettingsActivity.this.finish();
                    }
                } catch (Exception e) {
                }
            }
            else if ("com.renranor.datalock_bt.ACTION_STATUS_UPDATED".equals(action)) {
                try {
                    AppLog.e("ACTION_STATUS_UPDATED", "");
                    // Only status for this screen's device counts. The clicked index becomes the
                    // selected one, and the screen closes if the service reports that device as
                    // locked; a null address or a bad position lands in the catch and is logged.
                    if(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS").equals(Mac))
                    {
                        timingData.get(Selected_Timing).setSelected(false);
                        Selected_Timing = Clicked_Timing;
                        timingData.get(Clicked_Timing).setSelected(true);
                        final int position = mBluetoothLeService.getGattObjectPosition(Mac);
                        DeviceData deviceData = deviceList.get(position);
                        if(deviceData.isDeviceLocked())
                            AutoLockSettingsActivity.this.finish();
                    }

                } catch (Exception e) {
                    AppLog.e("Exception Raised", e.toString());
                }
            }
            else if ("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED".equals(action)) {
                try {
                    String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
                    // A null address throws here, and the catch then also finishes, so a
                    // disconnect with no address closes the screen as well.
                    if (address.equals(Mac)) {
                        AutoLockSettingsActivity.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.e("catch", "onReceive: ...." + e.getMessage());
                    AutoLockSettingsActivity.this.finish();
                }
            } else if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(action) || "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(action)) {
                // Either close-other-apps action closes the screen, whatever the device.
                AutoLockSettingsActivity.this.finish();
            }
        }
    };
}
