/*
 * Runs the admin provisioning screen for Bluetooth LE drives. It binds a scan-and-queue service,
 * lists each drive the scan reports, connects to it and takes it through a secure session
 * handshake, then a chain of configuration commands. The service holds the GATT map and the device
 * list, and the registered ActionBroadcastReceiver delivers GATT events and command results to the
 * overridden handlers here. Most successful handlers send the next command, so the order is the
 * device ID, secure start and its read-response pieces, the chunked secure finish, secure query,
 * role and serial number, then a reset-or-unlock choice and setting commands ending in app data.
 * Per-drive progress lives in flags on DeviceData entries found by address, and when the
 * isRmEnforce extra is true, web requests fetch the admin password and register the finished
 * drive.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renranor.datalock_resources.application.DataLockApplication;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.renranor.datalock_resources.webservices.WebServices;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.renranor.datalockadmin.R;
import com.renranor.datalockadmin.utilities.utils.AppController;
import com.daimajia.swipe.util.Attributes;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Event handlers are overrides of DataLockApplication methods. Encrypted commands follow one
 * pattern: incrementEncryptionCounter returns the next counter, the command is sent with it as a
 * decimal string, and setEncryptionCounter stores it on the entry.
 */
public class ProvisioningActivity extends DataLockApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "ProvisioningActivity";
    /**
     * Set in onCreate and returned by getInstance, so it is non-null as soon as the activity is
     * created, even before the service binds.
     */
    static ProvisioningActivity instance;
    /**
     * Set only at the end of onServiceConnected and cleared in onDestroy, so getProvisionInstance
     * returns null before binding finishes and after destruction.
     */
    public static ProvisioningActivity provisioningActivity;
    /**
     * Assigned in onBleSatisfy, after the views and adapter exist.
     */
    public static Activity act;

    /**
     * Volley socket timeout in milliseconds for the admin password lookup; the retry policy pairs
     * it with zero retries, so one 60-second attempt is made per request.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 60000;
    /**
     * Field initializer referring to the activity itself; dialogs, counters and broadcasts use it
     * as their context.
     */
    public Context mContext = this;
    /**
     * Set by the first back press and cleared by a Handler 2000 ms later; a second press inside
     * that window leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Working copy of the current drive's chunk index. Handlers reload it from the DeviceData
     * entry before use and write it back after, so the per-drive value is the one that persists
     * between callbacks.
     */
    int chunkCounter = 0;
    /**
     * The service's device list, assigned in onServiceConnected and handed to both the adapter and
     * the receiver; it is null until the service binds.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList;
    private ProgressDialog progressDialog;
    private DeviceRecyclerViewAdapter deviceAdapter;
    private RecyclerView rv_deviceList;
    private TextView noDriveTextView;

    /**
     * Request code for the enable-Bluetooth prompt; a cancelled result finishes the activity in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothScanQueueService mBluetoothLeService;
    private ActionBroadcastReceiver actionBroadcastReceiver;
    /**
     * Incremented on each successful unlock and reset to zero by the delayed create-password task.
     */
    private int unlockSuccessCount = 0;
    /**
     * Set when the user chooses provisioning without reset in isRmEnforce mode; commandUnlock
     * clears it on the next unlock result, success or failure.
     */
    private boolean isFromProvisionWithoutReset = false;

    public static ProvisioningActivity getProvisionInstance() {
        return provisioningActivity;
    }

    /**
     * Action set used both when the receiver is first registered in onServiceConnected and when
     * startSecureCommand re-registers it. A new broadcast this screen must react to has to be
     * added here, or the receiver never sees it.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID");
        intentFilter.addAction("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.renranor.datalockadmin.ACTION_START_CHANGING_NAME");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN");
        intentFilter.addAction("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS");
        intentFilter.addAction("com.renranor.datalock_bt.DEVICE_SCAN_RESULT");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("START_SERVICE");
        return intentFilter;
    }

    public static ProvisioningActivity getInstance() {
        return instance;
    }

    /**
     * Reports whether any character appears three times in a row. split("") gives one string per
     * character, and the loop stops two short of the end so i + 2 stays in range. For "xaaay" the
     * check at i = 1 finds a, a, a and returns true; "aabbcc" never has three equal neighbours and
     * returns false; strings under three characters skip the loop and return false.
     */
    public static boolean hasConsecutiveCharacters(String value) {
        String[] elements = value.split("");
        for (int i = 0; i < elements.length - 2; i++) {
            if (elements[i].equals(elements[i + 1]) && elements[i + 1].equals(elements[i + 2])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon works as a settings button; its click passes the launching intent's
        // isRmEnforce extra on to SettingsActivity.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.com_mixpanel_android_ic_gear));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProvisioningActivity.this, SettingsActivity.class).putExtra("isRmEnforce", getIntent().getBooleanExtra("isRmEnforce", false)));
            }
        });

        instance = this;
        // Created early because later handlers call isShowing on it;
        // actionStartCreatingAdminPassword and performResetAction use it without a null check.
        progressDialog = new ProgressDialog(mContext);

        // Without BLE support, the user sees a toast and the activity is finished.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), R.string.Alert_Not_Supported_Message, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Binding with BIND_AUTO_CREATE starts the service if needed; everything that needs it,
        // including the device list and receiver registration, waits for
        // mServiceConnection.onServiceConnected.
        final Intent intent = new Intent(this, BluetoothScanQueueService.class);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Builds the list views, then starts scanning. rv_deviceList, noDriveTextView and
     * deviceAdapter stay null until this runs, so rowView and the empty-list label cannot be used
     * before it.
     */
    @Override
    public void onBleSatisfy() {
        super.onBleSatisfy();
        setComponents();
        setListeners();
        act = ProvisioningActivity.this;
        mBluetoothLeService.scanForDevices(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume comes before the asynchronous bind completes, so the service can
        // still be null here; scanning then begins from onBleSatisfy instead.
        if (mBluetoothLeService != null)
            mBluetoothLeService.scanForDevices(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("DataLockApplication", "onStop Called");
        super.onStop();
    }

    /**
     * Clears the stored self-destruct and recovery PINs in the "renranor" settings, unregisters
     * the receiver from the local and global broadcast managers, unbinds, and, if the service was
     * bound, empties its command queue and kills the app process. Any exception, such as
     * unregistering a receiver that was never registered, is printed and skips the remaining
     * steps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        provisioningActivity = null;
        SettingsDataManager.getInstance(getApplicationContext(), "renranor").setSelfDestructPin(null);
        SettingsDataManager.getInstance(getApplicationContext(), "renranor").setRecoveryPin(null);
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionBroadcastReceiver);
            if (actionBroadcastReceiver != null) this.unregisterReceiver(actionBroadcastReceiver);
            this.unbindService(mServiceConnection);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.commandQueue.clear();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the Bluetooth adapter changes state. On STATE_OFF it stops scanning, closes
     * every GATT connection and returns each listed drive to a Disconnected entry with its
     * handshake flags cleared, so a later reconnect repeats the whole handshake. On STATE_ON it
     * only restarts the scan, and scan results then reconnect the drives.
     */
    @Override
    public boolean actionStatusChange(Context context, Intent intent, int p_intState) {
        if (p_intState == BluetoothAdapter.STATE_OFF) {
            mBluetoothLeService.scanForDevices(false);
            // The adapter going off ends the scan at system level, so the service's flag is reset
            // by hand to match.
            mBluetoothLeService.isScanning = false; // the system stopped the scan with the adapter
            // Each pass takes the first remaining key and removes it after disconnect and close,
            // so the loop ends when the map is empty; the clear that follows removes anything
            // still left.
            while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                String key = mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next();
                BluetoothGatt mGatt = mBluetoothLeService.mBluetoothGattMap.get(key);
                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                    mBluetoothLeService.mBluetoothGattMap.remove(key);
                }
            }
            mBluetoothLeService.mBluetoothGattMap.clear();
            // Resets the lock status, status bytes, chunk index and all progress flags of each
            // entry, then hides the row's command label and closes open swipe rows.
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceAdapter != null && deviceList.get(i) != null) {
                    deviceList.get(i).setLockStatus(R.string.Status_Disconnected);
                    deviceList.get(i).setLockStatusBytes(null);
                    deviceList.get(i).setChunkCounter(0);
                    deviceList.get(i).setSecureQueryPerformed(false);
                    deviceList.get(i).setDeviceIdFetched(false);
                    deviceList.get(i).setStatusFound(false);
                    deviceList.get(i).setEncryptionProcessComplete(false);
                    deviceList.get(i).setPackageDescription(null);
                    deviceList.get(i).setProcessCompleted(false);
                    // Removing the address from the service's connecting set lets the next scan
                    // result connect to it again.
                    mBluetoothLeService.isDeviceConnecting.remove(deviceList.get(i).getDeviceAddress());
                    rowView(i).findViewById(R.id.btn_connect).setVisibility(View.GONE);
                    deviceAdapter.mItemManger.closeAllItems();
                    notifyDataSetChanged();
                    if (deviceList.size() == 0) {
                        noDriveTextView.setVisibility(View.VISIBLE);
                    } else {
                        noDriveTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (p_intState == BluetoothAdapter.STATE_ON) {

            mBluetoothLeService.scanForDevices(true);
        }
        return false;
    }

    /**
     * Handles one scan result. An address that is neither in the service's GATT map nor in the
     * list gets a new entry marked Connecting and a connect request. A known address keeps its
     * existing row, which is switched back to Connecting, and is connected again. For example, a
     * drive's first advert appends it as row 0; after a disconnect, its next advert reuses row 0
     * rather than adding a duplicate.
     */
    @Override
    public boolean deviceScanResult(Context context, Intent intent) {
        final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        final String name = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_NAME");

        final DeviceData deviceData = new DeviceData();
        deviceData.setDeviceAddress(address);
        deviceData.setDeviceName(name);
        deviceData.setLockStatus(R.string.Connecting);
        if (mBluetoothLeService.mBluetoothGattMap.get(address) == null && getGattObjectPosition(address) == -1) {
            deviceList.add(deviceData);
            if (deviceAdapter != null) {
                deviceAdapter.notifyDataSetChanged();
            }
            mBluetoothLeService.connect(address);
        } else {
            if (getGattObjectPosition(address) != -1) {
                deviceList.get(getGattObjectPosition(address)).setLockStatus(R.string.Connecting);
            }
            notifyDataSetChanged();
            mBluetoothLeService.connect(address);
        }
        // noDriveTextView is null until onBleSatisfy sets up the views, so scan results that
        // arrive earlier skip the empty-list label.
        if (noDriveTextView != null) {
            if (deviceList.size() == 0) {
                noDriveTextView.setVisibility(View.VISIBLE);
            } else {
                noDriveTextView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Shows the name of the command the service is running on that drive's row; the view change is
     * posted to the UI thread.
     */
    @Override
    public boolean extraCurrentCommand(Context context, final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = mBluetoothLeService.getGattObjectPosition(intent.getExtras().getString("address"));
                TextView command = rowView(position).findViewById(R.id.btn_connect);
                command.setVisibility(View.VISIBLE);
                command.setText(intent.getExtras().getString("command"));
            }
        });
        return false;
    }

    /**
     * On connection, the entry is reset to connected, not encrypted, locked and without a fetched
     * device ID, so the handshake starts fresh. An unknown address gives position -1; the
     * resulting exception is printed, and the list refresh still runs.
     */
    @Override
    public boolean actionGattConnected(Context context, Intent intent) {
        try {
            final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            AppLog.e(TAG, "ACTION_GATT_CONNECTED:" + address);
            int formPosition = getGattObjectPosition(address);
            deviceList.get(formPosition).setLockStatus(R.string.status_connected);
            deviceList.get(formPosition).setEncrypted(false);
            deviceList.get(formPosition).setSecureQueryPerformed(false);
            deviceList.get(formPosition).setDeviceUnLocked(false);
            deviceList.get(formPosition).setDeviceLocked(true);
            deviceList.get(formPosition).setDeviceIdFetched(false);
            deviceList.get(formPosition).setProcessCompleted(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
        return false;
    }

    /**
     * Completes the setup that onCreate started by binding.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected: .......................");
            mBluetoothLeService = ((BluetoothScanQueueService.BluetoothQueueServiceLocalBinder) iBinder).getService();
            // From here on, the activity, the adapter and the receiver all work on the list this
            // service returns.
            deviceList = mBluetoothLeService.getDeviceList();
            // A failed Bluetooth initialisation logs the error and finishes the activity.
            if (!mBluetoothLeService.initialize()) {
                AppLog.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // The inherited BLE requirement check starts only when BLE is supported; unsupported
            // devices just get a toast.
            if (!isDeviceSupported()) {
                Toast.makeText(getApplicationContext(), "Device not Supported", Toast.LENGTH_LONG).show();
            } else {
                Log.e(TAG, "NEW checkBleRequirement......");
                checkBleRequirement();
            }

            // Registers this activity as the receiver's static listener, then registers the
            // receiver twice: with the system for the GATT and command actions, and with
            // LocalBroadcastManager for the current-command label updates.
            ActionBroadcastReceiver.setOnReceiveBroadcastListener(ProvisioningActivity.this);
            actionBroadcastReceiver = new ActionBroadcastReceiver(deviceList, mBluetoothLeService);
            try {
                registerReceiver(actionBroadcastReceiver, makeGattUpdateIntentFilter());
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionBroadcastReceiver, new IntentFilter("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Published last, so getProvisionInstance returns non-null only after the receiver is
            // registered.
            provisioningActivity = ProvisioningActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
            // Nulling the reference makes onResume skip its scan restart while the service is
            // gone.
            mBluetoothLeService = null;
        }
    };

    /**
     * Acts only on entries flagged as encrypted. If the complete-encryption flag is already set,
     * the drive is fully reset by disconnectDevice. Otherwise, the first disconnect sets that flag
     * and only clears the handshake state, without touching the row, so a second disconnect takes
     * the full path. For example, after commandSecureFinish receives status 3, it clears the flag
     * and disconnects; that disconnect lands in the else branch. Unencrypted or unlisted drives
     * are ignored.
     */
    @Override
    public boolean actionGattDisconnected(Context context, Intent intent) {
        final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        int formPosition = getGattObjectPosition(address);
        if (formPosition != -1 && deviceList.get(formPosition).isEncrypiton()) {
            if (deviceList.get(formPosition).isCompleteEncryptionProcess()) {
                disconnectDevice(address);
            } else {
                if (formPosition != -1) {
                    deviceList.get(formPosition).setCompleteEncryptionProcess(true);
                    deviceList.get(formPosition).setChunkCounter(0);
                    deviceList.get(formPosition).setApiAlreadyHit(false);
                    deviceList.get(formPosition).setSecureQueryPerformed(false);
                    deviceList.get(formPosition).setDeviceIdFetched(false);
                    deviceList.get(formPosition).setEncryptionProcessComplete(false);
                    deviceList.get(formPosition).setEncrypted(true);
                    deviceList.get(formPosition).setStatusFound(false);
                    deviceList.get(formPosition).setPackageDescription(null);
                    deviceList.get(formPosition).setProcessCompleted(false);
                } else {
                    disconnectDevice(address);
                }
            }
        }
        return false;
    }

    /**
     * Returns a drive to the Disconnected state: the progress dialog closes, lock status, status
     * bytes, chunk index and progress flags are cleared, the command label is hidden and swipe
     * rows are closed. Nothing happens for an unlisted address or before the adapter exists. Any
     * exception finishes the activity.
     */
    private void disconnectDevice(final String address) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AppLog.e(TAG, "ACTION_GATT_DISCONNECTED:" + address);
            int formPosition = getGattObjectPosition(address);
            if (deviceAdapter != null && formPosition != -1 && deviceList.get(formPosition) != null) {

                deviceList.get(formPosition).setLockStatus(R.string.Status_Disconnected);
                deviceList.get(formPosition).setLockStatusBytes(null);
                deviceList.get(formPosition).setApiAlreadyHit(false);
                deviceList.get(formPosition).setChunkCounter(0);
                deviceList.get(formPosition).setSecureQueryPerformed(false);
                deviceList.get(formPosition).setDeviceIdFetched(false);
                deviceList.get(formPosition).setStatusFound(false);
                deviceList.get(formPosition).setEncryptionProcessComplete(false);
                deviceList.get(formPosition).setPackageDescription(null);
                deviceList.get(formPosition).setProcessCompleted(false);
                rowView(formPosition).findViewById(R.id.btn_connect).setVisibility(View.GONE);
                deviceAdapter.mItemManger.closeAllItems();
                notifyDataSetChanged();
                if (deviceList.size() == 0) {
                    noDriveTextView.setVisibility(View.VISIBLE);
                } else {
                    noDriveTextView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Reads the drive's characteristics on a background thread via onServicesDiscovered, passing
     * the address and the list position as strings.
     */
    @Override
    public boolean actionGattServiceDiscovered(Context context, Intent intent) {
        try {
            final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
            int formPosition = mBluetoothLeService.getGattObjectPosition(address);
            AppLog.e(TAG, "ACTION_G    ATT_SERVICES_DISCOVERED:..........." + address);
            new onServicesDiscovered().execute(address, "" + formPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses a status notification. Bit 0 of byte 3 sets the remote-enforced flag: 0x05 gives
     * true, 0x04 gives false. A byte 1 of 0 stores the bytes as the lock status. A byte 1 of 6,
     * logged as an invalid secure finalization, shows the failure dialog and returns before any
     * status broadcast. Other values still broadcast and refresh. The array must hold at least
     * four bytes.
     */
    @Override
    public boolean statusCharacteristics(Context context, Intent intent, byte[] data) {
        final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        int formPosition = getGattObjectPosition(intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS"));

        if ((data[3] & 1) == 0) {
            if (formPosition != -1)
                deviceList.get(formPosition).setRmEnforced(false);
        } else {
            if (formPosition != -1) {
                deviceList.get(formPosition).setRmEnforced(true);
            }
        }

        if (data[1] == 0) {
            if (formPosition != -1)
                deviceList.get(formPosition).setLockStatusBytes(data);
        } else if (data[1] == 6) {
            AppLog.e(TAG, "onReceivedNewBroadCast: " + "COMMAND_Fail_Invalid_Secure_Finalization");
            showFailedEncryptionAndRemoveDrive(formPosition);
            return false;
        }
        broadcastStatusUpdate(address);
        notifyDataSetChanged();
        return false;
    }

    /**
     * Handles the device ID reply. Outside secure mode, a reply of at least 11 bytes with status 0
     * starts the handshake: the ID is set, secure state keyed by the address is initialised in
     * CPPUtils, and secureStart is sent. In secure mode the reply supplies the serial and leads to
     * a role request. Both branches look up the entry through the service's position search.
     */
    @Override
    public boolean commandDeviceID(String address, byte[] statusBytes, String statusResponse, boolean isSecureMode) {
        int formPosition = mBluetoothLeService.getGattObjectPosition(address);
        AppLog.e(TAG, "commandDeviceID: ");
        if (!isSecureMode) {
            if (statusBytes.length >= 11) {
                if (statusBytes[1] == 0) {
                    String deviceId = deviceList.get(formPosition).getDeviceID();
                    // An ID shorter than 8 characters is replaced by the last 8 characters of the
                    // reply decoded as text; for a 20-byte reply these are characters 12 to 19.
                    if (deviceId.length() < 8) {
                        String tempst = new String(statusBytes);
                        deviceId = tempst.substring(tempst.length() - 8);
                        Log.i("Live Storage", deviceId);
                    }
                    deviceList.get(formPosition).setDeviceID(deviceId);
                    deviceList.get(formPosition).setLockStatusBytes(statusBytes);
                    deviceList.get(formPosition).setUUID(address);
                    // The entry's UUID, set to its address just above, keys the native secure
                    // state. The CPPUtils calls must run in this order: init, identity, compose
                    // start.
                    CPPUtils.initSecurestate(deviceList.get(formPosition).getUUID());
                    CPPUtils.setIdentity("*", deviceList.get(formPosition).getUUID());
                    Log.i("dbte composeSecureStart", CPPUtils.composeSecureStart(deviceList.get(formPosition).getUUID()));
                    CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                    mBluetoothLeService.secureStart(address);
                    rowView(formPosition).findViewById(R.id.tv_Encryption).setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (statusBytes[1] == 0) {
                deviceList.get(formPosition).setLockStatusBytes(statusBytes);
                String tempst = new String(statusBytes);
                // The last 8 characters of the decoded reply are stored as the device ID. They are
                // not passed to setSerialNumber; commandSerialNo fills that field.
                String serialNumber = tempst.substring(tempst.length() - 8);
                AppLog.e("A_D_A_D:", "V_Serial number" + serialNumber);
                deviceList.get(formPosition).setDeviceID(serialNumber);
                int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
                AppLog.e(TAG, "Get Role Counter : " + currentCounter);
                mBluetoothLeService.GetAdminSecureRoleDev(address, deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "");
                deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
            }
        }
        return false;
    }

    /**
     * Handles the secure start reply. Status 0x0C reruns characteristic discovery. Status 0x04,
     * logged as invalid credentials, disconnects. Status 0 with a long response starts collecting
     * the device's secure start message: that first part is saved and the read at the current
     * offset is requested. The 0x0C check stands apart from the if-else that follows, which
     * matches neither 4 nor 0 for it.
     */
    @Override
    public boolean commandSecureStart(final String address, byte[] data, String statusResponse) {
        int formPosition = mBluetoothLeService.getGattObjectPosition(address);

        if (data[1] == (byte) 0x0C) {
            new onServicesDiscovered().execute(address, "" + formPosition);
        }
        if (data[1] == (byte) 0x04) {
            AppLog.e(TAG, "onReceivedNewBroadCast: " + "COMMAND_Fail_Invalid_credentials");
            //Fail Invalid Credentials
            mBluetoothLeService.disconnect(address);
        } else if (data[1] == (byte) 00) {
            AppLog.e(TAG, "onReceivedNewBroadCast: " + "COMMAND_Success");
            //Success
            if (deviceList.get(formPosition).isLongResponse()) {
                String sreadres1 = statusResponse.replace(" ", "");
                // Removes the spaces, then drops the first eight characters of the response, so
                // only its payload is kept.
                String mresponse = sreadres1.substring(8, sreadres1.length());
                AppLog.e("DBTE secure start", mresponse);
                deviceList.get(formPosition).setSecureString(mresponse);
                int counter = deviceList.get(formPosition).getSecureStartResponseCounter();
                mBluetoothLeService.readResponse(address, counter);
                // Each read covers 16 units, so the offset moves by 16 per request; from 0 the
                // first read is at 0 and the stored offset becomes 16.
                deviceList.get(formPosition).setSecureStartResponseCounter(counter + 16);
                rowView(formPosition).findViewById(R.id.tv_Encryption).setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * Handles the read-response pieces, which belong to one of two messages. When
     * commandSecureFinish has set the secure-finish flag, the piece completes the finish reply and
     * the session moves on to the secure query. Otherwise it extends the secure start message: a
     * reply shorter than 16 bytes is the last piece and triggers key derivation, while a full-size
     * reply asks for the next piece at the advanced offset.
     */
    @Override
    public boolean commandReadResponse(final String address, byte[] data, String statusResponse) {
        int formPosition = mBluetoothLeService.getGattObjectPosition(address);
        if (data[1] == 0) {
            String sreadres1 = statusResponse.replace(" ", "");
            String mresponse = sreadres1.substring(8, sreadres1.length());
            if (deviceList.get(formPosition).isFormSecureFinish()) {
                // The offset is reset to 16 and the flag cleared before the completed finish
                // message goes to receiveSecureFinish, so a later handshake on this drive starts
                // from the same state.
                deviceList.get(formPosition).setSecureStartResponseCounter(16);
                deviceList.get(formPosition).setFormSecureFinish(false);
                String m2 = deviceList.get(formPosition).getM2String() + mresponse;
                deviceList.get(formPosition).setM2String(m2);
                Log.d("dbte M2", m2);
                CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                Log.d("dbte ", "ReceiveFinishResponse" + CPPUtils.receiveSecureFinish(m2, deviceList.get(formPosition).getUUID()));
                CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                mBluetoothLeService.secureQuery(address);
            } else {
                if (data.length < 16) {
                    deviceList.get(formPosition).setSecureStartResponseCounter(16);
                    AppLog.e("DBTE Read response", mresponse);
                    String S = deviceList.get(formPosition).getSecureString() + mresponse;
                    deviceList.get(formPosition).setSecureString(S);
                    // The assembled message is split at fixed offsets: characters 2 to 17 are
                    // stored with setS and the remainder from 18 with setB. A message of 50
                    // characters gives a 16-character S value and a 32-character B value.
                    String cval = S.substring(2, 18);

                    deviceList.get(formPosition).setS(cval);
                    String bval = S.substring(18, S.length());
                    deviceList.get(formPosition).setB(bval);
                    Log.i("dbte final response", S);
                    CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                    // The native handshake calls run in a fixed order, each using the state left
                    // by the one before: receive start, set identity with the device ID, generate
                    // key, compute master secret, compose finish.
                    CPPUtils.receiveSecureStart(S, deviceList.get(formPosition).getUUID());
                    CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                    CPPUtils.setIdentitySerialNo("*", deviceList.get(formPosition).getDeviceID(), deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getUUID());
                    CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                    CPPUtils.generateKey(deviceList.get(formPosition).getUUID());
                    CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                    CPPUtils.computeMastersecret(deviceList.get(formPosition).getUUID());
                    CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                    String dm1 = "";
                    try {
                        // If composing the finish message throws, the GATT connection is closed
                        // and the handshake goes no further.
                        dm1 = CPPUtils.composeSecureFinish(deviceList.get(formPosition).getUUID());
                    } catch (Exception e) {
                        mBluetoothLeService.getGattObject(address).close();
                        return false;
                    }
                    Log.i("DBTEcomposesecurefinish", dm1);
                    CPPUtils.printSecureState(deviceList.get(formPosition).getUUID());
                    deviceList.get(formPosition).setAM1(dm1);
                    // The finish message is hex text, packed two characters per byte. The loop
                    // covers everything except the last 8 characters and fills 10-byte arrays
                    // whose byte 0 is 17, followed by 9 payload bytes; only full arrays go on the
                    // list. Then the last 16 hex characters become one final chunk. For a
                    // 44-character message, l1 is 36, giving 18 bytes, that is two full chunks,
                    // and the final chunk comes from characters 28 to 43.
                    int l1 = dm1.length() - 8;
                    byte[] C2 = new byte[10];
                    C2[0] = 17;
                    ArrayList<byte[]> AM1_chunks = new ArrayList<>();
                    int byteIndex = 1;
                    for (int i = 0; i < l1; i += 2) {
                        C2[byteIndex] = (byte) Integer.parseInt(dm1.substring(i, (i + 2)), 16);

                        byteIndex++;
                        if (byteIndex == 10) {
                            AM1_chunks.add(C2);
                            C2 = new byte[10];
                            C2[0] = 17;
                            byteIndex = 1;
                        }
                    }
                    AM1_chunks.add(CPPUtils.getStringByte((dm1.substring((dm1.length() - 16), dm1.length()))));
                    deviceList.get(formPosition).setAM1Chunk(AM1_chunks);
                    chunkCounter = deviceList.get(formPosition).getChunkCounter();
                    // Only the first chunk is sent here; commandAppendArgument sends the rest, one
                    // per acknowledgement, using the index stored on the entry.
                    mBluetoothLeService.appendArgument(address, deviceList.get(formPosition).getAM1Chunk().get(chunkCounter), chunkCounter);
                    chunkCounter++;
                    deviceList.get(formPosition).setChunkCounter(chunkCounter);
                } else {
                    AppLog.e("DBTE Read response", mresponse);
                    String S = deviceList.get(formPosition).getSecureString() + mresponse;
                    deviceList.get(formPosition).setSecureString(S);
                    int counter = deviceList.get(formPosition).getSecureStartResponseCounter();
                    mBluetoothLeService.readResponse(address, counter);
                    deviceList.get(formPosition).setSecureStartResponseCounter(counter + 16);
                }
            }
        }
        return false;
    }

    /**
     * Sends the chunk list one acknowledged piece at a time. While the stored index is below the
     * last index, the next chunk is sent and the index advances. With three chunks: after index 0
     * is sent, the index is 1, so chunk 1 goes out and the index becomes 2. On the next ack, 2 is
     * not below 2, so the last chunk is sent with SecureFinish and the index returns to 0.
     */
    @Override
    public boolean commandAppendArgument(String address, byte[] data) {
        if (data[1] == 0) {
            int devicePosition = this.mBluetoothLeService.getGattObjectPosition(address);
            chunkCounter = deviceList.get(devicePosition).getChunkCounter();
            if (chunkCounter < deviceList.get(devicePosition).getAM1Chunk().size() - 1) {
                this.mBluetoothLeService.appendArgument(address, deviceList.get(devicePosition).getAM1Chunk().get(chunkCounter), chunkCounter);
                chunkCounter++;
                deviceList.get(devicePosition).setChunkCounter(chunkCounter);
            } else {
                // When the chunks carry a name rather than the handshake, the last chunk is
                // converted from bytes to hex to text and sent as a secure change-name command;
                // the flag is cleared first so later appends take the normal path.
                if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).isNameSetUsingAppendArgument()) {
                    this.mBluetoothLeService.SecureFinish(address, deviceList.get(devicePosition).getAM1Chunk().get(chunkCounter));
                    chunkCounter = 0;
                    deviceList.get(devicePosition).setChunkCounter(chunkCounter);
                } else {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setNameSetUsingAppendArgument(false);
                    int currentCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).incrementEncryptionCounter(mContext, getString(R.string.app_name_bt));
                    mBluetoothLeService.secureChangeName(address, AppConstants.hexToString(AppConstants.bytesToHex(deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getAM1Chunk().get(chunkCounter))), deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), String.valueOf(currentCounter), false);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setDecryptionCounter(currentCounter);
                }
            }
        }
        return false;
    }

    /**
     * Status 0 with a long response saves the first part of the finish reply and sets the flag
     * that routes the next read response to the finish branch of commandReadResponse. It also
     * restarts both session counters at 1. Status 3 clears the complete-encryption flag and
     * disconnects, which makes actionGattDisconnected reset the handshake state.
     */
    @Override
    public boolean commandSecureFinish(final String Address, byte[] data, String statusResponse) {
        if (data[1] == 0) {
            int formPosition = mBluetoothLeService.getGattObjectPosition(Address);
            if (deviceList.get(formPosition).isLongResponse()) {
                String sreadres1 = statusResponse.replace(" ", "");
                String mresponse = sreadres1.substring(8, sreadres1.length());
                deviceList.get(formPosition).setFormSecureFinish(true);
                deviceList.get(formPosition).setM2String(mresponse);
                mBluetoothLeService.readResponse(Address, deviceList.get(formPosition).getSecureStartResponseCounter());
                deviceList.get(formPosition).setEncryptionCounter(1, mContext, getResources().getString(R.string.app_name_admin));
                deviceList.get(formPosition).setDecryptionCounter(1);
            }
        } else if (data[1] == 3) {
            deviceList.get(getGattObjectPosition(Address)).setCompleteEncryptionProcess(false);
            mBluetoothLeService.disconnect(Address);
        }
        return false;
    }

    /**
     * Runs once per session, guarded by the secure-query flag, and only on status 0. It reads the
     * key index and the two message counters from the space-free response, derives the command and
     * response session keys for that key index, and takes the counters from the drive. An entry
     * whose operation already completed then asks for its role; otherwise it is only marked as
     * fetched and completed.
     */
    @Override
    public boolean commandSecureQuery(final String address, byte[] statusBytes, String statusResponse) {
        int formPosition = mBluetoothLeService.getGattObjectPosition(address);
        if (!deviceList.get(formPosition).isSecureQueryPerformed()) {
            if (statusBytes[1] == 0) {

                deviceList.get(formPosition).setEncrypted(true);
                String smsg = statusResponse.replace(" ", "");
                Log.d("dbte", "statusbyte length=" + smsg.length());
                // Fixed offsets in the space-free response: characters 10 and 11 are the key
                // index, 14 and 15 the status message counter, 16 and 17 the command message
                // counter, and the rest the session ID, which is only logged. Each value is parsed
                // as decimal, so "12" gives 12.
                String vindex = smsg.substring(10, 12);
                Log.d("dbte", "currentKeyIndex=" + vindex);
                String mssgcon = smsg.substring(14, 16);
                Log.d("dbte", "statusMessageCounter=" + mssgcon);
                String cmsgcon = smsg.substring(16, 18);
                Log.d("dbte", "commandMessageCounter=" + cmsgcon);
                String cmd_sessionid = smsg.substring(18, smsg.length());
                Log.d("dbte", "sessionID=" + cmd_sessionid);
                int index = Integer.parseInt(vindex);
                String Computesessionkey_CMD = CPPUtils.computeSessionKeyIVCMD(index, deviceList.get(formPosition).getUUID());
                deviceList.get(formPosition).setComputeSessionKeyC(Computesessionkey_CMD);
                int cmsg = Integer.parseInt(cmsgcon);
                // The drive's command counter becomes this app's encryption counter, and its
                // status counter becomes the decryption counter, so the next command is numbered
                // after the drive's own count.
                deviceList.get(formPosition).setEncryptionCounter(cmsg, mContext, getResources().getString(R.string.app_name_admin));
                Log.i("Ecnryption counter", address + " " + cmsg);
                int rmsg = Integer.parseInt(mssgcon);
                deviceList.get(formPosition).setDecryptionCounter(rmsg);

                Log.d("dbte ", "Computesessionkey_CMD" + Computesessionkey_CMD);
                String Computesessionkey_rsp = CPPUtils.computeSessionKeyIVRSP(index, deviceList.get(formPosition).getUUID());
                deviceList.get(formPosition).setComputeSessionKeyS(Computesessionkey_rsp);
                Log.d("dbte ", "Computesessionkey_rsp" + Computesessionkey_rsp);
                if (deviceList.get(formPosition).isOperationCompleted()) {
                    int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
                    mBluetoothLeService.GetAdminSecureRoleDev(address, deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "");
                    deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
                } else {
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setDeviceIdFetched(true);
                    deviceList.get(getGattObjectPosition(address)).setEncryptionProcessComplete(true);
                    deviceList.get(getGattObjectPosition(address)).setOperationCompleted(true);
                }
                deviceList.get(formPosition).setSecureQueryPerformed(true);
            }
        }
        return false;
    }

    /**
     * Parses the firmware reply: the bytes become hex, the first eight characters are dropped, the
     * rest becomes readable text, and the part before the first comma, without spaces, is stored.
     * For example, "1.2 ,x" gives "1.2". A serial number request follows.
     */
    @Override
    public boolean commandGetFirmwareVersionPartOne(String address, byte[] data) {
        if (data[1] == 0) {
            String hexData = AppConstants.bytesToHex(data);
            Log.v(TAG, "Firmware Version Raw Response : " + hexData);
            String textData = AppConstants.hexStringToReadableString(hexData.substring(8).trim());
            Log.v(TAG, "Firmware Version Readable Response : " + textData);
            String[] splittedArray = textData.split(",");
            Log.i(TAG, "Firmware Version : " + splittedArray[0]);
            String firmwareVersion = splittedArray[0].replaceAll(" ", "");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setFirmwareVersion(firmwareVersion);
            mBluetoothLeService.getSerialNumber(address, deviceList.get(getGattObjectPosition(address)));
        }
        return false;
    }

    /**
     * Stores the package description with the same parsing as the firmware reply, and first hides
     * the row's status image. A non-null description is what lets actionStartCheckingDeviceID open
     * the device ID dialog.
     */
    @Override
    public boolean commandGetPackageDescription(String address, byte[] data) {
        if (data[1] == 0) {

            rowView(getGattObjectPosition(address)).findViewById(R.id.process_status_image_view_row_device_item).setVisibility(View.GONE);

            String hexData = AppConstants.bytesToHex(data);
            Log.v(TAG, "Package Description Raw Response : " + hexData);
            String textData = AppConstants.hexStringToReadableString(hexData.substring(8).trim());
            Log.v(TAG, "Package Description Readable Response : " + textData);
            String[] splittedArray = textData.split(",");
            Log.i(TAG, "Package Description : " + splittedArray[0]);
            String packageDescription = splittedArray[0].replaceAll(" ", "");
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setPackageDescription(packageDescription);
        }
        return false;
    }

    /**
     * A byte 1 of 0x02 on a secure status notification closes the progress dialog and shows the
     * failure image on the drive's row.
     */
    @Override
    public boolean secureStatusCharacteristics(Context context, Intent intent, byte[] bytes) {
        final String address = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_ADDRESS");
        if (bytes[1] == 0x02) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ImageView processStatusImageViewRowDeviceItem = rowView(getGattObjectPosition(address)).findViewById(R.id.process_status_image_view_row_device_item);
            processStatusImageViewRowDeviceItem.setImageDrawable(getResources().getDrawable(R.drawable.failur));
            processStatusImageViewRowDeviceItem.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * A successful role reply leads to the serial number request. The stored serial is emptied
     * first, because commandSerialNo and commandSerialNoLong append each reply piece to it.
     */
    @Override
    public boolean commandGetRole(final String address, byte[] data) {
        if (data[1] == 0) {
            AppLog.e(TAG, "ROLE : success  " + data[0]);
            int position = mBluetoothLeService.getGattObjectPosition(address);
            rowView(position).findViewById(R.id.tv_Encryption).setVisibility(View.VISIBLE);
            rowView(position).findViewById(R.id.btn_connect).setVisibility(View.GONE);
            deviceList.get(position).setLockStatusBytes(data);
            int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            deviceList.get(position).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
            deviceList.get(position).setSerialNumber("");
            mBluetoothLeService.secureNewSerialNo(address, deviceList.get(position).getComputeSessionKeyC(), currentCounter + "");
        }
        return false;
    }

    /**
     * Serial numbers can arrive in several pieces. Each reply adds its text from byte 4 onward to
     * the stored serial. When character 7 of AppConstants.byteToBinary(data[2]) is '1', another
     * piece is requested with the long-response command. Otherwise the serial is complete: it is
     * shown, then either looked up on the server (isRmEnforce) or handled locally.
     */
    @Override
    public boolean commandSerialNo(final String address, byte[] data) {
        if (data[1] == 0) {

            if (AppConstants.byteToBinary(data[2]).charAt(7) == '1') {
                String tempst = new String(data);
                AppLog.e(TAG, "commandSerialNoLong: " + deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber() + "  " + tempst);
                String serialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber() + tempst.substring(4);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setSerialNumber(serialNumber);

                int currentCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
                mBluetoothLeService.secureNewSerialNoLongResponse(address, deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), currentCounter + "");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
            } else {
                String tempst = new String(data);
                String serialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber() + tempst.substring(4);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setSerialNumber(serialNumber);
                TextView view = rowView(mBluetoothLeService.getGattObjectPosition(address)).findViewById(R.id.tv_new_serial_no);
                view.setVisibility(View.VISIBLE);
                view.setText(getResources().getString(R.string.lbl_SerialNumber, serialNumber));


                if (getIntent() != null && getIntent().getBooleanExtra("isRmEnforce", false)) {//Rm Enforce
                    checkAdminPassword(address, serialNumber);

                } else {
                    rowView(mBluetoothLeService.getGattObjectPosition(address)).findViewById(R.id.tv_Encryption).setVisibility(View.GONE);
                    deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setDeviceIdFetched(true);
                    SettingsDataManager.getInstance(mContext, null).setAdminPasswordAlreadySet(false);
                    // This reads the operation-completed flag before it is set further down, so on
                    // a drive's first pass the create-password or reset step is skipped here.
                    if (deviceList.get(getGattObjectPosition(address)).isOperationCompleted()) {
                        // A blank drive goes straight to admin password creation by broadcast; any
                        // other drive gets the reset-or-unlock dialog.
                        if (deviceList.get(getGattObjectPosition(address)).isBlank()) {
                            Intent startCreatePassword = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                            startCreatePassword.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
                            mContext.sendBroadcast(startCreatePassword);
                        } else {
                            deviceList.get(getGattObjectPosition(address)).setEncryptionProcessComplete(true);
                            performResetAction(address);
                        }
                    }
                }
                // After any completed serial reply, the encryption timer is stopped and the entry
                // is marked as completed and encrypted.
                mBluetoothLeService.closeEncryptionTimer(address);
                deviceList.get(getGattObjectPosition(address)).setOperationCompleted(true);
                deviceList.get(getGattObjectPosition(address)).setEncrypiton(true);
            }
        }
        return false;
    }

    /**
     * Receives the later pieces requested by commandSerialNo, appends them and finishes exactly
     * like the final branch there; the two copies must be kept in step.
     */
    @Override
    public boolean commandSerialNoLong(String address, byte[] data) {
        if (data[1] == 0) {
            String tempst = new String(data);
            AppLog.e(TAG, "commandSerialNoLong: " + deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber() + "  " + tempst);
            String serialNumber = deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber() + tempst.substring(4);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setSerialNumber(serialNumber);
            TextView view = rowView(mBluetoothLeService.getGattObjectPosition(address)).findViewById(R.id.tv_new_serial_no);
            view.setVisibility(View.VISIBLE);
            view.setText(getResources().getString(R.string.lbl_SerialNumber, serialNumber));


            if (getIntent() != null && getIntent().getBooleanExtra("isRmEnforce", false)) {//Rm Enforce
                checkAdminPassword(address, serialNumber);

            } else {
                rowView(mBluetoothLeService.getGattObjectPosition(address)).findViewById(R.id.tv_Encryption).setVisibility(View.GONE);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setDeviceIdFetched(true);
                SettingsDataManager.getInstance(mContext, null).setAdminPasswordAlreadySet(false);
                if (deviceList.get(getGattObjectPosition(address)).isOperationCompleted()) {
                    if (deviceList.get(getGattObjectPosition(address)).isBlank()) {
                        Intent startCreatePassword = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                        startCreatePassword.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
                        mContext.sendBroadcast(startCreatePassword);
                    } else {
                        deviceList.get(getGattObjectPosition(address)).setEncryptionProcessComplete(true);
                        performResetAction(address);
                    }
                }
            }
            mBluetoothLeService.closeEncryptionTimer(address);
            deviceList.get(getGattObjectPosition(address)).setOperationCompleted(true);
            deviceList.get(getGattObjectPosition(address)).setEncrypiton(true);
        }
        return false;
    }

    /**
     * Looks up the drive's admin password on the server with the stored login, password hash and
     * serial. A refused reply only shows its message. A password whose device ID matches the entry
     * is stored, and the drive continues to the reset dialog unless it is blank. A mismatched or
     * missing password leads to provisioning with reset: either a reset command or, for a blank
     * drive, admin password creation.
     */
    private void checkAdminPassword(final String Address, final String SerialNumber) {
        String url = WebServices.RETRIEVE_DRIVE_ADMIN_PASSWORD + "login="
                + Uri.encode(Preferences.getString(getApplicationContext(), "STR_USERNAME"))
                + "&passwordHash="
                + Uri.encode(Preferences.getString(getApplicationContext(), "STR_PASSWORD")) + "&driveInfo="
                + "UAC_DI_1_0|" + Uri.encode(SerialNumber) + "&clientAppCode="
                + AppController.APP_CODE + "&security=2";
        StringRequest retrievePasswordRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        AppLog.e(TAG, "RETRIEVE_DRIVE_ADMIN_PASSWORD");
                        processResponse(s);
                    }

                    private void processResponse(String response) {
                        XMLParser parser = new XMLParser();
                        // Each child element of the reply is read in turn, and every pass
                        // overwrites the values, so the last child's fields are the ones used.
                        NodeList nl = parser.getDomElement(response).getChildNodes();
                        String DeviceId = "";
                        String Password = "";
                        boolean ok = false;
                        String message = "";
                        for (int i = 0; i < nl.getLength(); i++) {
                            ok = parser.getValue((Element) nl.item(i), "Ok").equalsIgnoreCase("true");
                            message = parser.getValue((Element) nl.item(i), "Message");
                            DeviceId = parser.getValue((Element) nl.item(i), "DeviceId");
                            Password = parser.getValue((Element) nl.item(i), "Password");
                        }
                        // The encryption label is hidden and the ID marked fetched before the ok
                        // check, so this happens even when the server refuses.
                        rowView(mBluetoothLeService.getGattObjectPosition(Address)).findViewById(R.id.tv_Encryption).setVisibility(View.GONE);
                        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).setDeviceIdFetched(true);
                        SettingsDataManager.getInstance(mContext, null).setAdminPasswordAlreadySet(false);
                        if (!ok) {
                            // A refused lookup is shown; the drive is neither reset nor given a password.
                            AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_Warning_Title), message, getString(R.string.Alert_Ok), false, mContext);
                            return;
                        }
                        if (Password != null && !Password.equals("")) {
                            if (DeviceId != null && deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getDeviceID().equals(DeviceId)) {
                                SettingsDataManager.getInstance(mContext, Address).setAdminPassword(Password);
                                deviceList.get(getGattObjectPosition(Address)).setEncryptionProcessComplete(true);
                                if (!deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).isBlank()) {
                                    performResetAction(Address);
                                }
                            } else {
                                // A server password containing three identical characters in a row
                                // is replaced with a random 7-character password; any other
                                // password is kept.
                                if (hasConsecutiveCharacters(Password)) {
                                    SettingsDataManager.getInstance(mContext, Address).setAdminPassword(AppConstants.getRandomPassword(7));
                                } else {
                                    SettingsDataManager.getInstance(mContext, Address).setAdminPassword(Password);
                                }
                                deviceList.get(getGattObjectPosition(Address)).setProvisionWithreset(true);
                                if (!deviceList.get(getGattObjectPosition(Address)).isBlank()) {
                                    mBluetoothLeService.startResetDeviceCommand(Address, getApplicationContext(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getDeviceID(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getComputeSessionKeyC(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).isDeviceLocked());
                                } else {
                                    Intent startCreatePassword = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                                    startCreatePassword.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", Address);
                                    mContext.sendBroadcast(startCreatePassword);
                                }
                            }
                        } else {
                            deviceList.get(getGattObjectPosition(Address)).setProvisionWithreset(true);
                            // When the server returns no password, a random 7-character admin
                            // password is generated and provisioning continues with reset.
                            SettingsDataManager.getInstance(mContext, Address).setAdminPassword(AppConstants.getRandomPassword(7));
                            if (!deviceList.get(getGattObjectPosition(Address)).isBlank()) {
                                mBluetoothLeService.startResetDeviceCommand(Address, getApplicationContext(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getDeviceID(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getComputeSessionKeyC(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).isDeviceLocked());
                            } else {
                                Intent startCreatePassword = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                                startCreatePassword.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", Address);
                                mContext.sendBroadcast(startCreatePassword);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("RELATED TO API", "Error: " + volleyError.getMessage());
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                }
                String message = volleyError.getMessage() + "";
                // An error without a message is retried by calling the lookup again at once, with
                // no limit on attempts. A missing connection shows a toast. The other error types
                // are handled without any action.
                if (message.equals("null")) {
                    checkAdminPassword(Address, SerialNumber);
                } else if (volleyError instanceof TimeoutError) {
                } else if (volleyError instanceof NoConnectionError) {
                    Toast.makeText(mContext, getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                } else if (volleyError instanceof AuthFailureError) {
                } else if (volleyError instanceof ServerError) {
                } else if (volleyError instanceof NetworkError) {
                } else if (volleyError instanceof ParseError) {
                } else if (volleyError instanceof VolleyError) {
                }
            }
        });
        retrievePasswordRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(retrievePasswordRequest);
    }

    /**
     * On status 0 with a response longer than 14 characters, the last two characters of the flags
     * are read as hex to get the auto-lock timing: "3C" gives 60, stored as "60". The ID is then
     * marked fetched.
     */
    @Override
    public boolean commandInactivityTimeOutGet(String address, String statusResponse, String statusFlags, byte[] data) {
        if (data[1] == 0) {
            if (statusResponse.length() > 14) {
                statusFlags = statusFlags.substring(statusFlags.length() - 2, statusFlags.length());
                statusFlags = statusFlags.trim();
                int timingValue = Integer.parseInt(statusFlags, 16);
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setAutoLockTiming(timingValue + "");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setDeviceIdFetched(true);
            }
        }
        return false;
    }

    /**
     * The read-only acknowledgement leads to the app data command, whose value is the drive's
     * address followed by "/renranor"; the counter is read back after it has been stored.
     */
    @Override
    public boolean commandReadOnlySet(final String address, byte[] data) {
        if (data[1] == 0) {
            int formPosition = getGattObjectPosition(address);
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
            mBluetoothLeService.secureSetAppDataCommand(address + "/renranor", deviceList.get(formPosition).getComputeSessionKeyC(), deviceList.get(formPosition).getEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin)) + "");
        }
        return false;
    }

    /**
     * Records a "Lock Drive" Mixpanel event with the device ID, serial, role and the stored user
     * name, stores the reply as the lock status, refreshes the list and closes the progress
     * dialog.
     */
    @Override
    public boolean commandLock(Context context, String address, byte[] data) {
        if (data[1] == 0) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, getResources().getString(R.string.mixpanel_app_id_admin));
            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getDeviceID());
                props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber());
                props.put("Role", "User");
                props.put("Email", Preferences.getString(ProvisioningActivity.this, "STR_USERNAME"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixpanel.track("Lock Drive", props);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
        return false;
    }

    /**
     * Status 2 stores the reply, broadcasts the status and asks for a valid device ID. Status 0
     * stops both of the drive's timers, clears the admin-password-set flag and stores the reply.
     * Other values are ignored.
     */
    @Override
    public boolean commandFactoryReset(String Address, byte[] CurrentCommandBytes) {
        if (CurrentCommandBytes[1] == 2) {
            AppLog.e(TAG, "reset " + " " + "Fail:" + CurrentCommandBytes[1]);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).setLockStatusBytes(CurrentCommandBytes);
            broadcastStatusUpdate(Address);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Alert_ValidDeviceID_Message), Toast.LENGTH_LONG).show();
        } else if (CurrentCommandBytes[1] == 0) {
            mBluetoothLeService.closeEncryptionTimer(Address);
            mBluetoothLeService.closeCommandTimer(Address);
            SettingsDataManager.getInstance(getApplicationContext(), null).setAdminPasswordAlreadySet(false);
            AppLog.e(TAG, "reset " + " " + "Success:" + CurrentCommandBytes[1]);
            deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).setLockStatusBytes(CurrentCommandBytes);
        }
        return false;
    }

    /**
     * Routes a password or PIN acknowledgement. If the entry's self-destruct-PIN flag is set, it
     * goes next to the recovery PIN when one is stored, otherwise to the password step. The
     * recovery-PIN flag goes straight to the password step. The password step is a create-password
     * under reset and an unlock otherwise. With neither flag, the admin password path runs. Status
     * 2 shows the password pattern alert.
     */
    @Override
    public boolean commandChangeSetPassword(final String address, byte[] data) {
        if (data[1] == 0) {
            int formPosition = getGattObjectPosition(address);
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));

            if (deviceList.get(formPosition).isSelfDestructPinSet()) {
                deviceList.get(formPosition).setSelfDestructPinSet(false);
                if (!SettingsDataManager.getInstance(getApplicationContext(), "renranor").getRecoveryPin().equals("")) {
                    mBluetoothLeService.setRecoveryPin(address, SettingsDataManager.getInstance(mContext, "renranor").getRecoveryPin(), deviceList.get(formPosition).getComputeSessionKeyC(), String.valueOf(currentCounter), true);
                } else {
                    if (deviceList.get(formPosition).isProvisionWithreset()) {
                        mBluetoothLeService.secureCreatePassword(address, deviceList.get(formPosition).getDeviceID(), new SettingsDataManager(mContext).getUserPassword(), deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", false);
                    } else {
                        mBluetoothLeService.secureUnlock(address, deviceList.get(formPosition).computeSessionKeyC, String.valueOf(currentCounter), new SettingsDataManager(mContext).getUserPassword());
                    }
                }
            } else if (deviceList.get(formPosition).isRecoveryPinSet()) {
                deviceList.get(formPosition).setRecoveryPinSet(false);
                if (deviceList.get(formPosition).isProvisionWithreset()) {
                    mBluetoothLeService.secureCreatePassword(address, deviceList.get(formPosition).getDeviceID(), new SettingsDataManager(mContext).getUserPassword(), deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", false);
                } else {
                    mBluetoothLeService.secureUnlock(address, deviceList.get(formPosition).computeSessionKeyC, String.valueOf(currentCounter), new SettingsDataManager(mContext).getUserPassword());
                }
            } else {
                // The first acknowledgement in the admin path marks the admin password as set.
                // With reset it unlocks with the admin password; without reset it sends remote
                // enforce ("01" or "00" from settings). A later acknowledgement, with the flag
                // already set, authenticates with the user password instead.
                if (SettingsDataManager.getInstance(mContext, null).isAdminPasswordAlreadySet()) {
                    mBluetoothLeService.secureAuthenticate(address, deviceList.get(getGattObjectPosition(address)).getComputeSessionKeyC(), currentCounter + "", SettingsDataManager.getInstance(getApplicationContext(), null).getUserPassword(), true);
                } else {
                    SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, null);
                    SettingsDataManager.getInstance(mContext, null).setAdminPasswordAlreadySet(true);
                    deviceList.get(formPosition).setPassword(SettingsDataManager.getInstance(mContext, address).getAdminPassword());
                    if (deviceList.get(formPosition).isProvisionWithreset()) {
                        mBluetoothLeService.secureUnlockAdmin(address, deviceList.get(formPosition).getComputeSessionKeyC(), String.valueOf(currentCounter), settingsDataManager.getAdminPassword().trim(), true);
                    } else {
                        if (SettingsDataManager.getInstance(mContext, null).getRmEnforced()) {
                            mBluetoothLeService.setRemoteEnforced(address, deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", "01");
                        } else {
                            mBluetoothLeService.setRemoteEnforced(address, deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", "00");
                        }
                    }
                    deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
                }
            }
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));

        } else if (data[1] == 1) {
        } else if (data[1] == 2) {
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setLockStatusBytes(data);
            broadcastStatusUpdate(address);
            AppConstants.ShowAlertWithOneButton("", getString(R.string.Alert_Password_Pattern_Message), "OK", false, ProvisioningActivity.this);
        }
        return false;
    }

    /**
     * The keypad counter acknowledgement leads to setting the DEK purge delay from the "renranor"
     * settings.
     */
    @Override
    public boolean commandSetUnlockKeypadCounter(final String address, byte[] data) {
        if (data[1] == 0) {
            int formPosition = mBluetoothLeService.getGattObjectPosition(address);
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            mBluetoothLeService.setDEKPurgeDelay(address, SettingsDataManager.getInstance(getApplicationContext(), "renranor").getDEKPurgeDelay(), deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), currentCounter + "", true);
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
        }
        return false;
    }

    /**
     * Chooses the next step after the DEK purge delay: a stored self-destruct PIN first, else a
     * stored recovery PIN, else the password step. Empty strings count as not set.
     * commandChangeSetPassword then continues from the PIN replies.
     */
    @Override
    public boolean commandSetDEKPurgeDelay(final String address, byte[] data) {
        if (data[1] == 0) {
            int formPosition = mBluetoothLeService.getGattObjectPosition(address);
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            if (!SettingsDataManager.getInstance(getApplicationContext(), "renranor").getSelfDestructPin().equals("")) {
                mBluetoothLeService.setSelfDestructPin(address, SettingsDataManager.getInstance(mContext, "renranor").getSelfDestructPin(), deviceList.get(formPosition).getComputeSessionKeyC(), String.valueOf(currentCounter), true);
            } else if (!SettingsDataManager.getInstance(getApplicationContext(), "renranor").getRecoveryPin().equals("")) {
                mBluetoothLeService.setRecoveryPin(address, SettingsDataManager.getInstance(mContext, "renranor").getRecoveryPin(), deviceList.get(formPosition).getComputeSessionKeyC(), String.valueOf(currentCounter), true);
            } else {
                if (deviceList.get(formPosition).isProvisionWithreset()) {
                    mBluetoothLeService.secureCreatePassword(address, deviceList.get(formPosition).getDeviceID(), new SettingsDataManager(mContext).getUserPassword(), deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", false);
                } else {
                    mBluetoothLeService.secureUnlock(address, deviceList.get(formPosition).computeSessionKeyC, String.valueOf(currentCounter), new SettingsDataManager(mContext).getUserPassword());
                }
            }
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
        }
        return false;
    }

    /**
     * Status 4 shows the provisioning-failed alert if a progress dialog is open, otherwise stores
     * and broadcasts the reply. Status 0 broadcasts and counts the unlock. After a provision
     * without reset, it schedules the admin password creation broadcast 5000 ms later. When the
     * admin password is already set, it also starts the rename step with the entry's address.
     */
    @Override
    public boolean commandUnlock(final String Address, byte[] CurrentCommandBytes) {
        if (CurrentCommandBytes[1] == 0x04) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                AppConstants.ShowAlertWithOneButton(getString(R.string.Alert_ProvisioningAlert_Title), getString(R.string.Message_Provisioning_Failed), getString(R.string.Alert_Ok), true, mContext);
            } else {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).setLockStatusBytes(CurrentCommandBytes);
                broadcastStatusUpdate(Address);
            }
            isFromProvisionWithoutReset = false;
        } else if (CurrentCommandBytes[1] == 0x00) {
            broadcastStatusUpdate(Address);
            unlockSuccessCount += 1;
            final Timer timer = new Timer();
            if (isFromProvisionWithoutReset) {
                isFromProvisionWithoutReset = false;
                // A fixed-rate timer with a 5000 ms delay and period, but the task cancels its own
                // timer on the first run, so the create-password broadcast is sent once, from the
                // timer thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        unlockSuccessCount = 0;
                        Intent startCreatePassword = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                        startCreatePassword.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", Address);
                        mContext.sendBroadcast(startCreatePassword);

                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                }, 5000, 5000);
            }
            if (unlockSuccessCount == 3 && isFromProvisionWithoutReset) {
                isFromProvisionWithoutReset = false;
                unlockSuccessCount = 0;
                Intent startCreatePassword = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
                startCreatePassword.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", Address);
                mContext.sendBroadcast(startCreatePassword);
            }
            if (SettingsDataManager.getInstance(getApplicationContext(), null).isAdminPasswordAlreadySet()) {
                Intent startChangingName = new Intent("com.renranor.datalockadmin.ACTION_START_CHANGING_NAME");
                startChangingName.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", deviceList.get(getGattObjectPosition(Address)).getDeviceAddress());
                mContext.sendBroadcast(startChangingName);
            }
        }
        return false;
    }

    @Override
    public boolean commandStepAway(String address, byte[] data) {
        if (data[1] == 0) {
            byte b = data[1];
        } else {
            byte b = data[1];
        }
        return false;
    }

    @Override
    public boolean commandOnePhoneKeyGenerate(final String address, byte[] data, String statusResponse) {
        if (data[1] == 0) {
            // Everything in the response after its first eight characters is the key, and it is
            // passed to the associate command with the incremented counter.
            String keyString = statusResponse.substring(8, statusResponse.length());
            int currentCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
            mBluetoothLeService.secureAssociateOnePhoneKey(address, true, keyString, deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), "" + deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin)));
        }
        return false;
    }

    /**
     * Applies the name saved by actionStartChangingName to the entry, sets the service's nickname
     * flag, and sends remote enforce as "01" or "00" depending on the stored setting.
     */
    @Override
    public boolean commandSetNickname(final String address, byte[] data) {
        if (data[1] == 0) {
            AppLog.e(TAG, "commandSetNickname: " + data[1]);
            int formPosition = getGattObjectPosition(address);
            deviceList.get(formPosition).setDeviceName(SettingsDataManager.getInstance(getApplicationContext(), null).getChangedName());
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            mBluetoothLeService.isSetFromNickName = true;
            if (SettingsDataManager.getInstance(mContext, null).getRmEnforced()) {
                mBluetoothLeService.setRemoteEnforced(address, deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", "01");
            } else {
                mBluetoothLeService.setRemoteEnforced(address, deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", "00");
            }
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
        }
        return false;
    }

    @Override
    public boolean commandSetRemoteEnforce(final String address, byte[] data) {
        if (data[1] == 0) {
            notifyDataSetChanged();
            int formPosition = getGattObjectPosition(address);
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            // Keypad counter, then DEK purge delay and the PINs; that chain ends in the user password.
            mBluetoothLeService.setUnlockKeypadCounter(address, SettingsDataManager.getInstance(getApplicationContext(), null).getUnlockKeypadCounter(), deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", true);
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
        } else if (data[1] == 9) {
            int formPosition = getGattObjectPosition(address);
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
            mBluetoothLeService.secureChangePassword(address, SettingsDataManager.getInstance(mContext, null).getUserPassword(), deviceList.get(formPosition).getComputeSessionKeyC(), String.valueOf(currentCounter), true);
        }
        return false;
    }

    /**
     * The inactivity timeout acknowledgement leads to the read-only setting from settings;
     * commandReadOnlySet continues to app data.
     */
    @Override
    public boolean commandInactivityTimeOutSet(String address, byte[] data) {
        if (data[1] == 0) {
            int formPosition = getGattObjectPosition(address);
            int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            mBluetoothLeService.secureSetReadOnly(address, SettingsDataManager.getInstance(getApplicationContext(), null).getReadOnly(), deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", true);
            deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
        }
        return false;
    }

    /**
     * Status 0 here ends provisioning: the command timer stops, the row shows the success image,
     * the entry is marked processed, a "Provisioned" Mixpanel event records whether it was reset,
     * and the drive is registered through createDriveApi.
     */
    @Override
    public boolean commandSetAppData(String address, byte[] data) {
        if (data[1] == 0) {
            mBluetoothLeService.closeCommandTimer(address);
            ImageView processStatusImageViewRowDeviceItem = rowView(getGattObjectPosition(address)).findViewById(R.id.process_status_image_view_row_device_item);
            processStatusImageViewRowDeviceItem.setImageDrawable(getResources().getDrawable(R.drawable.succeed));
            processStatusImageViewRowDeviceItem.setVisibility(View.VISIBLE);
            deviceList.get(getGattObjectPosition(address)).setProcessCompleted(true);
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getResources().getString(R.string.mixpanel_app_id_admin));

            JSONObject props = new JSONObject();
            try {
                props.put("DeviceID", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getDeviceID());
                props.put("Serial Number", deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getSerialNumber());
                props.put("Provisioned With Reset", deviceList.get(getGattObjectPosition(address)).isProvisionWithreset());
                props.put("Email", Preferences.getString(this, "STR_USERNAME"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixpanel.track("Provisioned", props);
            createDriveApi(address);
        }
        return false;
    }

    /**
     * Only in isRmEnforce mode does it send a create-drive request with the serial as name and
     * drive info, the device ID and the stored admin password; otherwise it only closes the
     * progress dialog. The API-hit flag on the entry allows one request per drive. An error
     * without a message clears the flag and calls again, which queues a new request. The reply's
     * status and message are only logged.
     */
    private void createDriveApi(final String Address) {
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("isRmEnforce", false)) {
                String url = WebServices.CREATE_DRIVE + "login="
                        + Uri.encode(Preferences.getString(getApplicationContext(), "STR_USERNAME"))
                        + "&passwordHash="
                        + Uri.encode(Preferences.getString(getApplicationContext(), "STR_PASSWORD"))
                        + "&deviceName="
                        + Uri.encode(deviceList.get(getGattObjectPosition(Address)).getSerialNumber())
                        + "&driveInfo="
                        + "UAC_DI_1_0|"
                        + Uri.encode(deviceList.get(getGattObjectPosition(Address)).getSerialNumber()) + "&deviceUUID="
                        + "12" + "&deviceID="
                        + Uri.encode(deviceList.get(getGattObjectPosition(Address)).getDeviceID()) + "&clientAppCode="
                        + AppController.APP_CODE + "&driveAdminPassword="
                        + Uri.encode(SettingsDataManager.getInstance(mContext, Address).getAdminPassword()) + "&security=2";

                StringRequest createDriveRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                processResponse(s);
                            }

                            private void processResponse(String response) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Log.d("RELATED TO API", response);
                                XMLParser parser = new XMLParser();
                                NodeList nl = parser.getDomElement(response).getChildNodes();
                                boolean ok = false;
                                String message = "";
                                for (int i = 0; i < nl.getLength(); i++) {
                                    ok = (parser.getValue((Element) nl.item(i), "Ok")).equalsIgnoreCase("true");
                                    message = parser.getValue((Element) nl.item(i), "Message");
                                }

                                AppLog.e("RELATED TO API", "MESSAGE: " + message);
                                AppLog.e("RELATED TO API", "STATUS: " + ok);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String message = volleyError.getMessage() + "";
                        if (message.equals("null")) {
                            deviceList.get(getGattObjectPosition(Address)).setApiAlreadyHit(false);
                            createDriveApi(Address);
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        Log.d("RELATED TO API", "Error: " + volleyError.getMessage());
                    }
                });
                // The flag is set after the check whether or not the request was queued, so
                // further calls for this drive do nothing until the flag is cleared.
                if (!deviceList.get(getGattObjectPosition(Address)).isApiAlreadyHit()) {
                    AppController.getInstance().addToRequestQueue(createDriveRequest, "Final request");
                }
                deviceList.get(getGattObjectPosition(Address)).setApiAlreadyHit(true);
            } else {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * The authenticate acknowledgement clears the admin-password-set flag and sends the inactivity
     * timeout from settings. The chain then continues through read-only and app data.
     */
    @Override
    public boolean commandAuthenticate(String address, byte[] data) {
        if (data[1] == 0) {
            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, null);
            SettingsDataManager.getInstance(mContext, null).setAdminPasswordAlreadySet(false);
            int currentCounter = deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
            deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
            mBluetoothLeService.secureSetInActivityTimeOut(address, settingsDataManager.getInActivityTimeout(), deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getComputeSessionKeyC(), deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin)) + "", true);
        }
        return false;
    }

    @Override
    public boolean actionUpdateUiDeviceScanScreen(Context context, Intent intent) {

        // A show request replaces the progress dialog field with a new non-cancelable dialog; a
        // hide request only closes open swipe rows and needs the adapter to exist.
        boolean show = intent.getBooleanExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", false);
        String message = intent.getStringExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE");
        if (show) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            deviceAdapter.mItemManger.closeAllItems();
        }

        // Either close-other-apps action ends this screen.
        if ("com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS".equals(intent.getAction())) {
            finish();
        } else if ("com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS".equals(intent.getAction())) {
            finish();
        }

        return false;
    }

    /**
     * A drive without a finished encryption process gets the device ID dialog, and only when its
     * package description is known. A finished drive goes to the reset-or-unlock dialog.
     */
    @Override
    public boolean actionStartCheckingDeviceID(String address) {
        if (!deviceList.get(getGattObjectPosition(address)).isEncryptionProcessComplete()) {

            if (deviceList != null && deviceList.size() > 0) {
                if (deviceList.get(mBluetoothLeService.getGattObjectPosition(address)).getPackageDescription() != null) {
                    ShowAlertResetSerialEntry(ProvisioningActivity.this, address, "", getGattObjectPosition(address));
                }
            }

        } else {
            performResetAction(address);
        }
        return false;
    }

    /**
     * Uses the drive's serial number as its new name. It is stored as the changed name so
     * commandSetNickname can copy it to the entry once the drive acknowledges.
     */
    @Override
    public boolean actionStartChangingName(final String address) {
        SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(mContext, null);
        int formPosition = getGattObjectPosition(address);
        settingsDataManager.setChangedName(deviceList.get(formPosition).getSerialNumber());
        int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
        mBluetoothLeService.secureChangeName(address, deviceList.get(formPosition).getSerialNumber(), deviceList.get(formPosition).getComputeSessionKeyC(), String.valueOf(currentCounter), true);
        deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));


        return false;
    }

    /**
     * Shows the wait dialog unless one is already up, copies the admin password stored for this
     * address onto the entry, and sends the encrypted create-password command. isReset is passed
     * through unchanged.
     */
    @Override
    public boolean actionStartCreatingAdminPassword(String address, boolean isReset) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        int formPosition = mBluetoothLeService.getGattObjectPosition(address);
        deviceList.get(formPosition).setPassword(SettingsDataManager.getInstance(mContext, address).getAdminPassword());
        int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
        deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
        AppLog.e(TAG, "CREATE PASSWORD ADMIN");
        mBluetoothLeService.secureCreatePassword(address, deviceList.get(formPosition).getDeviceID(), SettingsDataManager.getInstance(mContext, address).getAdminPassword(), deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", isReset);
        return false;
    }

    /**
     * Drives valid for admin get a three-way choice. With reset sets the reset flag and sends the
     * reset command. Without reset, in isRmEnforce mode, unlocks with the stored admin password
     * and sets isFromProvisionWithoutReset for commandUnlock; otherwise it opens UnlockActivity
     * for result 2693. Cancel does nothing. Other drives can only be reset or cancelled.
     */
    public void performResetAction(final String Address) {
        if (deviceList.get(getGattObjectPosition(Address)).isValidForAdmin()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.Alert_Reset_Title));
            builder.setMessage(mContext.getString(R.string.Alert_Reset_Or_Unlock_Message));
            builder.setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.Title_Provision_With_Reset), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int id) {
                            //provision with reset
                            dialog.cancel();
                            deviceList.get(getGattObjectPosition(Address)).setProvisionWithreset(true);
                            mBluetoothLeService.startResetDeviceCommand(Address, getApplicationContext(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getDeviceID(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getComputeSessionKeyC(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).isDeviceLocked());
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.Title_Provision_Without_Reset), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //provision without reset
                            dialog.cancel();

                            if (getIntent() != null && getIntent().getBooleanExtra("isRmEnforce", false)) {
                                SettingsDataManager.getInstance(getApplicationContext(), null).setAdminPasswordAlreadySet(false);
                                isFromProvisionWithoutReset = true;

                                int formPosition = mBluetoothLeService.getGattObjectPosition(Address);
                                deviceList.get(formPosition).setProvisionWithreset(false);
                                // The counter calls in this branch pass the app_name_bt string,
                                // while most other steps pass app_name_admin.
                                int currentCounter = deviceList.get(formPosition).incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));
                                deviceList.get(formPosition).setEncryptionCounter(currentCounter, mContext, mContext.getResources().getString(R.string.app_name_bt));

                                if (!progressDialog.isShowing()) {
                                    progressDialog.setMessage(getResources().getString(R.string.Alert_Please_Wait));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                }

                                mBluetoothLeService.secureUnlockAdmin(Address, deviceList.get(formPosition).getComputeSessionKeyC(), currentCounter + "", SettingsDataManager.getInstance(mContext, Address).getAdminPassword(), true);

                            } else {
                                Intent intent = new Intent(ProvisioningActivity.this, UnlockActivity.class);
                                intent.putExtra("Mac", Address);
                                intent.putExtra("isUnlock", deviceList.get(getGattObjectPosition(Address)).isDeviceUnLocked());
                                startActivityForResult(intent, 2693);
                            }
                        }
                    })
                    .setNeutralButton(mContext.getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.Reset_Required));
            builder.setMessage(getResources().getString(R.string.Alert_Reset_Message));
            builder.setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.Reset_Title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            deviceList.get(getGattObjectPosition(Address)).setProvisionWithreset(true);
                            mBluetoothLeService.startResetDeviceCommand(Address, getApplicationContext(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getDeviceID(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getComputeSessionKeyC(), deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).isDeviceLocked());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Asks for the device ID in a masked field, limited to the DeviceSerialNumberLimit length, and
     * shows an image chosen from the drive's package description. An empty entry shows a toast and
     * disconnects. Otherwise the ID is stored on the entry at the given position and the secure
     * handshake starts through startSecureCommand. The description must not be null, because the
     * string switch below cannot take null.
     */
    public void ShowAlertResetSerialEntry(Activity activity, final String Mac, String Message, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = inflater.inflate(R.layout.alert_with_edittext, null);

        final EditText et_serial = promptView.findViewById(R.id.et_general);
        et_serial.setHint(getString(R.string.Enter_DeviceID));
        et_serial.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit))});
        et_serial.setTypeface(Typeface.DEFAULT);
        et_serial.setTransformationMethod(new PasswordTransformationMethod());

        ImageView packageDescriptionImageView = promptView.findViewById(R.id.package_description_image_view_scan_activity);

        builder.setMessage(getResources().getString(R.string.Alert_Enter_DeviceID));
        String packageDescriptionString = deviceList.get(mBluetoothLeService.getGattObjectPosition(Mac)).getPackageDescription();
        int packageDescription = -1;
        // Maps the descriptions "0" to "5" to their numbers; anything else stays -1. In the next
        // switch only 3 gets its own image, so "3" shows image 3 and "7" falls to the default
        // image 0.
        switch (packageDescriptionString) {
            case "0":
                packageDescription = 0;
                break;
            case "1":
                packageDescription = 1;
                break;
            case "2":
                packageDescription = 2;
                break;
            case "3":
                packageDescription = 3;
                break;
            case "4":
                packageDescription = 4;
                break;
            case "5":
                packageDescription = 5;
                break;
            default:
                break;
        }

        switch (packageDescription) {
            case 0:
                packageDescriptionImageView.setImageDrawable(getResources().getDrawable(R.drawable.package_description_image_0));
                break;
            case 1:
                packageDescriptionImageView.setImageDrawable(getResources().getDrawable(R.drawable.package_description_image_0));
                break;
            case 2:
                packageDescriptionImageView.setImageDrawable(getResources().getDrawable(R.drawable.package_description_image_0));
                break;
            case 3:
                packageDescriptionImageView.setImageDrawable(getResources().getDrawable(R.drawable.package_description_image_3));
                break;
            case 4:
                packageDescriptionImageView.setImageDrawable(getResources().getDrawable(R.drawable.package_description_image_0));
                break;
            case 5:
                packageDescriptionImageView.setImageDrawable(getResources().getDrawable(R.drawable.package_description_image_0));
                break;
            default:
                packageDescriptionImageView.setImageDrawable(getResources().getDrawable(R.drawable.package_description_image_0));
                break;
        }

        builder.setView(promptView);
        builder.setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (TextUtils.isEmpty(et_serial.getText().toString())) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Alert_ValidDeviceID_Message), Toast.LENGTH_LONG).show();
                            mBluetoothLeService.disconnect(Mac);
                        } else {
                            deviceList.get(position).setDeviceID(et_serial.getText().toString());
                            Intent startCommand = new Intent("START_SERVICE");
                            startCommand.putExtra("Address", deviceList.get(position).getDeviceAddress());
                            startCommand.putExtra("Position", mBluetoothLeService.getDeviceList().size() - 1);
                            startSecureCommand(startCommand);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard open while the dialog is shown; getWindow must return a window
        // or requireNonNull throws.
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Sends a system-wide status-updated broadcast carrying the drive's address.
     */
    private void broadcastStatusUpdate(final String Address) {
        final Intent intent = new Intent("com.renranor.datalock_bt.ACTION_STATUS_UPDATED");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", Address);
        sendBroadcast(intent);
    }

    /**
     * The row view that shows the list position. A row scrolled off the screen has none, and
     * gets a detached row, so changes to it are dropped and the next bind shows the drive.
     */
    private View rowView(int position) {
        View row = rv_deviceList.getLayoutManager().findViewByPosition(position);
        return row != null ? row : getLayoutInflater().inflate(R.layout.row_devices, rv_deviceList, false);
    }

    /**
     * Linear search of the list by address, returning the first match or -1. Handlers use it
     * alongside the service's own getGattObjectPosition to find the same entry.
     */
    private int getGattObjectPosition(String address) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getDeviceAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Needs deviceList, so it runs only after the service is bound, from onBleSatisfy.
     */
    private void setComponents() {
        rv_deviceList = findViewById(R.id.rv_deviceList);
        noDriveTextView = findViewById(R.id.tv_noDriveData);
        if (deviceList.size() == 0) {
            noDriveTextView.setVisibility(View.VISIBLE);
        } else {
            noDriveTextView.setVisibility(View.GONE);
        }

        setControls();
    }


    /**
     * Marks every entry in the service's list as disconnected and then empties the list, so each
     * time the views are built the screen starts with no drives and fills from new scan results.
     */
    private void setControls() {
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).setLockStatus(R.string.Status_Disconnected);
                deviceList.get(i).setStatusFound(false);
                deviceList.get(i).setSecureQueryPerformed(false);
            }
            deviceList.clear();
            // The adapter shares the list and the service. Delete asks for confirmation, and lock
            // sends an encrypted lock command with the next counter.
            deviceAdapter = new DeviceRecyclerViewAdapter(ProvisioningActivity.this, deviceList, mBluetoothLeService) {

                @Override
                protected void deleteDevice(int position, DeviceViewHolder viewHolder) {
                    showAlertDeleteConfirmation(ProvisioningActivity.this, position, viewHolder);
                }

                @Override
                protected void onLockDevice(int position) {
                    int currentCounter = deviceList.get(position).incrementEncryptionCounter(mContext, getResources().getString(R.string.app_name_admin));
                    deviceList.get(position).setEncryptionCounter(currentCounter, mContext, getResources().getString(R.string.app_name_admin));
                    mBluetoothLeService.secureLockDev(deviceList.get(position).getDeviceAddress(), deviceList.get(position).getComputeSessionKeyC(), currentCounter + "");

                }

                @Override
                protected boolean isDeviceConnecting() {
                    return false;
                }
            };

            // Single mode lets only one row be swiped open at a time.
            deviceAdapter.setMode(Attributes.Mode.Single);
            rv_deviceList.setAdapter(deviceAdapter);
        }
    }

    /**
     * On confirm, it disconnects the drive, clears the row's labels, removes the entry at that
     * position, saves the remaining list under "DeviceList" in shared preferences and refreshes.
     * An empty list skips all of this.
     */
    private void showAlertDeleteConfirmation(final Context context, final int position, final DeviceRecyclerViewAdapter.DeviceViewHolder viewHolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Title_delete_all);
        builder.setMessage(R.string.Alert_Delete_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (deviceList.size() > 0) {
                            try {
                                mBluetoothLeService.disconnect(deviceList.get(position).getDeviceAddress());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            viewHolder.tv_Encryption.setVisibility(View.GONE);
                            viewHolder.btn_connect.setText("");
                            deviceList.remove(position);
                            SharedPrefsUtils.setArraylistDevicePreference(context, "DeviceList", deviceList);
                            notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    private void setListeners() {

    }

    /**
     * Starts the secure handshake for the address in the intent's extras. The receiver is
     * unregistered and registered again with the same filter, which throws if it was not
     * registered. Then the native secure state is initialised and composed in the same order as in
     * commandDeviceID, the completion flag is cleared, and secureStart is sent.
     */
    protected void startSecureCommand(Intent intent) {
        unregisterReceiver(actionBroadcastReceiver);
        registerReceiver(actionBroadcastReceiver, makeGattUpdateIntentFilter());
        String Address = intent.getExtras().getString("Address");
        deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).setUUID(Address);
        CPPUtils.initSecurestate(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID());
        CPPUtils.setIdentity("*", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID());
        Log.i("dbte composeSecureStart", CPPUtils.composeSecureStart(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID()));
        CPPUtils.printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID());
        deviceList.get(getGattObjectPosition(Address)).setEncryptionProcessComplete(false);
        mBluetoothLeService.secureStart(Address);

    }

    /**
     * Reads the characteristics on a background thread and then, back on the main thread, turns on
     * notifications for the status characteristic. Its two arguments are the address and the list
     * position as text.
     */
    private class onServicesDiscovered extends AsyncTask<String, Void, Void> {
        int position = -1;
        String Address = "";

        @Override
        protected Void doInBackground(String... strings) {
            Address = strings[0];
            position = Integer.parseInt(strings[1]);

            try {
                saveGattServices(mBluetoothLeService.getSupportedGattServices(Address), Address);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.e("Exception", "" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoidasync) {
            super.onPostExecute(aVoidasync);
            if (position > -1 && Address.length() > 0) {
                try {
                    if (deviceList.size() > position) {
                        if (deviceList.get(position).getmGattCharacteristics().size() > 0) {
                            // SampleGattAttributes.status_Characteristics_pos gives the service
                            // index and then the characteristic index into the lists saved by
                            // saveGattServices.
                            BluetoothGattCharacteristic mCharacteristic = deviceList.get(position).getmGattCharacteristics().get(SampleGattAttributes.status_Characteristics_pos[0]).get(SampleGattAttributes.status_Characteristics_pos[1]);
                            mBluetoothLeService.setCharacteristicNotification(mCharacteristic, true, Address);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects the characteristics of every discovered service and stores them on the matching device.
     */
    private void saveGattServices(List<BluetoothGattService> gattServices, String Address) {
        // Null services leave the entry unchanged. Otherwise the list is indexed first by service,
        // then by characteristic, in the order getCharacteristics returns them, and it is stored
        // only when the address is still listed.
        if (gattServices == null) return;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);


                AppLog.e("GattChar", "saveGattServices: " + gattCharacteristic.getUuid());
            }
            mGattCharacteristics.add(charas);
        }

        if (mBluetoothLeService.getGattObjectPosition(Address) != -1) {
            if (deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)) != null) {
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).setmGattCharacteristics(mGattCharacteristics);
            }
        }
    }

    private void sleep(long Time) {
        try {
            Thread.sleep(Time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isDeviceSupported() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts the refresh to the UI thread, so handlers and timer tasks running elsewhere can call
     * it; before the adapter exists it does nothing.
     */
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        // Result 2693 comes from UnlockActivity. It marks the drive as provisioned without reset,
        // clears the admin-password-set flag and broadcasts the create-password action for the
        // returned address.
        if (resultCode == RESULT_OK && requestCode == 2693) {
            int position = getGattObjectPosition(Data.getStringExtra("Mac"));
            deviceList.get(position).setProvisionWithreset(false);
            SettingsDataManager.getInstance(getApplicationContext(), null).setAdminPasswordAlreadySet(false);
            Intent startCreatePassword = new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN");
            startCreatePassword.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", Data.getStringExtra("Mac"));
            mContext.sendBroadcast(startCreatePassword);
        }

        // Cancelling the enable-Bluetooth prompt finishes the activity.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
                return;
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                String Address = Data.getExtras().getString("Address");
                deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).setUUID(Address);
                CPPUtils.initSecurestate(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID());
                CPPUtils.setIdentity("*", deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID());
                Log.i("dbte composeSecureStart", CPPUtils.composeSecureStart(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID()));
                CPPUtils.printSecureState(deviceList.get(mBluetoothLeService.getGattObjectPosition(Address)).getUUID());
                mBluetoothLeService.secureStart(Address);
            }
        }
        super.onActivityResult(requestCode, resultCode, Data);
    }

    /**
     * Shows the encryption-failed alert; OK disconnects the drive at the given position, and any
     * error in that is printed.
     */
    private void showFailedEncryptionAndRemoveDrive(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Alert_Encryption_Failed_Title);
        builder.setMessage(R.string.Alert_ValidDeviceID_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (deviceList.size() > 0) {
                            try {
                                mBluetoothLeService.disconnect(deviceList.get(position).getDeviceAddress());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * A second back press within 2000 ms closes every GATT connection, empties the map, stops
     * scanning and leaves the screen; the first press only shows a hint.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            while (mBluetoothLeService.mBluetoothGattMap.keySet().iterator().hasNext()) {
                String key = mBluetoothLeService.mBluetoothGattMap.keySet().iterator().next();
                BluetoothGatt mGatt = mBluetoothLeService.mBluetoothGattMap.get(key);
                if (mGatt != null) {
                    mGatt.close();
                    mBluetoothLeService.mBluetoothGattMap.remove(key);
                }
            }
            mBluetoothLeService.mBluetoothGattMap.clear();
            mBluetoothLeService.scanForDevices(false);
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Writes logcat to a file in the external storage root, named after the app_name_admin string
     * with spaces removed plus ".log"; errors are only printed.
     */
    private void enableLogs() {
        try {
            File mSetFile = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name_admin).replaceAll(" ", "") + ".log");
            mSetFile.createNewFile();
            Runtime.getRuntime().exec("logcat -f " + mSetFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_provisioning_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the help item has an action; true is returned for every item.
        if (id == R.id.menu_help) {
            startActivity(new Intent(mContext, HelpActivity.class));
        }

        return true;
    }


}
