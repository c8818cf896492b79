package com.renranor.datalock_resources.services;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.util.Hex;
import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BroadcastConstants;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.DeviceScanCallBacks;
import com.renranor.datalock_resources.utils.DeviceScanCallback;
import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that runs BLE scans, keeps one BluetoothGatt per device address and reports events to
 * the UI as broadcast Intents. All broadcasts put their extras under the "com.renranor.datalock_bt."
 * keys.
 */
// Nested AsyncTask classes that send secure commands to a connected device over Bluetooth GATT.
public class BluetoothScanQueueService extends Service {
    /**
     * Null until initialize() fetches it from BluetoothManager. connect and getBluetoothDevice
     * dereference it without a null check, while the scan code and setCharacteristicNotification
     * skip their work when it is null.
     */
    public BluetoothAdapter mBluetoothAdapter;
    BluetoothManager bluetoothManager;
    /**
     * Service context used by executeCommand and secureAppendArgument to read the app_name_bt
     * string, which DeviceData takes when it increments, stores or reads the per-device encryption
     * counter.
     */
    public Context context = this;
    /**
     * Callback for the pre-Lollipop startLeScan and stopLeScan pair. It is created on first use
     * and then reused, because stopping a scan needs the same callback instance that started it.
     */
    public DeviceScanCallback mScanCallback = null;
    /**
     * Callback for the BluetoothLeScanner path on Lollipop and later. Whichever of the start
     * thread or the stop runnable runs first creates it, and later calls reuse it, so stopScan
     * gets the instance that was given to startScan.
     */
    public DeviceScanCallBacks mScanCallBacks = null;

    private static String TAG = "Action";
    /**
     * Devices the service works with. getGattObjectPosition searches this list by address, and
     * almost every task indexes it with that result. Because it is a CopyOnWriteArrayList, the
     * callback thread, Timer threads and AsyncTask threads can read it while addDevice appends,
     * but a position taken earlier can point at another entry if an element is removed in between.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    /**
     * Results collected by addScannedDevice. setScannedDeviceList swaps in a new list object, so a
     * reference obtained earlier from getScannedDeviceList does not see later additions.
     */
    private CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();
    /**
     * Devices that are connected but may not be in deviceList yet. onDescriptorWrite and the
     * getDeviceID, GetFirmwareVersion and GetPackageDescription tasks look here when their
     * deviceList lookup throws.
     */
    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<>();
    /**
     * True from a started scan until the stop runnable clears it; scanForDevices(true) starts
     * nothing while it is set.
     */
    public boolean isScanning = false;
    public int testCount = 0;
    /**
     * Read and cleared by the setRemoteEnforced case of executeCommand, where it selects the
     * remote-enforced write instead of admin password creation.
     */
    public boolean isSetFromNickName = false;

    /**
     * One binder instance, returned from every onBind call.
     */
    private final IBinder mBluetoothQueueServiceLocalBinder = new BluetoothQueueServiceLocalBinder();
    /**
     * Bound to the main looper in onBind; onUnbind removes scanRunnable from it.
     */
    public Handler scanHandler;
    public HandlerThread thread;
    /**
     * Watchdog timers from timeOutTimer. Each step of the connection and read sequence re-arms the
     * entry for its address, and a 2000 ms gap with neither a re-arm nor closeTimer disconnects
     * the device.
     */
    public Map<String, Timer> timeOutTimerMap = new HashMap<>();
    /**
     * Command timers from timeOutTimerWithCommand. When one fires, it disconnects the device,
     * waits until the link is encrypted again and replays the command by name.
     */
    public Map<String, Timer> commandTimeOutTimerMap = new HashMap<>();
    /**
     * Timers from timeOutTimerEncryption, armed by the query, role and serial requests. On expiry
     * they disconnect the device and send secureQuery again after the reconnection.
     */
    public Map<String, Timer> encryptionTimeOutTimerMap = new HashMap<>();
    /**
     * Per-address watchers armed by disconnectFromTimer. A successful connection closes the entry;
     * if no connection succeeds, the watcher tears the device down 5000 ms later.
     */
    public Map<String, Timer> reConnectWatcher = new HashMap<>();
    /**
     * Runnable that stops the current scan. Each scanForDevices(true) that starts a scan rebuilds
     * it, and onUnbind removes any pending post of it from scanHandler.
     */
    public Runnable scanRunnable;
    /**
     * Open BluetoothGatt per device address. An entry appears on the first successful connection
     * callback, not when connectGatt is called, and is removed when a disconnect path closes the
     * gatt. isConnected and getGattObject only consult this map.
     */
    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<>();
    /**
     * Callback shared by every connection. It stays null until the runnable posted by
     * enableBleGattCallBack(true) has run, so connect depends on that post having been processed.
     */
    public BluetoothGattCallback mGattCallback;
    /**
     * Addresses whose disconnect was started by a timer. The disconnect callback checks this map
     * to choose between a full teardown and a plain disconnectDevice call.
     */
    public Map<String, String> isDisconnectFromTimer = new HashMap<>();
    /**
     * Per-address string set to "false" on each successful connection and removed on teardown.
     */
    public Map<String, String> commandQueue = new HashMap<>();
    /**
     * Per-address toggle for the two-step descriptor sequence in onDescriptorWrite. False means
     * the next successful write enables the secure status notification; true means the write that
     * arrives is the second one, and the read sequence can begin.
     */
    public Map<String, Boolean> notificationStates = new HashMap<>();
    /**
     * Addresses with a connection attempt in flight. connect ignores any address found here, and
     * the disconnect paths remove it so connect can run again.
     */
    public Map<String, String> isDeviceConnecting = new HashMap<>();
    /**
     * Created by enableBleGattCallBack(true) on the calling thread's looper; disabling drops its
     * pending posts.
     */
    Handler handler = null;
    /**
     * Value returned by scanForDevices; the scan threads set it to true.
     */
    boolean value;

    // Binder that gives bound clients access to this service.
    public class BluetoothQueueServiceLocalBinder extends Binder {
        /**
         * Returns the outer service instance, so an in-process client can call its public methods
         * directly.
         */
        public BluetoothScanQueueService getService() {
            return (BluetoothScanQueueService.this);
        }
    }

    /**
     * Setup BLE callbacks
     */

    public void enableBleGattCallBack(boolean enable) {
        // With true, the callback is built in a runnable posted to a new Handler, so mGattCallback
        // is set only after the calling thread's looper runs that post. With false, pending posts
        // are dropped, and a callback already created stays assigned.
        if (enable) {
            // new Handler() takes the calling thread's Looper. onBind calls this on the main
            // thread, so the post runs there.
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The handler only decides where this object is built. The framework chooses
                    // the thread that invokes the callback methods, so they run at the same time
                    // as the Timer and AsyncTask threads and touch the same maps.
                    mGattCallback = new BluetoothGattCallback() {
                        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                            super.onConnectionStateChange(gatt, status, newState);

                            // The device address is the key for every map and for each deviceList
                            // lookup below.
                            String address = gatt.getDevice().getAddress();
                            AppLog.e("TAG", "onGATT: " + status + "  " + gatt.getDevice().getName());
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    // A successful connection ends the 5000 ms reconnect watcher
                                    // that disconnectFromTimer armed, so the watcher does not tear
                                    // down the new link.
                                    closeReConnectWatcher(address);

                                    // connect() does not store the gatt returned by connectGatt,
                                    // so a first connection enters the map here. On a reconnection
                                    // through gatt.connect(), the object already in the map is
                                    // kept and used.
                                    if (mBluetoothGattMap.get(address) == null) {
                                        mBluetoothGattMap.put(address, gatt);
                                    }
                                    // The discovery result arrives in onServicesDiscovered, which
                                    // broadcasts it and re-arms the watchdog.
                                    mBluetoothGattMap.get(address).discoverServices();
                                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_CONNECTED", address);

                                    // Resetting the toggle to false makes the next successful
                                    // descriptor write take the branch that enables the secure
                                    // status notification.
                                    notificationStates.put(gatt.getDevice().getAddress(), false);
                                    commandQueue.put(gatt.getDevice().getAddress(), String.valueOf(false));
                                    // Arms the 2000 ms watchdog. If discovery does not re-arm or
                                    // close it in time, the timer disconnects the device and it
                                    // reconnects.
                                    timeOutTimer(gatt.getDevice().getAddress(), "STATE_CONNECTED");
                                } else {
                                    // A connected state with an error status closes and forgets
                                    // the mapped gatt without a broadcast, and nothing reconnects
                                    // from here.
                                    if (mBluetoothGattMap.get(address) != null) {
                                        notificationStates.remove(gatt.getDevice().getAddress());
                                        commandQueue.remove(gatt.getDevice().getAddress());
                                        mBluetoothGattMap.get(address).close();
                                        mBluetoothGattMap.remove(address);
                                    }

                                }
                            }
                            // Disconnect handling takes one of three paths, chosen by the status
                            // and by whether a timer started the disconnect.
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                AppLog.e(TAG, "STATE_DISCONNECTED: " + newState + "  " + status);
                                // The position is -1 when the device is not in deviceList; each
                                // branch below changes DeviceData flags only when the device is
                                // found.
                                int gattObjectPosition = getGattObjectPosition(address);
                                // Status 133 or 62: marking the device encrypted and complete
                                // makes disconnectDevice close, forget and broadcast without
                                // reconnecting by itself. The cache is then refreshed, the
                                // callback thread sleeps 400 ms, and connect opens a fresh gatt
                                // with connectGatt, because the map entry and the in-flight mark
                                // are gone by then.
                                if (status == 133 || status == 62) {
                                    if (gattObjectPosition != -1) {
                                        deviceList.get(gattObjectPosition).setEncrypiton(true);
                                        deviceList.get(gattObjectPosition).setCompleteEncryptionProcess(true);
                                    }
                                    disconnectDevice(address);
                                    refreshDeviceCache(gatt);
                                    aSleep(400);
                                    connect(address);
                                } else if (status == 22 || isDisconnectFromTimer.get(address) == null) {
                                    closeEncryptionTimer(address);
                                    closeCommandTimer(address);
                                    closeTimer(address);
                                    if (gattObjectPosition != -1) {
                                        deviceList.get(gattObjectPosition).setCompleteEncryptionProcess(true);
                                        deviceList.get(gattObjectPosition).setOperationCompleted(true);
                                        deviceList.get(gattObjectPosition).setEncrypiton(true);
                                    }
                                    disconnectDevice(address);
                                } else {
                                    // A timer-driven disconnect with any other status only calls
                                    // disconnectDevice. That method reconnects the device unless
                                    // its close path finds the encryption process marked complete,
                                    // and the waiting timer task resumes once the link is
                                    // encrypted again.
                                    disconnectDevice(address);
                                }
                            }
                        }

                        // Only a successful discovery is reported and re-arms the watchdog. After
                        // a failure, the watchdog armed at connection time is left to fire and
                        // disconnect the device.
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            super.onServicesDiscovered(gatt, status);
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                AppLog.e(TAG, "onServicesDiscovered: " + gatt.getServices().size());
                                sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice().getAddress());
                                timeOutTimer(gatt.getDevice().getAddress(), "onServicesDiscovered");
                            }
                        }

                        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            // Read results are not broadcast; only notifications reach the UI.
                            super.onCharacteristicRead(gatt, characteristic, status);

                        }

                        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            super.onCharacteristicWrite(gatt, characteristic, status);
                            // Only GATT_FAILURE is handled: the device is marked not encrypted,
                            // which a waiting timer task and the next descriptor sequence both
                            // read. Other error codes pass without any action.
                            if (status == BluetoothGatt.GATT_FAILURE) {
                                int gattObjectPosition = getGattObjectPosition(gatt.getDevice().getAddress());
                                if (gattObjectPosition != -1)
                                    deviceList.get(gattObjectPosition).setEncrypiton(false);
                                AppLog.e(TAG, "onCharacteristicWrite Error: " + gatt.getDevice().getName() + " : " + status);
                            }
                        }

                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            // Every notification, from any characteristic, is forwarded as
                            // ACTION_DATA_AVAILABLE with the address, the characteristic UUID and
                            // the value.
                            super.onCharacteristicChanged(gatt, characteristic);
                            AppLog.e(TAG, "ACTION_DATA_CHANGED: " + gatt.getDevice().getAddress() + "  " + characteristic.getUuid());
                            broadcastUpdate("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE", characteristic, gatt.getDevice().getAddress());
                        }

                        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                            super.onDescriptorWrite(gatt, descriptor, status);
                            AppLog.e(TAG, "ACTION_DATA_DESCRIPTOR_WRITE: " + gatt.getDevice().getName());
                            // The watchdog is re-armed before the status is examined, so any
                            // descriptor callback, even a failed one, gives the device another
                            // 2000 ms.
                            timeOutTimer(gatt.getDevice().getAddress(), "onDescriptorWrite");
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // First successful write after a connection: the toggle flips, and
                                // the secure status characteristic's notification is enabled. That
                                // enabling writes another descriptor, whose callback lands back
                                // here in the else branch. The unboxing needs a toggle entry for
                                // this address, which the connection callback creates.
                                if (!notificationStates.get(gatt.getDevice().getAddress())) {
                                    notificationStates.put(gatt.getDevice().getAddress(), true);

                                    try {
                                        // When the device is not in deviceList, the position is
                                        // -1, deviceList.get throws, and the catch below repeats
                                        // the lookup in the candidate list by address.
                                        BluetoothGattCharacteristic characteristic = deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).getmGattCharacteristics().get(SampleGattAttributes.secure_Status_Characteristics_pos[0]).get(SampleGattAttributes.secure_Status_Characteristics_pos[1]);
                                        setCharacteristicNotification(characteristic, true, gatt.getDevice().getAddress());
                                    } catch (Exception e) {
                                        // fall back to the candidate list when the device is not yet in deviceList
                                        for (int i = 0; i < connectedDeviceCandidateList.size(); i++) {
                                            if (gatt.getDevice().getAddress().equals(connectedDeviceCandidateList.get(i).getDevice().getAddress())) {
                                                BluetoothGattCharacteristic characteristic = connectedDeviceCandidateList.get(i).getmGattCharacteristics().get(SampleGattAttributes.secure_Status_Characteristics_pos[0]).get(SampleGattAttributes.secure_Status_Characteristics_pos[1]);
                                                setCharacteristicNotification(characteristic, true, gatt.getDevice().getAddress());
                                            }
                                        }

                                    }
                                } else {
                                    // Second write: the notification chain is complete, the
                                    // watchdog is closed, and the toggle is reset below so a later
                                    // pair starts over.
                                    if (getGattObjectPosition(gatt.getDevice().getAddress()) != -1) {
                                        // An encrypted device, or one found only in the candidate
                                        // list, starts the read sequence with
                                        // getPackageDescription, which arms a new watchdog. A
                                        // device marked not encrypted is only marked encrypted
                                        // again, which releases a timer task waiting on that flag.
                                        if (deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).isEncrypiton()) {
                                            closeTimer(gatt.getDevice().getAddress());
                                            getPackageDescription(gatt.getDevice().getAddress());
                                        } else {
                                            closeTimer(gatt.getDevice().getAddress());
                                            deviceList.get(getGattObjectPosition(gatt.getDevice().getAddress())).setEncrypiton(true);
                                        }
                                    } else {
                                        closeTimer(gatt.getDevice().getAddress());
                                        getPackageDescription(gatt.getDevice().getAddress());
                                    }
                                    notificationStates.put(gatt.getDevice().getAddress(), false);
                                }
                            } else if (status == BluetoothGatt.GATT_FAILURE) {

                                // A descriptor write with GATT_FAILURE closes the gatt and drops it
                                // from the map. No disconnect broadcast is sent from here.
                                if (mBluetoothGattMap.get(gatt.getDevice().getAddress()) != null) {
                                    mBluetoothGattMap.get(gatt.getDevice().getAddress()).close();
                                    mBluetoothGattMap.remove(gatt.getDevice().getAddress());
                                }
                            }
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            // This callback follows a readRemoteRssi request. Below -100 dBm the
                            // link is dropped, so -101 disconnects while -100 stays connected, and
                            // the reading is kept on the DeviceData either way.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                String address = gatt.getDevice().getAddress();
                                AppLog.e(TAG, "onReadRemoteRssi: " + String.format("BluetoothGatt ReadRssi[%d]", rssi));
                                if (rssi < -100) {
                                    disconnectIfWeakSignal(address, true);
                                } else {
                                    disconnectIfWeakSignal(address, false);
                                }

                                if (getGattObjectPosition(address) != -1)
                                    deviceList.get(getGattObjectPosition(address)).setLastRssi(rssi);
                            }
                        }
                    };
                }
            });

        } else {
            // Disabling only drops posts that have not yet run; it leaves mGattCallback and the
            // open connections alone.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // BluetoothGatt.refresh is not part of the public API, so it is reached by reflection.
            // Any failure, including a missing method, is logged, and the reconnect sequence that
            // called this continues.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshDeviceCache: exe = " + e.getMessage());
        }
    }

    private void disconnectIfWeakSignal(String address, boolean isSignalWeak) {
        // Acts only on a mapped gatt with a weak signal. The disconnect leads to the disconnect
        // callback, which decides whether to reconnect.
        if (mBluetoothGattMap.get(address) != null) {
            if (isSignalWeak) {
                disconnect(address);
            }
        }
    }

    private void disconnectDevice(String Address) {
        // Teardown after a disconnect callback or the reconnect watcher. A known device takes the
        // close path only when it has a mapped gatt and is marked encrypted; otherwise it keeps
        // its gatt and reconnects through it. An unknown device that has a mapped gatt is torn
        // down without conditions.
        int gattObjectPosition = getGattObjectPosition(Address);
        if (gattObjectPosition != -1) {
            try {
                // Close path: the gatt is disconnected, closed and removed, so a later connect
                // builds a new one with connectGatt.
                if ((mBluetoothGattMap.get(Address) != null) && (deviceList.get(gattObjectPosition).isEncrypiton())) {
                    notificationStates.remove(Address);
                    commandQueue.remove(Address);
                    mBluetoothGattMap.get(Address).disconnect();
                    mBluetoothGattMap.get(Address).close();// gatt disconnected, release resources from BluetoothGatt now, and be re-created when connected.
                    mBluetoothGattMap.remove(Address);
                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", Address);
                    // Clearing the in-flight mark before the optional reconnect is what lets
                    // connect proceed.
                    isDeviceConnecting.remove(Address);

                    AppLog.e(TAG, "disconnectDevice: ");
                    // A watchdog expiry sets this flag false, so after that disconnect the device
                    // reconnects here; the teardown paths set it true, and the device stays
                    // disconnected.
                    if (!deviceList.get(gattObjectPosition).isCompleteEncryptionProcess()) {
                        connect(Address);
                    }
                } else {
                    // Keep path: the gatt stays open and in the map, so the connect call below
                    // sleeps and then calls connect() on the same object.
                    notificationStates.remove(Address);
                    commandQueue.remove(Address);
                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", Address);
                    AppLog.e(TAG, "disconnectGattObject: ");
                    isDeviceConnecting.remove(Address);
                    // The flag is cleared before it is tested, so this branch goes on to connect
                    // in every case.
                    deviceList.get(getGattObjectPosition(Address)).setFromReConnectTimer(false);
                    if (!deviceList.get(getGattObjectPosition(Address)).isFromReConnectTimer()) {
                        connect(Address);
                    } else {
                        deviceList.get(getGattObjectPosition(Address)).setFromReConnectTimer(false);
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException, for example from a map entry that another thread removed
                // after the check, is printed and ends the teardown.
                e.printStackTrace();
            }
        } else if (mBluetoothGattMap.get(Address) != null) {
            // With no DeviceData there are no flags to consult, so the mapped gatt is torn down
            // and not reconnected.
            disconnectDeviceWithoutCheck(Address);
        }
    }


    public void disconnectDeviceWithoutCheck(String Address) {
        // The address must be mapped, since the gatt is dereferenced without a check. Nothing
        // reconnects, and no DeviceData flag changes.
        notificationStates.remove(Address);
        commandQueue.remove(Address);
        mBluetoothGattMap.get(Address).disconnect();
        mBluetoothGattMap.get(Address).close();// gatt disconnected, release resources from BluetoothGatt now, and be re-created when connected.
        mBluetoothGattMap.remove(Address);
        sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", Address);
        isDeviceConnecting.remove(Address);
    }

    /**
     * Replaces any watchdog for the address with a new Timer whose task first runs after 2000 ms.
     * The task cancels its own Timer, so despite the fixed-rate schedule it runs once.
     */
    public void timeOutTimer(String Address, String commandName) {
        try {
            if (timeOutTimerMap.get(Address) != null) {
                Timer timeOutTimer = timeOutTimerMap.get(Address);
                if (timeOutTimer != null) {
                    // cancel stops future runs of the old watchdog; a run already in progress
                    // still finishes.
                    timeOutTimer.cancel();
                    timeOutTimer.purge();
                }
                timeOutTimerMap.remove(Address);
                timeOutTimerMap.put(Address, new Timer());
            } else {
                timeOutTimerMap.put(Address, new Timer());
            }

            if (timeOutTimerMap.get(Address) != null) {
                timeOutTimerMap.get(Address).scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, at the same time as the callback thread
                        // and the AsyncTasks.
                        AppLog.e(TAG, "Time Out Timer: " + Address + "  " + commandName);
                        if (deviceList.size() > 0) {
                            if (getGattObjectPosition(Address) != -1) {
                                // Marking the encryption process incomplete makes disconnectDevice
                                // reconnect on its close path once the disconnect arrives.
                                deviceList.get(getGattObjectPosition(Address)).setCompleteEncryptionProcess(false);
                            }
                        }
                        // Disconnects without closing, records that a timer did it and arms the
                        // 5000 ms reconnect watcher.
                        disconnectFromTimer(Address);
                        if (timeOutTimerMap.get(Address) != null) {
                            Timer timeOutTimer = timeOutTimerMap.get(Address);
                            if (timeOutTimer != null) {
                                timeOutTimer.cancel();
                                timeOutTimer.purge();
                            }
                            timeOutTimerMap.remove(Address);
                        }
                    }
                }, 2000, 2000);
            }
        } catch (IllegalStateException e) {
            // scheduleAtFixedRate throws IllegalStateException when the Timer was cancelled before
            // scheduling, for example by closeTimer on another thread between the put and the
            // schedule.
            e.printStackTrace();
        }
    }

    /**
     * Watchdog for the query, role and serial requests. 2500 ms after arming, unless
     * closeEncryptionTimer runs first, it disconnects the device, waits on its Timer thread until
     * the device is encrypted again, and then sends secureQuery.
     */
    public void timeOutTimerEncryption(String Address, String commandName) {
        if (encryptionTimeOutTimerMap.get(Address) != null) {
            Timer timeOutTimer = encryptionTimeOutTimerMap.get(Address);
            if (timeOutTimer != null) {
                timeOutTimer.cancel();
                timeOutTimer.purge();
            }
            encryptionTimeOutTimerMap.remove(Address);
            encryptionTimeOutTimerMap.put(Address, new Timer());
        } else {
            encryptionTimeOutTimerMap.put(Address, new Timer());
        }
        if (encryptionTimeOutTimerMap.get(Address) != null) {
            encryptionTimeOutTimerMap.get(Address).scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    AppLog.e(TAG, "timeOutTimerEncryption: " + Address + "  " + commandName);
                    disconnectFromTimer(Address);

                    int gattObjectPosition = getGattObjectPosition(Address);
                    if (gattObjectPosition == -1) {
                        // The device has left the list: there is nothing to wait for.
                        closeEncryptionTimer(Address);
                        return;
                    }
                    // Because the flag is cleared before the wait, the wait ends only when
                    // something sets it again. The second descriptor write after reconnection sets
                    // it, as do the teardown branches of the disconnect callback and the reconnect
                    // watcher.
                    deviceList.get(gattObjectPosition).setEncrypiton(false);
                    // wait until the disconnect callback marks the device as encrypted again
                    while (true) {
                        if (deviceList.get(gattObjectPosition).isEncrypiton()) {
                            break;
                        }
                    }
                    // If the reconnect watcher ended the wait, it has set isFromReConnectTimer, so
                    // the query is skipped and the flag consumed. Otherwise the reconnected device
                    // is sent a fresh secureQuery.
                    if (!deviceList.get(gattObjectPosition).isFromReConnectTimer()) {
                        secureQuery(Address);
                    } else {
                        deviceList.get(gattObjectPosition).setFromReConnectTimer(false);
                    }
                    if (encryptionTimeOutTimerMap.get(Address) != null) {
                        Timer timeOutTimer = encryptionTimeOutTimerMap.get(Address);
                        if (timeOutTimer != null) {
                            timeOutTimer.cancel();
                            timeOutTimer.purge();
                        }
                        encryptionTimeOutTimerMap.remove(Address);
                        AppLog.e(TAG, "timeOutTimerEncryption: Close");
                    }
                }
            }, 2500, 2500);
        }
    }

    /**
     * Command watchdog with a delay per command: 8000 ms for secureAdminDeleteAll, 5000 ms for the
     * three password creation and change commands and 3000 ms for all others, so secureUnlock
     * fires after 3000 ms. If it fires before closeCommandTimer runs, it disconnects the device,
     * waits for re-encryption and the query, and then replays the command by name.
     */
    public void timeOutTimerWithCommand(final String Address, final String commandName, final String extraParam) {

        final int delay;
        // commandName is not null-checked. Every caller passes a literal that executeCommand also
        // recognizes, and the replay below depends on that.
        if (commandName.equals("secureAdminDeleteAll"))
            delay = 8000;
        else if(commandName.equals("secureCreatePasswordAdmin") || commandName.equals("secureCreatePassword") || commandName.equals("secureChangePassword")){
            delay = 5000;
        }
        else
            delay = 3000;
        // A new arm for the same address cancels the old command timer, so only the latest command
        // per device is guarded.
        if (commandTimeOutTimerMap.get(Address) != null) {
            commandTimeOutTimerMap.get(Address).cancel();
            commandTimeOutTimerMap.get(Address).purge();
            commandTimeOutTimerMap.remove(Address);
            commandTimeOutTimerMap.put(Address, new Timer());
        } else
            commandTimeOutTimerMap.put(Address, new Timer());

        if (commandTimeOutTimerMap.get(Address) != null) {
            commandTimeOutTimerMap.get(Address).scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    AppLog.e(TAG, "timeOutTimerWithCommand: " + Address + "  " + commandName);
                    final int gattObjectPos = getGattObjectPosition(Address);
                    disconnectFromTimer(Address);
                    if (gattObjectPos == -1) {
                        // The device has left the list: there is nothing to wait for or resend.
                        closeCommandTimer(Address);
                        return;
                    }
                    // Both flags are cleared so that the two waits below block until the
                    // reconnection sets them again.
                    deviceList.get(gattObjectPos).setOperationCompleted(false);
                    deviceList.get(gattObjectPos).setEncrypiton(false);
                    // Wait until the connection is encrypted again, then until the query has finished
                    while (!deviceList.get(gattObjectPos).isEncrypiton());
                    // The query is sent only after encryption is restored, and only if the
                    // reconnect watcher did not end the wait. The next wait then blocks until the
                    // operation is marked completed.
                    if (!deviceList.get(gattObjectPos).isFromReConnectTimer())
                        secureQuery(Address);
                    while (!deviceList.get(gattObjectPos).isOperationCompleted());
                    // After a 250 ms pause, executeCommand rebuilds the command and increments the
                    // encryption counter, so the resend never reuses the counter of the lost
                    // attempt. A wait that the watcher ended skips the resend and consumes the
                    // flag.
                    if (!deviceList.get(gattObjectPos).isFromReConnectTimer()) {
                        aSleep(250);
                        executeCommand(commandName, Address, extraParam);
                    } else
                        deviceList.get(gattObjectPos).setFromReConnectTimer(false);

                    if (commandTimeOutTimerMap.get(Address) != null) {
                        commandTimeOutTimerMap.get(Address).cancel();
                        commandTimeOutTimerMap.get(Address).purge();
                        commandTimeOutTimerMap.remove(Address);
                        AppLog.e(TAG, "timeOutTimerWithCommand: Close");
                    }
                }
            }, delay, delay);
        }
    }

    /**
     * Armed by disconnectFromTimer. If no successful connection closes it within 5000 ms, it stops
     * the encryption and command timers, marks the device complete, done, encrypted and
     * reconnect-timed so that waiting timer tasks exit without resending, and then tears the
     * device down.
     */
    public void reConnectWatcher(final String Address) {
        try {
            if (reConnectWatcher.get(Address) != null) {
                reConnectWatcher.get(Address).cancel();
                reConnectWatcher.get(Address).purge();
                reConnectWatcher.remove(Address);
                reConnectWatcher.put(Address, new Timer());
            } else
                reConnectWatcher.put(Address, new Timer());

            if (reConnectWatcher.get(Address) != null) {
                reConnectWatcher.get(Address).scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        AppLog.e(TAG, "reConnectWatcher: " + Address);

                        // Cancelling those Timers does not interrupt a task already spinning in
                        // its wait loop; the flags set next are what release it.
                        closeEncryptionTimer(Address);
                        closeCommandTimer(Address);
                        int gattObjectPos = getGattObjectPosition(Address);
                        if (gattObjectPos != -1) {
                            deviceList.get(gattObjectPos).setCompleteEncryptionProcess(true);
                            deviceList.get(gattObjectPos).setOperationCompleted(true);
                            deviceList.get(gattObjectPos).setEncrypiton(true);
                            deviceList.get(gattObjectPos).setFromReConnectTimer(true);
                        }

                        // With the device marked encrypted and complete, disconnectDevice closes a
                        // mapped gatt and does not reconnect.
                        disconnectDevice(Address);

                        if (reConnectWatcher.get(Address) != null) {

                            Timer timer = reConnectWatcher.get(Address);
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }

                            reConnectWatcher.remove(Address);

                        }
                    }
                }, 5000, 5000);
            }
        } catch (IllegalStateException ex) {
            // Thrown when the Timer was cancelled before the task could be scheduled.
            ex.printStackTrace();
        }
    }

    /**
     * Each close method does nothing for a null address or an address without a timer, so calling
     * one repeatedly has no further effect.
     */
    public void closeReConnectWatcher(String address) {

        if (address == null)
            return;

        if (reConnectWatcher.get(address) != null) {
            Timer timer = reConnectWatcher.get(address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            reConnectWatcher.remove(address);
        }
    }

    /**
     * The teardown branch of the disconnect callback and the reconnect watcher call this, so no
     * query is resent after the device has been given up.
     */
    public void closeEncryptionTimer(String address) {

        if (address == null)
            return;

        if (encryptionTimeOutTimerMap.get(address) != null) {
            Timer timer = encryptionTimeOutTimerMap.get(address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            encryptionTimeOutTimerMap.remove(address);
        }
    }

    /**
     * Stops the replay of the last command for the address. A task already waiting for
     * re-encryption is not interrupted by the cancel and relies on its flags to finish.
     */
    public void closeCommandTimer(String address) {

        if (address == null)
            return;

        if (commandTimeOutTimerMap.get(address) != null) {
            Timer timer = commandTimeOutTimerMap.get(address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            commandTimeOutTimerMap.remove(address);
        }

    }


    /**
     * Stops the connection-sequence watchdog. The descriptor callback calls this just before
     * starting the read sequence, which arms a new watchdog.
     */
    public void closeTimer(String address) {

        if (address == null)
            return;

        if (timeOutTimerMap.get(address) != null) {
            Timer timer = timeOutTimerMap.get(address);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timeOutTimerMap.remove(address);
        }
    }

    /**
     * Used by the command timers' replay and by outside callers. Each known command increments the
     * device's stored encryption counter, saves it and passes it as a decimal string to the
     * matching send method. The result only tells whether the name was known, not whether anything
     * was written.
     */
    public boolean executeCommand(String commandName, String Address, String extraParam) {

        // The device must be in deviceList: a position of -1 makes deviceList.get throw
        // IndexOutOfBoundsException before any command is built.
        int gattPosition = getGattObjectPosition(Address);

        AppLog.e(TAG, "executeCommand: " + commandName);

        switch (commandName) {
            case "secureUnlock":
                int eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // extraParam is passed through as the unlock password.
                secureUnlock(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, extraParam);
                break;
            case "secureLockDev":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // Sends to the address stored on the DeviceData rather than to the Address
                // argument; extraParam is not read.
                secureLockDev(deviceList.get(gattPosition).getDeviceAddress(), deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter);
                break;
            case "secureSetReadOnly":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // Toggles the current state: a device marked read-only is sent false, and any
                // other device is sent true. extraParam is parsed as the fixed-device flag, so
                // anything other than "true" in any case counts as false.
                if (deviceList.get(gattPosition).isReadOnly())
                    secureSetReadOnly(Address, false, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, Boolean.parseBoolean(extraParam));
                else
                    secureSetReadOnly(Address, true, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, Boolean.parseBoolean(extraParam));
                break;
            case "secureCreatePassword":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // A consumer drive gets secureUnlock with an empty password string instead of a
                // password creation. Other devices have extraParam created as their new password
                // in non-admin mode.
                if (deviceList.get(getGattObjectPosition(Address)).isConsumerDrive())
                    secureUnlock(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, "");
                else
                    secureCreatePassword(Address, deviceList.get(gattPosition).getDeviceID(), extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, false);
                break;
            case "secureChangePassword":
                    eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                    deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                    // extraParam is the new password; the task puts "1" in front of it before
                    // encryption.
                    secureChangePassword(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, false);
                    break;
            case "setSelfDestructPin":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // extraParam is the PIN. The last argument sends the task down its admin branch,
                // which differs only by an extra log line on failure.
                setSelfDestructPin(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, true);
                break;
            case "setRecoveryPin":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                setRecoveryPin(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, true);
                break;
            case "secureResetDevice":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // extraParam is the device id to send. The device's isUnlocked field is passed as
                // the pre-build flag, which decides whether the stored password is handed to the
                // task.
                secureResetDevice(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), eCounter, deviceList.get(gattPosition).isUnlocked);
                break;
            case "setRemoteEnforced":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // A device provisioned with reset, or a call flagged by isSetFromNickName, is sent
                // "01" or "00" from the global remote-enforced setting, and the flag is cleared.
                // Any other device instead has the admin-password flag reset and its stored
                // password created in admin mode. extraParam is not read in either case.
                if (deviceList.get(gattPosition).isProvisionWithreset() || isSetFromNickName) {
                    isSetFromNickName = false;
                    if (SettingsDataManager.getInstance(this.context, null).getRmEnforced())
                        setRemoteEnforced(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, "01");
                    else
                        setRemoteEnforced(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, "00");
                } else {
                    SettingsDataManager.getInstance(this.context, null).setAdminPasswordAlreadySet(false);  //Reset Admin Password Flag
                    secureCreatePassword(Address, deviceList.get(gattPosition).getDeviceID(), deviceList.get(gattPosition).getPassword(), deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, true);
                }
                break;
            case "secureCreatePasswordAdmin":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                secureCreatePassword(Address, deviceList.get(gattPosition).getDeviceID(), extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, true);
                break;
            case "secureAuthenticate":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // extraParam has the form password--flag, for example "pw--true". Without "--" the
                // array has one element, and reading its second element throws
                // ArrayIndexOutOfBoundsException; a password that itself contains "--" is cut at
                // its first occurrence.
                String[] authParams = extraParam.split("--");
                secureAuthenticate(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, authParams[0], Boolean.parseBoolean(authParams[1]));
                break;
            case "secureSetProximity":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // The flag is normalized to "true" or "false" by a round trip through Boolean.
                secureSetProximity(Address, "" + Boolean.parseBoolean(extraParam), deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter);
                break;
            case "GetNickName":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                GetNickName(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter));
                break;
            case "secureChangeName":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                secureChangeName(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter), false);
                break;
            case "secureAdminDeleteAll":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                secureAdminDeleteAll(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter));
                break;
            case "secureAdminChangePassword":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                secureAdminChangePassword(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter));
                break;

            case "secureUnlockAdmin":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                String[] extraPassword = extraParam.split("--");
                // Uses the same password--flag format as secureAuthenticate.
                secureUnlockAdmin(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter), extraPassword[0], Boolean.parseBoolean(extraPassword[1]));
                break;

            case "SecureSetAppData":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // extraParam must be a decimal byte from -128 to 127, as Byte.toString writes it
                // in secureSetAppDataCommand, so a replay parses back the same value; anything
                // else throws NumberFormatException.
                secureSetAppDataCommand(Address, Byte.valueOf(extraParam), deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter));
                break;
            // Unknown names leave the counter untouched and report false.
            default:
                //Unknown Command
                return false;
        }
        return true;
    }

    /**
     * Starts building the shared GATT callback on the main looper and binds scanHandler to the
     * main looper before handing out the binder.
     */
    @Override
    public IBinder onBind(Intent i) {
        scanHandler = new Handler();
        enableBleGattCallBack(true);
        scanHandler = new Handler(getApplication().getMainLooper());
        return mBluetoothQueueServiceLocalBinder;
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound. Only a pending stop of the scan is cancelled; a scan that is running is left as
        // it is.
        super.onUnbind(i);
        scanHandler.removeCallbacks(scanRunnable);
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes every mapped gatt, taking the first key on each pass, before the callback posts
        // are dropped. No disconnect broadcasts are sent from here.
        while (mBluetoothGattMap.keySet().iterator().hasNext()) {
            BluetoothGatt mGatt = mBluetoothGattMap.get(mBluetoothGattMap.keySet().iterator().next());
            if (mGatt != null) {
                mGatt.close();
                mBluetoothGattMap.remove(mBluetoothGattMap.keySet().iterator().next());
            }
        }
        enableBleGattCallBack(false);
        mBluetoothGattMap.clear();
        // The timers armed for each address stop with the service.
        for (String address : new ArrayList<>(timeOutTimerMap.keySet())) closeTimer(address);
        for (String address : new ArrayList<>(commandTimeOutTimerMap.keySet())) closeCommandTimer(address);
        for (String address : new ArrayList<>(encryptionTimeOutTimerMap.keySet())) closeEncryptionTimer(address);
        for (String address : new ArrayList<>(reConnectWatcher.keySet())) closeReConnectWatcher(address);
        super.onDestroy();
    }

    /**
     * Returns true only on the call that fetched the adapter, even if the system returned none.
     * False means an adapter was already set, not that something failed.
     */
    public boolean initialize() {

        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            return true;
        } else
            return false;
    }

    /**
     * Only enable=true with no scan running starts anything; enable=false does nothing here,
     * because stopping is done by scanRunnable. The start runs on a new thread, so the returned
     * field holds whatever an earlier call left in it, which is false before the first start
     * completes.
     */
    public boolean scanForDevices(final boolean enable) {
        AppLog.e(TAG, "scanForDevices: " + enable);
        if (enable && !isScanning) {
            // Stops an ongoing scan.
            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    AppLog.e(TAG, "BLE Scan: STOP");
                    // Lollipop and later use BluetoothLeScanner; earlier versions use the
                    // adapter's older LE scan methods.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mScanCallBacks == null) {
                            mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                                // isScanning is cleared here only when a scanner exists. When the
                                // adapter goes off the system stops the scan itself, and the
                                // Bluetooth-off handler clears the flag so the next
                                // scanForDevices(true) starts a new scan.
                                isScanning = false;
                                // stopScan must receive the same callback instance that startScan
                                // received, which is why the shared field is used here.
                                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBacks);
                                mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallBacks);
                            }
                        }
                    } else {
                        if (mScanCallback == null) {
                            mScanCallback = new DeviceScanCallback(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            isScanning = false;
                            mBluetoothAdapter.stopLeScan(mScanCallback);
                        }
                    }
                    value = true;
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // A result matching any one filter is reported. Each saved device with a
                        // non-empty address adds an address filter, and the service UUID filter is
                        // always added, so two saved devices give three filters.
                        List<ScanFilter> filters = new ArrayList<>();
                        if (SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList").size() != 0) {
                            for (DeviceData deviceModel : SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList")) {
                                if (!deviceModel.getDeviceAddress().equals(""))
                                    filters.add(new ScanFilter.Builder()
                                            .setDeviceAddress(deviceModel.getDeviceAddress()).build());
                            }
                        }
                        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid
                                .fromString(SampleGattAttributes.DATALOCK_SERVICE_UUID))
                                .build());
                        // Low-latency mode scans with the highest duty cycle, which gives the
                        // fastest results at the highest battery cost.
                        ScanSettings settings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();

                        if (mScanCallBacks == null) {
                            mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            // getBluetoothLeScanner returns null while Bluetooth is off. In that
                            // case no scan starts and isScanning stays false.
                            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                                AppLog.e(TAG, "BLE Scan: START");
                                mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallBacks);
                                isScanning = true;
                            }
                        }
                        value = true;
                    } else {
                        if (mScanCallback == null) {
                            mScanCallback = new DeviceScanCallback(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            // The boolean result of startLeScan is not checked; isScanning is set
                            // whenever an adapter exists.
                            mBluetoothAdapter.startLeScan(mScanCallback);
                            isScanning = true;
                        }
                        value = true;
                    }
                }
            }).start();
        }
        return value;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     */
    public void connect(String address) {
        // Needs initialize() to have set the adapter, since the adapter is dereferenced below
        // without a check.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // An address already marked as connecting is ignored, and only the disconnect paths remove
        // the mark, so a second connect during an attempt does nothing.
        if (isDeviceConnecting.get(address) == null) {
            isDeviceConnecting.put(address, address);
            // TRANSPORT_LE is passed from API 23; below that the default transport is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without a mapped gatt, a new one is requested with autoConnect false and the
                // shared callback. The returned object is not kept here; it enters the map from
                // the connection callback.
                if (!mBluetoothGattMap.keySet().contains(address))
                    mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                else {
                    // A mapped gatt is reused after the calling thread blocks for 2000 ms, or 1000
                    // ms on older versions. When connect is called from the disconnect callback,
                    // this sleep blocks the callback thread too.
                    aSleep(2000);
                    mBluetoothGattMap.get(address).connect();
                }
            } else {
                if (!mBluetoothGattMap.keySet().contains(address))
                    mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
                else {
                    aSleep(1000);
                    mBluetoothGattMap.get(address).connect();
                }
            }
        }
    }

    public void connectByDevice(BluetoothDevice bluetoothDevice) {
        // Unlike connect, this sets no in-flight mark and passes TRANSPORT_LE only from API 26.
        // The gatt enters the map from the connection callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            bluetoothDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            bluetoothDevice.connectGatt(this, false, mGattCallback);
    }

    private void disconnectFromTimer(String address) {
        // Only a mapped device is touched. The address is recorded so the disconnect callback
        // takes its timer branch, the link is dropped without closing the gatt, and the reconnect
        // watcher starts.
        if (mBluetoothGattMap.get(address) != null) {
            AppLog.e(TAG, "disconnectFromTimer: ");
            isDisconnectFromTimer.put(address, address);
            mBluetoothGattMap.get(address).disconnect();
            reConnectWatcher(address);
        }
    }

    /**
     * Disconnects the GATT connection of the given device if it is connected.
     */
    public void disconnect(String address) {
        if (isConnected(address))
            mBluetoothGattMap.get(address).disconnect();
    }

    public void disconnectAll() {
        // Each gatt is closed during the loop, and the map is cleared after it, because removing
        // entries from a HashMap while iterating its keySet throws
        // ConcurrentModificationException. The timers for these addresses keep running.
        if (mBluetoothGattMap != null) {
            for (String address : mBluetoothGattMap.keySet()) {
                notificationStates.remove(address);
                commandQueue.remove(address);
                mBluetoothGattMap.get(address).disconnect();
                // clearBleCache runs between disconnect and close, while the gatt is still open.
                clearBleCache(address);
                mBluetoothGattMap.get(address).close();
                sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", address);
                isDeviceConnecting.remove(address);
            }
            mBluetoothGattMap.clear();
        }
    }

    public void addConnectedDeviceCandidate(DeviceData deviceData) {
        // contains uses DeviceData.equals, so a device equal to one already present is not added
        // twice.
        if (!connectedDeviceCandidateList.contains(deviceData))
            connectedDeviceCandidateList.add(deviceData);
    }

    public void addDevice(DeviceData deviceData) {
        // No duplicate check is made; lookups by address return the first matching entry.
        deviceList.add(deviceData);
    }

    public void addScannedDevice(DeviceData deviceData) {
        scannedDeviceList.add(deviceData);
    }

    private void broadcastUpdate(final String action, String uuid, String hexString, String address) {
        // Sends the given strings unchanged, under the same extra keys as the characteristic form.
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", hexString);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", uuid);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic, final String address) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        // This is special handling for the Heart Rate Measurement profile. Data
        // parsing is carried out as per profile specifications.
        if (BroadcastConstants.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            AppLog.e(TAG, "UUID_HEART_RATE_MEASUREMENT: ");
            // Bit 0 of the flags byte selects the value width: flags 0x01 reads a UINT16 at offset
            // 1, and flags 0x00 reads a UINT8, so the bytes {0x00, 0x48} give 72.
            int flag = characteristic.getValue()[0];
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            // For all other profiles, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            // An empty or missing value still sends the Intent, carrying only the address. For the
            // bytes {0x0A, 0xFF} the hex extra is "0AFF".
            if (data != null && data.length > 0) {
                intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
                intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", characteristic.getUuid().toString());
                String value = Hex.bytesToStringUppercase(data, false);
                intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", value);
                intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES", data);
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Method to send the broadcast action success. All the {@code Activity}s which are registered
     * to receive this broadcasts will receive callback at {@code BroadcastReceiver#onReceive()}
     *
     * @param action          Parameter to indicate the broadcast action which is going to send to the
     *                        registered {@code Activity}s.
     * @param characteristic  BLE Characteristics which contains the UUID and values received from
     *                        the BLE device
     * @param serialNumberStr A {@code String} object sent as the address extra
     */
    private void sendBroadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, final String serialNumberStr) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", serialNumberStr);
        // Writes the data formatted in HEX.
        final byte[] data = characteristic.getValue();
        // Unlike broadcastUpdate, this sends nothing when the value is empty.
        if (data != null && data.length > 0) {
            intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", serialNumberStr);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", characteristic.getUuid().toString());
            String value = Hex.bytesToStringUppercase(data, false);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA", value);
            intent.putExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES", data);
            sendBroadcast(intent);
            Log.i("Response", "Data Received : " + value);
        }
    }

    public void broadcastUpdate_PD(final String action, boolean show, String message) {
        // Shows the progress dialog (show true) or hides it on the screen that the action names.
        // Tasks send the show from onPreExecute, but several hide it only on failure, which leaves
        // it up after a successful write.
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", show);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE", message);
        sendBroadcast(intent);
    }

    private boolean checkCharacNGatt(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics, BluetoothGatt mBluetoothGatt) {
        // Requires at least five characteristic groups and a gatt. For example, four groups fail
        // the check, the task returns false, and its onPostExecute disconnects the device.
        boolean status = false;
        if (mGattCharacteristics != null && mGattCharacteristics.size() >= 5)
            status = true;
        if (mBluetoothGatt == null)
            status = false;
        return status;
    }

    public void clearConnectionCandidates() {
        connectedDeviceCandidateList.clear();
    }

    public void clearBleCache(String address) {
        // Requires a mapped gatt. With none, getClass on null throws NullPointerException, which
        // is not among the caught exceptions.
        try {
            BluetoothGatt localBluetoothGatt = mBluetoothGattMap.get(address);
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            localMethod.invoke(localBluetoothGatt);
        } catch (IllegalAccessException localIllegalAccessException) {
            localIllegalAccessException.printStackTrace();
        } catch (InvocationTargetException localInvocationTargetException) {
            localInvocationTargetException.printStackTrace();
        } catch (NoSuchMethodException localNoSuchMethodException) {
            localNoSuchMethodException.printStackTrace();
        }
    }

    /**
     * @param appDataValue: Bit flags which will be used to set individual properties
     *                      for the given serial number
     * @param serialNumber: A {@code String} object which will be used to identify a SettingsData object
     *                      for the given serial number
     */
    public void generateAppData(int appDataValue, String serialNumber) {
        // Each of the eight low bits sets one setting to true or false, so every call rewrites all
        // eight settings, and bits above 128 are ignored. For example, 11 (1+2+8) sets step-away
        // and inactivity auto-lock prohibited, sets remember-password prohibited and disabled, and
        // clears the rest.
        SettingsDataManager mSettingsDataManager = SettingsDataManager.getInstance(getApplicationContext(), serialNumber);
        // Each bit of the app data value sets one setting
        if ((1 & appDataValue) == 1) {
            Log.i("App Data : ", "StepAway : true");
            mSettingsDataManager.setStepAwayAutoLockProhibited(true);
        } else {
            Log.i("App Data : ", "StepAway : false");
            mSettingsDataManager.setStepAwayAutoLockProhibited(false);
        }
        if ((2 & appDataValue) == 2) {
            Log.i("App Data : ", "Remember Password Prohibited : true");
            mSettingsDataManager.setRememberPasswordProhibited(true);
            mSettingsDataManager.setRememberPasswordEnabled(false);
        } else {
            Log.i("App Data : ", "Remember Password Prohibited : false");
            mSettingsDataManager.setRememberPasswordProhibited(false);
            mSettingsDataManager.setRememberPasswordEnabled(true);
        }
        if ((4 & appDataValue) == 4) {
            Log.i("App Data : ", "TouchID Prohibited : true");
            mSettingsDataManager.setTouchIDProhibited(true);
        } else {
            Log.i("App Data : ", "TouchID Prohibited : false");
            mSettingsDataManager.setTouchIDProhibited(false);
        }
        if ((8 & appDataValue) == 8) {
            Log.i("App Data : ", "InActivity Prohibited : true");
            mSettingsDataManager.setInactivityAutolockProhibited(true);
        } else {
            Log.i("App Data : ", "InActivity Prohibited : false");
            mSettingsDataManager.setInactivityAutolockProhibited(false);
        }
        if ((16 & appDataValue) == 16) {
            Log.i("App Data : ", "ReadOnly Prohibited : true");
            mSettingsDataManager.setReadOnlyProhibited(true);
        } else {
            Log.i("App Data : ", "ReadOnly Prohibited : false");
            mSettingsDataManager.setReadOnlyProhibited(false);
        }
        if ((32 & appDataValue) == 32) {
            Log.i("App Data : ", "RemoteWipe Status : true");
            mSettingsDataManager.setRemoteWipeStatus(true);
        } else {
            Log.i("App Data : ", "RemoteWipe Status : false");
            mSettingsDataManager.setRemoteWipeStatus(false);
        }
        if ((64 & appDataValue) == 64) {
            Log.i("App Data : ", "PasswordRecovery Status : true");
            mSettingsDataManager.setPasswordRecoveryStatus(true);
        } else {
            Log.i("App Data : ", "PasswordRecovery Status : false");
            mSettingsDataManager.setPasswordRecoveryStatus(false);
        }
        if ((128 & appDataValue) == 128) {
            Log.i("App Data : ", "2FA Status : true");
            mSettingsDataManager.set2FAEnable(true);
        } else {
            Log.i("App Data : ", "2FA Status : false");
            mSettingsDataManager.set2FAEnable(false);
        }
    }

    public BluetoothDevice getBluetoothDevice(String deviceAddress) {
        // Needs initialize() first; getRemoteDevice throws IllegalArgumentException for a
        // malformed address.
        return mBluetoothAdapter.getRemoteDevice(deviceAddress);
    }

    public CopyOnWriteArrayList<DeviceData> getConnectedDeviceCandidateList() {
        return connectedDeviceCandidateList;
    }

    public CopyOnWriteArrayList<DeviceData> getDeviceList() {
        return deviceList;
    }

    public BluetoothGatt getGattObject(String address) {
        return mBluetoothGattMap.get(address);
    }

    public int getGattObjectPosition(String address) {
        // Linear search for the first entry whose address equals the argument. The comparison is
        // case-sensitive, so an upper-case address does not match its lower-case form. Returns -1
        // when the address is absent; callers that index deviceList with -1 get
        // IndexOutOfBoundsException, which several tasks catch to fall back to the candidate list.
        int position = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getDeviceAddress().equals(address)) {
                position = i;
                break;
            }
        }
        if (deviceList.size() > position)
            return position;
        else if (position == -1)
            return position;
        else
            return --position;
    }

    public int getGattObjectPositionCandidateList(String address) {
        // Same search over the candidate list; the result is returned as found, -1 when absent.
        int position = -1;
        for (int i = 0; i < connectedDeviceCandidateList.size(); i++) {
            if (connectedDeviceCandidateList.get(i).getDeviceAddress().equals(address)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public CopyOnWriteArrayList<DeviceData> getScannedDeviceList() {
        return scannedDeviceList;
    }

    public void setScannedDeviceList(CopyOnWriteArrayList<DeviceData> scannedDeviceList) {
        // Replaces the list object; references handed out earlier keep pointing at the old list.
        this.scannedDeviceList = scannedDeviceList;
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices(String address) {
        BluetoothGatt gatt = getGattObject(address);
        if (gatt == null) return null;

        return gatt.getServices();
    }

    public boolean isConnected(String address) {
        // True whenever the map holds an entry. disconnectFromTimer and the keep path of
        // disconnectDevice leave the entry in place, so true does not prove that the link is up.
        return mBluetoothGattMap.get(address) != null;
    }

    /*
     * Sends a broadcast carrying the device address
     * */
    public void sendBroadcast(String action, String address) {
        // Global broadcast that carries only the address; this overload calls
        // Context.sendBroadcast(Intent).
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled, String address) {
        // Turns notification on locally, then writes the client configuration descriptor. The
        // return value only says the write was queued; its completion comes back through
        // onDescriptorWrite, which drives the notification sequence.
        BluetoothGatt mBluetoothGatt = getGattObject(address);
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) return false;
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // A characteristic without this descriptor yields null here, and the next line then throws
        // NullPointerException.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor
                .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * The busy flag is cleared in every case: after a started write, after an exception and for a
     * null characteristic. A true result only means the write was queued. WRITE_TYPE_DEFAULT asks
     * the device for a write response. The busy address is taken from gatt. commandCode is only the
     * caller's note of the command and is not read.
     */
    private boolean writeSuccessToCharac(BluetoothGattCharacteristic characteristic, byte[] bytes, BluetoothGatt gatt, String wordWrittenToCharac, String commandCode) {
        boolean result = false;
        if (characteristic != null) {
            try {
                Log.i("writeCharacteristic", "**************************************** New Command ****************************************");
                Log.i(TAG, "Writing Command : " + gatt.getDevice().getName() + "---:" + wordWrittenToCharac + ", UUID : " + characteristic.getUuid());
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(bytes);
                return (gatt.writeCharacteristic(characteristic));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setDeviceBusy(gatt.getDevice().getAddress(), false);
            }
        } else {
            setDeviceBusy(gatt.getDevice().getAddress(), false);
        }
        return result;
    }

    private boolean writeSuccessToCharac(BluetoothGattCharacteristic characteristic, byte[] bytes, BluetoothGatt gatt, String wordWrittenToCharac) {
        // Same contract as the five-argument form; this one logs the label and the bytes in hex
        // instead of the device name and UUID.
        boolean result = false;
        if (characteristic != null) {
            try {
                AppLog.i("writeCharacteristic", "**************************************** " + wordWrittenToCharac + " ****************************************");
                AppLog.i("writeCharacteristic", "**************************************** " + AppConstants.bytesToHex(bytes) + " ****************************************");
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(bytes);
                return (gatt.writeCharacteristic(characteristic));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setDeviceBusy(gatt.getDevice().getAddress(), false);
            }
        } else {
            setDeviceBusy(gatt.getDevice().getAddress(), false);
        }
        return result;
    }

    private void ShowAlertResetConfirmation(final String deviceName, final Context alertContext, final String Mac, final String computeSessionKeyC, final String counter, final boolean isLocked) {
        // alertContext must be able to host a dialog, such as an Activity. Confirming opens the
        // serial-number dialog; cancelling only dismisses this one.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(alertContext);
        dialogBuilder.setTitle(R.string.Reset_Title);
        dialogBuilder.setMessage(R.string.Alert_Reset_Message).setCancelable(false)
                .setPositiveButton(R.string.Reset_Title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ShowAlertResetSerialEntry(deviceName, alertContext, Mac, computeSessionKeyC, counter, isLocked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.create().show();
    }

    private void ShowAlertResetSerialEntry(String deviceName, final Context mContext, final String name, final String computeSessionKeyC, final String counter, final boolean preBuild) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // The cast requires an Activity context, since cancelling finishes that activity; any
        // other context throws ClassCastException here.
        final Activity act = (Activity) mContext;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.alert_with_edittext, null);

        final EditText et_general = dialogLayout.findViewById(R.id.et_general);
        et_general.setHint(getString(R.string.Enter_serialNumber));
        // Input length is capped at the DeviceSerialNumberLimit resource, and the text is masked
        // like a password.
        et_general.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.DeviceSerialNumberLimit))});

        et_general.setTypeface(Typeface.DEFAULT);
        et_general.setTransformationMethod(new PasswordTransformationMethod());
        builder.setView(dialogLayout);
        builder.setMessage(R.string.unPlug_Alert)
                .setCancelable(false)
                .setPositiveButton(R.string.Alert_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                        dialog.dismiss();
                        // An empty entry only shows a toast. The dialog is already dismissed, so
                        // the user has to start again.
                        if (!TextUtils.isEmpty(et_general.getText().toString())) {

                            // name is the device address, and a missing device gives -1 and an
                            // IndexOutOfBoundsException. The counter is incremented under the
                            // app_name_bt key, and the counter argument passed to this dialog is
                            // not used.
                            int position = getGattObjectPosition(name);
                            DeviceData deviceData = deviceList.get(position);
                            int count = deviceData.incrementEncryptionCounter(mContext, mContext.getResources().getString(R.string.app_name_bt));

                            deviceData = deviceList.get(position);
                            deviceData.setEncryptionCounter(count, mContext, mContext.getResources().getString(R.string.app_name_bt));
                            // The typed serial is sent as the device id; preBuild carries isLocked
                            // or isPreBuild from the caller.
                            secureResetDevice(name, et_general.getText().toString(), computeSessionKeyC, count, preBuild);

                        } else
                            Toast.makeText(getApplicationContext(), "Please enter valid Device Id", Toast.LENGTH_LONG).show();


                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        // Cancelling here also closes the hosting activity.
                        act.finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    public void aSleep(long millis) {
        // Blocks the calling thread. On interruption it logs and returns early, and the thread's
        // interrupt status stays cleared.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // set the value for setappdata
    public int generateSetAppDataCommandValue(String name) {

        // Builds the app-data byte from the settings: step-away auto-lock is bit value 1, remember
        // password 2 and touch ID prohibited 4, all from the per-device settings; inactivity
        // timeout 8 and read-only 16 come from the global settings (null serial). For example,
        // step-away plus read-only gives 17.
        int appDataValue = 0;
        // name must contain "/" followed by the serial; without it, name_addr[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] name_addr = name.split("/");
        if (SettingsDataManager.getInstance(getApplicationContext(), name_addr[1]).getStepAwayAutoLock()) {
            appDataValue |= 1;
        }
        if (SettingsDataManager.getInstance(getApplicationContext(), name_addr[1]).getRememberPassword()) {

            appDataValue |= 1 << 1;
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), name_addr[1]).getTouchIDProhibited()) {

            appDataValue |= 1 << 2;
        }
        if (SettingsDataManager.getInstance(getApplicationContext(), null).isInActivityTimeoutTurnedOn()) {

            appDataValue |= 1 << 3;
        }
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getReadOnly()) {

            appDataValue |= 1 << 4;
        }

        return appDataValue;
    }

    //To read package description
    public void getPackageDescription(String name) {

        // Every send method below follows one pattern: wait and retry while the device is busy, or
        // else mark it busy, arm a timer and start the task. isDeviceBusy returns false, so only
        // the second path runs. Tasks started with execute run one at a time on AsyncTask's shared
        // serial executor, so writes to all devices happen in call order.
        AppLog.e(TAG, "Encryption Start: " + name);
        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getPackageDescription(name);

        } else {

            setDeviceBusy(name, true);
            // This is the first request after the notification sequence. It arms the 2000 ms
            // watchdog so a device that stays silent is disconnected and reconnected.
            timeOutTimer(name, "getPackageDescription");
            new GetPackageDescription().execute(name);

        }
    }


    //To read firmware version
    public void getFirmwareVersion(String name) {

        // Sends the firmware-version request under the same 2000 ms watchdog.
        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getFirmwareVersion(name);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "getFirmwareVersion");
            new GetFirmwareVersion().execute(name);
        }
    }


    //To read device id
    public void getDeviceID(String name, DeviceData deviceData) {

        // The DeviceData is handed to the task, which still finds the characteristics by address.
        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getDeviceID(name, deviceData);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "getDeviceID");
            new getDeviceID(deviceData).execute(name);

        }
    }


    /**
     * STEP 1 : To start the Secure chat
     * Cases : waits while the peripheral is busy before starting.
     *
     * @param name Mac Address of Peripheral
     */

    public void secureStart(String name) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureStart(name);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "secureStart");
            new secureStart().execute(name);

        }
    }


    /**
     * STEP 3- To read the last sent message there might be more than one msg due to MTU limit we need to call this repeatedly till flag is not equal to 1
     *
     * @param name Mac Address of Peripheral
     * @param flag bit to tell whether there is other messages or not
     */

    public void readResponse(String name, int flag) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            readResponse(name, flag);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "readResponse");
            // The flag travels to the task as a decimal string and becomes the second byte of the
            // request.
            new readResponse().execute(name, "" + flag);

        }
    }

    /**
     * STEP 2- To send message for authentication we are calling this method
     * Cases : if the peripheral is busy then it waits in a loop till it is free
     *
     * @param name Mac Address of Peripheral
     * @param ID   Device ID
     * @param flag bit to tell whether there is other messages or not
     */

    public void appendArgument(String name, byte[] ID, int flag) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            appendArgument(name, ID, flag);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "appendArgument");
            // ID is not sent. The flag selects the AM1 chunk index, so the chunk list must already
            // be set on the DeviceData.
            new appendArgument().execute(name, "" + flag);
        }
    }

    /**
     * STEP 4- To finish the authentication
     *
     * @param name Mac Address of Peripheral
     * @param ID   Device ID
     */

    public void SecureFinish(String name, byte[] ID) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            SecureFinish(name, ID);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "SecureFinish");
            // ID is not used; the task appends the last AM1 chunk itself.
            new SecureFinish().execute(name);

        }
    }


    /**
     * Unlike the read steps, this arms the 2500 ms encryption timer. If that timer expires, it
     * disconnects the device and sends secureQuery again after the reconnection.
     */
    public void secureQuery(String name) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureQuery(name);

        } else {

            setDeviceBusy(name, true);

            timeOutTimerEncryption(name, "secureQuery");

            new secureQuery().execute(name);

        }
    }


    /**
     * GetSecureRoleDev, GetLastAuth, GetAdminSecureRoleDev and the two serial-number requests use
     * the 2500 ms encryption timer rather than a command timer, so a lost reply leads to a fresh
     * secureQuery, not a replay of the same request.
     */
    public void GetSecureRoleDev(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetSecureRoleDev(name, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "GetSecureRoleDev");
            new GetSecureRoleDev().execute(name, computeSessionKeyC, counter);

        }
    }

    public void GetLastAuth(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetLastAuth(name, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "GetLastAuth");
            new GetLastAuth().execute(name, computeSessionKeyC, counter);

        }
    }

    /**
     * Uses a command timer named GetNickName, so a lost reply replays this request through
     * executeCommand with a new counter.
     */
    public void GetNickName(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetNickName(name, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerWithCommand(name, "GetNickName", "");
            new GetNickName().execute(name, computeSessionKeyC, counter);

        }
    }


    public void GetAdminSecureRoleDev(String name, String computeSessionKeyC, String counter) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            GetAdminSecureRoleDev(name, computeSessionKeyC, counter);

        } else {

            timeOutTimerEncryption(name, "GetAdminSecureRoleDev");
            setDeviceBusy(name, true);
            new GetAdminSecureRoleDev().execute(name, computeSessionKeyC, counter);

        }
    }


    public void secureNewSerialNo(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureNewSerialNo(name, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "secureNewSerialNo");
            new secureNewSerialNo().execute(name, computeSessionKeyC, counter);

        }
    }


    public void secureNewSerialNoLongResponse(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureNewSerialNoLongResponse(name, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "secureNewSerialNoLongResponse");
            new secureNewSerialNoLongResponse().execute(name, computeSessionKeyC, counter);

        }
    }

    /**
     * The one-byte argument 0x31 goes to the task as a hex string, and the request is guarded by
     * the encryption timer.
     */
    public void secureGetAppDataCommand(String name, String computeSessionKeyC, String counter) {


        byte[] tmp = new byte[1];
        tmp[0] = 0x31;

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureGetAppDataCommand(name, computeSessionKeyC, counter);

        } else {
            setDeviceBusy(name, true);
            timeOutTimerEncryption(name, "secureGetAppDataCommand");
            new SecureGetAppData().execute(name, computeSessionKeyC, counter, AppConstants.bytesToHex(tmp));

        }


    }


    /**
     * Byte.toString gives the decimal form, so 17 becomes "17", which executeCommand parses back
     * with Byte.valueOf when the command timer replays it.
     */
    public void secureSetAppDataCommand(String name, byte value, String computeSessionKeyC, String counter) {


        byte[] tmp = new byte[1];
        tmp[0] = value;

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureSetAppDataCommand(name, value, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            timeOutTimerWithCommand(name, "SecureSetAppData", Byte.toString(value));
            new SecureSetAppData().execute(name, computeSessionKeyC, counter, AppConstants.bytesToHex(tmp));

        }
    }


    /**
     * The 5000 ms command timer is armed before the task starts, and a replay sends the same new
     * password.
     */
    public void secureChangePassword(String name, String new_password, String computeSessionKeyC, String counter, boolean isAdminApp) {


        if (isDeviceBusy(name)) {

            secureChangePassword(name, new_password, computeSessionKeyC, counter, isAdminApp);

        } else {
            timeOutTimerWithCommand(name, "secureChangePassword", new_password);
            setDeviceBusy(name, true);
            new secureChangePassword().execute(name, new_password, computeSessionKeyC, counter, String.valueOf(isAdminApp));

        }
    }


    public void secureChangeName(String name, String new_name, String computeSessionKeyC, String counter, boolean isForAdminCreationFlow) {

        ArrayList<byte[]> newAM1Chunk = new ArrayList<>();
        // Head chunk buffer: byte 0 is the fixed value 17, the head bytes follow, and any unused
        // trailing bytes stay 0. It holds at least seven head bytes, and all of a longer head.
        byte[] tmp = new byte[Math.max(8, new_name.length() - 8)];
        tmp[0] = 17;
        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureChangeName(name, new_name, computeSessionKeyC, counter, isForAdminCreationFlow);

        } else {
            setDeviceBusy(name, true);
            timeOutTimerWithCommand(name, "secureChangeName", new_name);
            // Names shorter than 16 characters go out as one encrypted command. Longer names are
            // split into two AM1 chunks and sent through secureAppendArgument.
            if (new_name.length() < 16) {
                new SecureChangeName().execute(name, new_name, computeSessionKeyC, counter, String.valueOf(isForAdminCreationFlow));
            } else {
                // Long names are sent in two chunks through append argument
                deviceList.get(getGattObjectPosition(name)).setChunkCounter(0);
                // Long names are split into a head (all but the last nine characters) and a
                // nine-character tail. tmp holds the fixed first byte plus the head bytes, so a
                // 16-character name gives 7 head bytes in tmp[1..7] and a 9-byte tail.
                String nameHead = new_name.substring(0, new_name.length() - 9);
                // For a 20-character name, the head is 11 characters, written to tmp[1] through
                // tmp[11] of a 12-byte buffer, and the tail is the last 9 characters.
                for (int i = 1; i <= nameHead.length(); i++) {
                    tmp[i] = nameHead.getBytes()[i - 1];
                }
                newAM1Chunk.add(tmp);

                newAM1Chunk.add(new_name.substring(new_name.length() - 9).getBytes());

                deviceList.get(getGattObjectPosition(name)).setAM1Chunk(newAM1Chunk);
                deviceList.get(getGattObjectPosition(name)).setNameSetUsingAppendArgument(true);

                // Only chunk 0 is sent here, encrypted with the stored counter. The chunk counter
                // is then set to 1 to mark chunk 1 as the next one, and this method does not send
                // it.
                new secureAppendArgument().execute(name, "0");
                deviceList.get(getGattObjectPosition(name)).setChunkCounter(1);

            }
        }
    }


    /**
     * No busy check and no busy flag. The timer label follows the admin flag, and both labels get
     * the 5000 ms delay.
     */
    public void secureCreatePassword(String name, String deviceId, String new_password, String computeSessionKeyC, String counter, boolean isAdminCreationFlow) {


        if (isAdminCreationFlow) {
            timeOutTimerWithCommand(name, "secureCreatePasswordAdmin", new_password);

        } else {

            timeOutTimerWithCommand(name, "secureCreatePassword", new_password);

        }
        new secureCreatePassword().execute(name, deviceId, new_password, computeSessionKeyC, counter, String.valueOf(isAdminCreationFlow));


    }


    /**
     * Guarded by the 2000 ms watchdog rather than a command timer.
     */
    public void secureGetInActivityTimeOut(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            secureGetInActivityTimeOut(name, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "secureGetInActivityTimeOut");
            new secureGetInActivityTimeOut().execute(name, computeSessionKeyC, counter);
        }

    }


    /**
     * The command timer gets no extraParam, and the secureLockDev replay does not need one.
     */
    public void secureLockDev(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            secureLockDev(name, computeSessionKeyC, counter);

        } else {

            timeOutTimerWithCommand(name, "secureLockDev", null);
            setDeviceBusy(name, true);
            new secureLockDev().execute(name, computeSessionKeyC, counter);
        }
    }

    /**
     * No timer and no dialog, so nothing replays this lock if the reply is lost.
     */
    public void secureLockDevWithoutDialog(String name, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureLockDevWithoutDialog(name, computeSessionKeyC, counter);

        } else {

            setDeviceBusy(name, true);
            new secureLockDevWithoutDialog().execute(name, computeSessionKeyC, counter);
        }
    }


    /**
     * The stored password is passed unless isPreBuild is set, but the task builds its command from
     * the device id only.
     */
    public void secureResetDevice(String name, String deviceId, String computeSessionKeyC, int counter, boolean isPreBuild) {

        if (isDeviceBusy(name)) {

            secureResetDevice(name, deviceId, computeSessionKeyC, counter, isPreBuild);

        } else {

            timeOutTimerWithCommand(name, "secureResetDevice", deviceId);
            setDeviceBusy(name, true);
            new SecureResetDev().execute(name, deviceId, isPreBuild ? "" : deviceList.get(getGattObjectPosition(name)).getPassword(), computeSessionKeyC, counter + "");

        }
    }


    /**
     * isAppRole chooses the serial entry dialog, and otherwise the confirmation dialog. Mac is the
     * address the dialogs look the device up by. The serial the user types becomes the deviceId of
     * the reset.
     */
    public void secureResetDevPlus(final String Mac, String deviceName, final Context mContext, final String computeSessionKeyC, final String counter, boolean isPreBuild, boolean isAppRole) {

        if (isAppRole) {
            ShowAlertResetSerialEntry(deviceName, mContext, Mac, computeSessionKeyC, counter, isPreBuild);
        } else {
            ShowAlertResetConfirmation(deviceName, mContext, Mac, computeSessionKeyC, counter, isPreBuild);
        }

    }


    /**
     * No timer is armed for this setting, so a lost reply is not replayed.
     */
    public void secureSetInActivityTimeOut(String name, int time, String computeSessionKeyC, String counter, boolean isTestCmd) {

        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            secureSetInActivityTimeOut(name, time, computeSessionKeyC, counter, isTestCmd);

        } else {

            setDeviceBusy(name, true);
            new secureSetInActivityTimeOut().execute(name, "" + time, computeSessionKeyC, counter, String.valueOf(isTestCmd));

        }
    }


    /**
     * enabled is expected to be "true" or "false". The task compares it ignoring case, and the
     * timer keeps it for a replay.
     */
    public void secureSetProximity(String name, String enabled, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            secureSetProximity(name, enabled, computeSessionKeyC, counter);

        } else {

            timeOutTimerWithCommand(name, "secureSetProximity", enabled);
            setDeviceBusy(name, true);
            new secureSetProximity().execute(name, enabled, computeSessionKeyC, counter);
        }
    }


    /**
     * A replay recomputes the direction from isReadOnly instead of reusing readOnly, and it passes
     * isFixedDevice as its extra.
     */
    public void secureSetReadOnly(String name, boolean readOnly, String computeSessionKeyC, String counter, boolean isFixedDevice) {

        if (isDeviceBusy(name)) {

            secureSetReadOnly(name, readOnly, computeSessionKeyC, counter, isFixedDevice);

        } else {
            timeOutTimerWithCommand(name, "secureSetReadOnly", String.valueOf(isFixedDevice));
            setDeviceBusy(name, true);
            new secureSetReadOnly().execute(name, "" + readOnly, computeSessionKeyC, counter, String.valueOf(isFixedDevice));
        }
    }


    /**
     * The password is kept in the timer so a replay can resend it. The task reads the session key
     * from the DeviceData, not from this argument.
     */
    public void secureUnlock(String name, String computeSessionKeyC, String counter, String password) {


        if (isDeviceBusy(name)) {

            secureUnlock(name, computeSessionKeyC, counter, password);

        } else {

            timeOutTimerWithCommand(name, "secureUnlock", password);
            new secureUnlock().execute(name, computeSessionKeyC, counter, password);
            setDeviceBusy(name, true);


        }

    }


    /**
     * Gets the longest command delay, 8000 ms, and sets no busy flag.
     */
    public void secureAdminDeleteAll(String name, String pwd, String computeSessionKeyC, String counter) {

        if (isDeviceBusy(name)) {

            secureAdminDeleteAll(name, pwd, computeSessionKeyC, counter);

        } else {

            timeOutTimerWithCommand(name, "secureAdminDeleteAll", pwd);
            new SecureAdminDeleteAll().execute(name, pwd, computeSessionKeyC, counter);


        }
    }

    /**
     * This name is not in the 5000 ms list, so its timer fires after 3000 ms.
     */
    public void secureAdminChangePassword(String name, String pwd, String computeSessionKeyC, String counter) {


        if (isDeviceBusy(name)) {

            secureAdminChangePassword(name, pwd, computeSessionKeyC, counter);

        } else {

            timeOutTimerWithCommand(name, "secureAdminChangePassword", pwd);
            setDeviceBusy(name, true);
            new SecureAdminChangePassword().execute(name, pwd, computeSessionKeyC, counter);

        }
    }


    /**
     * The timer's extra joins the password and the flag with "--", the format that executeCommand
     * splits on replay.
     */
    public void secureUnlockAdmin(String name, String computeSessionKeyC, String counter, String devicePassword, boolean isPreBuild) {


        if (isDeviceBusy(name)) {

            secureUnlockAdmin(name, computeSessionKeyC, counter, devicePassword, isPreBuild);

        } else {

            timeOutTimerWithCommand(name, "secureUnlockAdmin", devicePassword + "--" + isPreBuild);
            setDeviceBusy(name, true);
            new SecureUnlockAdmin().execute(name, computeSessionKeyC, counter, devicePassword, String.valueOf(isPreBuild));

        }
    }


    /**
     * Same password--flag extra as secureUnlockAdmin, so a replay can rebuild both arguments.
     */
    public void secureAuthenticate(String name, String computeSessionKeyC, String counter, String devicePassword, boolean isPreBuild) {


        if (isDeviceBusy(name)) {

            secureAuthenticate(name, computeSessionKeyC, counter, devicePassword, isPreBuild);

        } else {


            timeOutTimerWithCommand(name, "secureAuthenticate", devicePassword + "--" + isPreBuild);
            setDeviceBusy(name, true);
            new SecureAuthenticate().execute(name, computeSessionKeyC, counter, devicePassword, String.valueOf(isPreBuild));

        }
    }


    //To read serial number
    public void getSerialNumber(String name, DeviceData deviceData) {

        // Sends through the task built with the given DeviceData, under the 2000 ms watchdog.
        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            getSerialNumber(name, deviceData);

        } else {

            setDeviceBusy(name, true);
            timeOutTimer(name, "getSerialNumber");
            new getSerialNumber(deviceData).execute(name);

        }
    }

    public void startResetDeviceCommand(String name, Context context, String deviceId, String computeSessionKeyC, boolean isPreBuild) {

        // Stores the counter under app_name_admin, while executeCommand and the reset dialog use
        // app_name_bt. A timer replay of this reset goes through executeCommand.
        int position = getGattObjectPosition(name);
        DeviceData deviceData = deviceList.get(position);
        int count = deviceData.incrementEncryptionCounter(context, context.getResources().getString(R.string.app_name_admin));

        deviceData = deviceList.get(position);
        deviceData.setEncryptionCounter(count, context, context.getResources().getString(R.string.app_name_admin));
        secureResetDevice(name, deviceId, computeSessionKeyC, count, isPreBuild);

    }


    /**
     * return_name has the form address/serial: the part before "/" addresses the write, and the
     * part after it selects the per-device settings. The value fits in a byte, since its highest
     * bit value is 16. No busy check and no timer.
     */
    public void secureSetAppDataCommand(String return_name, String computeSessionKeyC, String counter) {


        byte[] tmp = new byte[1];
        tmp[0] = (byte) generateSetAppDataCommandValue(return_name);
        String[] parsedArray = return_name.split("/");
        new SecureSetAppData().execute(parsedArray[0], computeSessionKeyC, counter, AppConstants.bytesToHex(tmp));

    }


    /**
     * enable is sent as "true" or "false". keyString is appended to the opcode as given, so it
     * must already be hex text. No timer is armed.
     */
    public void secureAssociateOnePhoneKey(String name, boolean enable, String keyString, String computeSessionKeyC, String counter) {

        new SecureAssociateOnePhoneKey().execute(name, enable + "", keyString, computeSessionKeyC, counter);

    }

    public void setRemoteEnforced(String name, String computeSessionKeyC, String counter, String remoteEnforced) {


        if (isDeviceBusy(name)) {

            while (isDeviceBusy(name)) ;
            setRemoteEnforced(name, computeSessionKeyC, counter, remoteEnforced);

        } else {

            // The session key is stored as the timer's extra, which the setRemoteEnforced replay
            // does not read.
            timeOutTimerWithCommand(name, "setRemoteEnforced", computeSessionKeyC);
            setDeviceBusy(name, true);
            new SecureSetRemoteEnforced().execute(name, computeSessionKeyC, counter, remoteEnforced);

        }
    }


    /**
     * No timer and no busy flag; the value is sent as a decimal string and formatted by the task.
     */
    public void setUnlockKeypadCounter(String name, int counter, String computeSessionKeyC, String encryptionCounter, boolean isFixedDevice) {

        new SetUnlockByKeypadCounter().execute(name, counter + "", computeSessionKeyC, encryptionCounter, String.valueOf(isFixedDevice));
    }


    /**
     * Same shape as setUnlockKeypadCounter: no timer and no busy flag.
     */
    public void setDEKPurgeDelay(String name, int time, String computeSessionKeyC, String counter, boolean isFixedDevice) {

        new SetDEKPurgeDelay().execute(name, time + "", computeSessionKeyC, counter, String.valueOf(isFixedDevice));
    }


    /**
     * The timeout is labelled "setSelfDestructPin" and carries the pin. There is no busy check.
     */
    public void setSelfDestructPin(String name, String pin, String computeSessionKeyC, String counter, boolean isFixedDevice) {


        timeOutTimerWithCommand(name, "setSelfDestructPin", pin);
        new SetSelfDestructPin().execute(name, pin, computeSessionKeyC, counter, String.valueOf(isFixedDevice));
    }


    /**
     * The timeout is labelled "setRecoveryPin" and carries the pin. There is no busy check.
     */
    public void setRecoveryPin(String name, String pin, String computeSessionKeyC, String counter, boolean isFixedDevice) {


        timeOutTimerWithCommand(name, "setRecoveryPin", pin);
        new SetRecoveryPin().execute(name, pin, computeSessionKeyC, counter, String.valueOf(isFixedDevice));

    }


    /**
     * No timer, so a lost reply is not replayed.
     */
    public void secureCreateAdminPassword(String name, String deviceID, String password, String computeSessionKeyC, String counter) {


        new secureCreateAdminPassword().execute(name, deviceID, password, computeSessionKeyC, counter);
    }

    private void sendLocalBroadcast(String name, String command) {
        // In-process broadcast through LocalBroadcastManager, with extras "address" and "command".
        // Tasks send short command tags such as "2c" or "11 0" after a successful write.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renranor.datalock_bt.EXTRA_UI_CURRENT_COMMAND").putExtra("address", name).putExtra("command", command));
    }

    // Busy tracking is disabled: a peripheral is always reported as free
    public boolean isDeviceBusy(String name) {

        return false;
    }

    // Busy tracking is disabled: nothing is stored
    public void setDeviceBusy(String name, boolean isBusy) {

    }

    /**
     * Asks for the admin role: the opcode "1530" is encrypted with the counter from params[2] and
     * the DeviceData's session key and UUID, and written to the secure command characteristic.
     * params[1] is not read.
     */
    public class GetAdminSecureRoleDev extends AsyncTask<String, Void, Boolean> {
        String Mac, counter, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = params[2];              // Counter

                // Cleared before the attempt and set true only after the write is queued, so a
                // failure or exception leaves the DeviceData showing the latest command as not
                // executed.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                // Encryption runs before the characteristic check, so a counter that is not a
                // number throws NumberFormatException; the task then returns false, and
                // onPostExecute disconnects the device.
                String command = CPPUtils.encryptMessage("1530", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "GetAdminSecureRoleDev"))
                    return false;
                // True only means the write was queued; the device's reply arrives as a
                // notification.
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: "+Mac+" : GetSecureRoleDev");


            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                }

            } catch (Exception ignored) {

            }

        }
    }

    /**
     * Creates the admin password: "0" is put in front of the password, and the result is sent as
     * "1a" plus the hex of its bytes, encrypted with the DeviceData key. For "ab", the plain
     * payload is 1a followed by the bytes 0x30 0x61 0x62.
     */
    public class secureCreateAdminPassword extends AsyncTask<String, Void, Boolean> {
        String Mac, serialNumber, password, counter, computeSessionkeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The creating-password dialog is shown here and hidden in onPostExecute whatever the
            // result.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = params[1];
                password = "0"+params[2];
                computeSessionkeyC = params[3];   // ComputedSessionKeyC
                counter = params[4];             // Counter
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                // Spaces are removed from the hex text before encryption.
                String command = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "secureCreateAdminPassword")) {
                    Log.e(TAG, "command_Characteristics write Failed");
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));

            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                }

            } catch (Exception ignored) {

            }

        }
    }


    /**
     * Sets the keypad unlock counter: opcode "34" plus four hex digits, encrypted with the
     * DeviceData key and UUID.
     */
    public class SetUnlockByKeypadCounter extends AsyncTask<String, Void, Boolean> {
        String Mac, counter, computesessionKeyC, strTiming;
        int TimingValue;
        boolean isAdminApp;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                TimingValue = Integer.parseInt(params[1]);
                computesessionKeyC = params[2];
                counter = params[3];              // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                // The value is written as exactly four hex digits; -1 (Unlimited) gives "ffff".
                // Examples: 5 gives "0005", 30 gives "001e", 255 gives "00ff", so the command
                // is "34001e" for 30.
                strTiming = String.format("%04x", TimingValue & 0xFFFF);

                if (strTiming.length() < 2) {
                    strTiming = "000" + strTiming;
                }

                String command = CPPUtils.encryptMessage("34" + strTiming, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetUnlockByKeypadCounter"))
                    return false;
                Log.i("Write Command", "COMMAND:  34" + strTiming);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                } else {
                    getGattObjectPosition(Mac);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same layout as the keypad counter, with opcode "35": 120 becomes "0078", which gives
     * "350078".
     */
    public class SetDEKPurgeDelay extends AsyncTask<String, Void, Boolean> {
        String Mac, counter, computesessionKeyC, strTiming;
        int TimingValue;
        boolean isAdminApp;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                TimingValue = Integer.parseInt(params[1]);
                computesessionKeyC = params[2];
                counter = params[3];             // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                strTiming = String.format("%04x", TimingValue & 0xFFFF);

                if (strTiming.length() < 2) {
                    strTiming = "000" + strTiming;
                }

                String command = CPPUtils.encryptMessage("35" + strTiming, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetDEKPurgeDelay"))
                    return false;
                Log.i("Write Command", "COMMAND:  35" + strTiming);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                } else {
                    getGattObjectPosition(Mac);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets the self-destruct PIN with the password opcode "1a". The first character of the payload
     * text tells these commands apart: "Z" here, "A" for the recovery PIN, "1" for user password
     * creation or change and "0" for admin creation.
     */
    public class SetSelfDestructPin extends AsyncTask<String, Void, Boolean> {
        String Mac, password, counter, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[2];   // ComputedSessionKeyC
                counter = params[3];             // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                password = "Z" + params[1];

                // The set flag is cleared first and set again only once the write is queued, so a
                // failure leaves it false.
                deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(false);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                String command = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetSelfDestructPin"))
                        return false;
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetSelfDestructPin")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                // The command carries the PIN, so it is not logged
                Log.i("Write Command", "COMMAND SetSelfDestructPin");
                deviceList.get(getGattObjectPosition(Mac)).setSelfDestructPinSet(true);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Recovery PIN: same command shape as the self-destruct PIN, with "A" as the first character,
     * and the set flag follows the same false-then-true rule.
     */
    public class SetRecoveryPin extends AsyncTask<String, Void, Boolean> {
        String Mac, password, counter, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];           //Mac Address
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[2];   // ComputedSessionKeyC
                counter = params[3];             // Counter
                isAdminApp = Boolean.parseBoolean(params[4]);

                password = "A" + params[1];

                deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(false);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                /** Getting GATT Object from Mac address */
                BluetoothGatt mBLEGATT = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBLEGATT))
                    return false;

                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                String command = CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                byte[] command1 = CPPUtils.getStringByte(command);
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetRecoveryPin"))
                        return false;
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, command1, mBLEGATT, "SetRecoveryPin")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                // The command carries the PIN, so it is not logged
                Log.i("Write Command", "COMMAND SetRecoveryPin");
                deviceList.get(getGattObjectPosition(Mac)).setRecoveryPinSet(true);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Associates or clears a phone key: "26" plus params[2] as given, encrypted with the session
     * key from params[3] instead of the DeviceData's.
     */
    @SuppressLint("StaticFieldLeak")
    //0- String Mac, 1- Enable , 2- serial, 3-ComputeSessionKeyc, 4- counter
    public class SecureAssociateOnePhoneKey extends AsyncTask<String, Void, Boolean> {
        boolean Enable;
        String Mac,computeSessionKeyc,counter,serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                Enable = strings[1].equals("true");
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                serialNumber = strings[2];
                computeSessionKeyc = strings[3];
                counter = strings[4];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    String command = "26" + serialNumber;
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(CPPUtils.encryptMessage(command, Integer.parseInt(counter), computeSessionKeyc, ""));
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAssociateOnePhoneKey")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    } else {

                        Log.e(TAG, "command (Associate 1PhnKey)_Characteristics write Failed");
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            // When disabling, the stored new-key preference for the address without colons is
            // cleared, whether or not the write was queued.
            if (!Enable) {
                Preferences.setValue(getApplicationContext(),
                        "STR_ONEPHONEKEY_NEW_" + AppConstants.removeColons(Mac), "");
            }

            // Only the hide message is sent; this task never shows the dialog.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Authenticates with the password: "16", then "31" for the admin app or "30" otherwise, then
     * the password bytes in hex. "31" and "30" are the hex of the characters "1" and "0", the same
     * prefixes that the password commands add as text.
     */
    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-ComputeSeesionKey , 2-Counter , 3-password , 4-isAdminApp
    public class SecureAuthenticate extends AsyncTask<String, Void, Boolean> {
        String Mac,computeSessionKeyC,counter,Password,serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The unlock dialog is shown here and hidden in onPostExecute whatever the result.
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                computeSessionKeyC = strings[1];
                counter = strings[2];
                Password = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                String command = isAdminApp ? "16" + "31" + CPPUtils.bytesString(Password.getBytes()) : "16" + "30" + CPPUtils.bytesString(Password.getBytes());
                command = command.replaceAll(" ", "");
                String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    Log.e(TAG, "SecureAuthenticate: " + isAdminApp + "  " + Mac);
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAuthenticate")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAuthenticate")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");

                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes the admin password with "1a", "30" and the password hex. Byte for byte, this is the
     * plain payload that secureCreateAdminPassword builds from "0" plus the same password.
     */
    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-password , 2-ComputeSeesionKey , 3-Counter
    public class SecureAdminChangePassword extends AsyncTask<String, Void, Boolean> {
        String Mac,computeSessionKeyC,counter,password;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                password = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    String command = "1a" + "30" + CPPUtils.bytesString(password.getBytes());
                    command = command.replaceAll(" ", "");
                    String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAdminChangePassword")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    } else {
                        Log.e(TAG, "command_Characteristics write Failed");

                    }

                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));

            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes all with opcode "27", then "30" and the password hex. It reuses the change-password
     * screen's dialog action and text, shown here and hidden afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-password , 2-ComputeSeesionKey , 3-Counter
    public class SecureAdminDeleteAll extends AsyncTask<String, Void, Boolean> {
        String Mac,computeSessionKeyC,counter,password;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                password = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    String command = "27" + "30" + CPPUtils.bytesString(password.getBytes());
                    command = command.replaceAll(" ", "");
                    String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureAdminDeleteAll")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }

                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Requests the serial number by writing the unencrypted byte 20 (0x14) to the plain command
     * characteristic, the same byte getDeviceID sends. The characteristics come from the
     * DeviceData given to the constructor, not from a lookup.
     */
    public class getSerialNumber extends AsyncTask<String, Void, Boolean> {
        String Mac, serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        DeviceData data;

        public getSerialNumber(DeviceData data) {
            this.data = data;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = data.getmGattCharacteristics();
                data.setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    byte[] bytes = new byte[]{20};
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "getSerialNumber")) {
                        data.setLatestCommandExecutedProperly(true);
                        return true;
                    }

                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));

            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets remote enforcement: "21" plus the status text that executeCommand picks, "01" or "00",
     * giving "2101" or "2100".
     */
    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-ComputeSeesionKey , 2-Counter , 3-status
    public class SecureSetRemoteEnforced extends AsyncTask<String, Void, Boolean> {
        String Mac,computeSessionKeyC,counter,status;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = strings[1];
                counter = strings[2];
                status = strings[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    String command = "21" + status;
                    command = command.replaceAll(" ", "");
                    Log.e(TAG, "V_RM_ENFORCED.." + command);
                    String encryptmsg = CPPUtils.encryptMessage(command, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureSetRemoteEnforced")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    }
                }

            } catch (Exception e) {
                return false;
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Admin unlock: "17", "30" and the password hex. isAdminApp only chooses between two identical
     * writes, and secureUnlock sends "17" "31" instead.
     */
    @SuppressLint("StaticFieldLeak")
    //0-MAc , 1-ComputeSeesionKey , 2-Counter , 3-password , 4-isAdminApp
    public class SecureUnlockAdmin extends AsyncTask<String, Void, Boolean> {
        String Mac,serialNumber,computeSessionKeyC,counter,Password;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.unlocking_device));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                computeSessionKeyC = strings[1];
                counter = strings[2];
                Password = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                String command = "17" + "30" + CPPUtils.bytesString(Password.getBytes());
                String encryptmsg = CPPUtils.encryptMessage(command.replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt gattObject = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, gattObject)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                    byte[] bytes = CPPUtils.getStringByte(encryptmsg);
                    if (!isAdminApp) {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureUnlockAdmin")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    } else {
                        if (writeSuccessToCharac(characteristic, bytes, gattObject, "SecureUnlockAdmin")) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                            return true;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean Status) {
            super.onPostExecute(Status);
            setDeviceBusy(Mac, false);

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.unlocking_device));
            try {
                if (!Status) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }

        }
    }

	//------------------Async Task for Communication with Datalock Start------------------
	public class secureLockDev extends AsyncTask<String, Void, Boolean> {
		/**
		 * Locks the device with the single opcode "18", encrypted with the counter from params[2]
		 * and the DeviceData's session key and UUID.
		 */
		String Mac,computeSessionKeyC,counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The lock dialog is shown here; this task never hides it.
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN",true, getString(R.string.Locking_Device));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// getting parameters
			Mac=params[0];
			computeSessionKeyC=params[1];
			counter=params[2];


			// finding device object using Mac Address
			mGattCharacteristics 	=deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
			deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
			BluetoothGatt Gatt = getGattObject(Mac);

			String encryptedData =	CPPUtils.encryptMessage("18", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
			// checking characteristics and gatt objects
			if(checkCharacNGatt(mGattCharacteristics,Gatt)){
			// getting command characteristic from characteristic list
			BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
					.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
					.get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
			byte[] data_EncryptedData =	CPPUtils.getStringByte(encryptedData);
			// writing the encrypted lock command
			if (writeSuccessToCharac(characteristic_Command, data_EncryptedData, Gatt,"secureLockDev")) {
				deviceList.get(getGattObjectPosition(Mac))
						.setLatestCommandExecutedProperly(true);
				return true;
			}else{
				Log.e(TAG, "Command(Lock)_characteristic write Failed");
				
				return false;
			}
			}else{
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setDeviceBusy(Mac,false);
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}



	//------------------ secure lock Start------------------
	public class secureLockDevWithoutDialog extends AsyncTask<String, Void, Boolean> {
		/**
		 * Same "18" lock command as secureLockDev, with no dialog and no command timer.
		 */
		String Mac,computeSessionKeyC,counter;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// getting parameters
			Mac=params[0];
			computeSessionKeyC=params[1];
			counter=params[2];


			// finding device object using Mac Address
			mGattCharacteristics 	=deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
			deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
			BluetoothGatt Gatt = getGattObject(Mac);

			String encryptedData =	CPPUtils.encryptMessage("18", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

			// checking characteristics and gatt objects
			if(checkCharacNGatt(mGattCharacteristics,Gatt)){
				// getting command characteristic from characteristic list
				BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
						.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
						.get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
				byte[] data_EncryptedData =	CPPUtils.getStringByte(encryptedData);
				// writing the encrypted lock command
				if (writeSuccessToCharac(characteristic_Command, data_EncryptedData, Gatt,"secureLockDevWithoutDialog")) {

					deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
					return true;
				}else{
					Log.e(TAG, "Command(Lock)_characteristic write Failed");
					return false;
				}
			}else{
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setDeviceBusy(Mac,false);
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	//------------------ secure unlock Start------------------
	public class secureUnlock extends AsyncTask<String, Void, Boolean> {
		/**
		 * Unlocks with "17", "31" and the password hex. The session key comes from the DeviceData,
		 * and params[1] is only kept in a field.
		 */
		String Mac,computeSessionKeyC,counter,Password,serialNumber;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",true, getString(R.string.unlocking_device));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];
				computeSessionKeyC=params[1];
				counter=params[2];
				Password=params[3];

				mGattCharacteristics =deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

				String passwordHex = CPPUtils.bytesString(Password.getBytes());
				String command="17";
				String dataToEncrypt = command + "31" + passwordHex;

				String encryptedData =	CPPUtils.encryptMessage(dataToEncrypt.replaceAll(" ",""), Integer.parseInt(counter),deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
				deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);
				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
							.get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
					byte[] data_EncryptedData =	CPPUtils.getStringByte(encryptedData);
					// writing the encrypted unlock command
					if (writeSuccessToCharac(characteristic_Command, data_EncryptedData, Gatt,"secureUnlock")) {
						Log.e(TAG, "doInBackground: "+"Secure Unlock");
						deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				Log.e(TAG, "V_Exception...."+e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setDeviceBusy(Mac,false);
			try {
				if (!result) {
					// The unlock dialog is hidden only on failure; after a successful write it
					// stays up.
					broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN",false, getString(R.string.unlocking_device));
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {

			}

		}

	}
	//------------------ secure unlock Stop------------------


	//----------------Query size start------------------------
	public class querySize extends AsyncTask<String, Void, Boolean> {
		/**
		 * Writes the unencrypted byte 0x13 to the plain command characteristic through the
		 * five-argument write form.
		 */
		String Mac,serialNumber;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",true, getString(R.string.writing));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];

				// finding device object using Mac Address
				mGattCharacteristics 	=deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
				deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);

				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.command_Characteristics_pos[0])
							.get(SampleGattAttributes.command_Characteristics_pos[1]);

					byte[] data_Opcode = new byte[] {(byte)0x13};
					// writing the query size command
					if (writeSuccessToCharac(characteristic_Command, data_Opcode, Gatt,"Query Size","0x13")) {

						deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			// No busy reset here; the write helper has already cleared it.
			super.onPostExecute(result);
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",false, getString(R.string.writing));
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {
			}

		}


	}
	//----------------Query size Stop------------------------


	//----------------Get Inactivity Time Out start------------------------
	public class GetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
		/**
		 * Asks for the inactivity timeout with the plain bytes 0x1E 0x31. The optional-data flag
		 * is set while the request is prepared and cleared only once the write is queued, so a
		 * failure leaves it set.
		 */
		String Mac;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];

				// finding device object using Mac Address
				mGattCharacteristics 	=deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
				deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
				deviceList.get(getGattObjectPosition(Mac)).setWritingOptionalData(true);
				BluetoothGatt Gatt = getGattObject(Mac);


				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.command_Characteristics_pos[0])
							.get(SampleGattAttributes.command_Characteristics_pos[1]);

					byte[] data_Opcode = new byte[1];

					byte[] data_Param =new byte[1];

					data_Opcode[0] =(byte) 0x1E;
					data_Param[0]= 0x31;
					byte[] finalData = AppConstants.combineBytes(data_Opcode, data_Param);

					// writing the get inactivity timeout command
					if (writeSuccessToCharac(characteristic_Command, finalData, Gatt,"Get Inactivity Timeout","30")) {


						deviceList.get(getGattObjectPosition(Mac)).setWritingOptionalData(false);
						deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			// Unlike most tasks, a failure here does not disconnect the device.
			super.onPostExecute(result);
		}


	}
	//----------------Get Inactivity Time Out Stop------------------------

	//----------------Set Inactivity Time Out start------------------------
	public class SetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
		/**
		 * Plain set: opcode 0x1D followed by the value's hex digits converted to bytes, so 30
		 * becomes "1e" and the packet is 0x1D 0x1E.
		 */
		String Mac;
		int TimingValue;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN",true, getString(R.string.writing));
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];
				TimingValue=Integer.parseInt(params[1]);

				// finding device object using Mac Address
				mGattCharacteristics 	=deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
				deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);


				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting command characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Command = mGattCharacteristics
							.get(SampleGattAttributes.command_Characteristics_pos[0])
							.get(SampleGattAttributes.command_Characteristics_pos[1]);

					byte[] data_Opcode = new byte[1];

					byte[] data_Param =CPPUtils.getStringByte(Integer.toHexString(TimingValue));

					data_Opcode[0] =(byte) 0x1D;

					byte[] finalData = AppConstants.combineBytes(data_Opcode, data_Param);

					// writing the set inactivity timeout command
					if (writeSuccessToCharac(characteristic_Command, finalData, Gatt,"Set Inactivity Timeout","29")) {

						deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN",false, getString(R.string.writing));
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}else{
					// On success, the timing is stored on the DeviceData as a decimal string.
					int pos = getGattObjectPosition(Mac);
					deviceList.get(pos).setAutoLockTiming(TimingValue+"");
				}
			} catch (Exception e) {
			}

		}


	}
	//----------------Set Inactivity Time Out Stop------------------------



	//----------------Set Proximity start------------------------
	public class SetProximity extends AsyncTask<String, Void, Boolean> {
		/**
		 * Writes one byte to the max path loss characteristic: 0x50 when enabled and 0x00
		 * otherwise; the preference changes only after a queued write.
		 */
		String Mac;
		boolean Enabled;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",true, getString(R.string.writing));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// getting parameters
				Mac=params[0];
				Enabled=params[1].equalsIgnoreCase("true");
				// finding device object using Mac Address
				mGattCharacteristics 	=deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
				deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
				BluetoothGatt Gatt = getGattObject(Mac);


				// checking characteristics and gatt objects
				if(checkCharacNGatt(mGattCharacteristics,Gatt)){
					// getting max path loss characteristic from characteristic list
					BluetoothGattCharacteristic characteristic_Max_Pathloss = mGattCharacteristics
							.get(SampleGattAttributes.maxPathLoss_Characteristics_pos[0])
							.get(SampleGattAttributes.maxPathLoss_Characteristics_pos[1]);
					byte[] data ={0x00};

					if (Enabled)
						data[0] = 0x50;


					// writing max path loss value
					if (writeSuccessToCharac(characteristic_Max_Pathloss, data, Gatt,"Set Proximity",data[0]+"")) {

                        // The preference is saved only after the write succeeds, so it stays in
                        // step with the device. The key ends with the MAC as returned by
                        // removeColons.
                        Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeColons(Mac),Enabled);

						deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);

						return true;
					}else{
						Log.e(TAG, "MaxPathLoss_Characteristics write Failed");
						return false;
					}
				}else{
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN",false, getString(R.string.writing));
			try {
				if (!result) {
					Log.e("Disconnecting", "Disconnecting Initiated");
					disconnect(Mac);
				}
			} catch (Exception e) {
			}

		}

	}
	//----------------Set Proximity Stop------------------------

    public class secureChangePassword extends AsyncTask<String, Void, Boolean> {

        /**
         * Changes the user password: "1" is put in front of the new password, and the result is
         * sent as "1a" plus its hex, so "pw" gives 1a followed by 0x31 0x70 0x77.
         */
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String password,
                computeSessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", true, getString(R.string.changing_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);

                password = "1" + strings[1];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);


                byte[] strByte = CPPUtils.getStringByte
                        (CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureChangePassword")) {
                        return false;
                    }
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureChangePassword")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            // Any exception ends in a false result and a disconnect.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            try {
                if (!b) {
                    // The dialog is hidden only on failure.
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_PWD_SCREEN", false, getString(R.string.changing_password));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Encrypted request for the inactivity timeout ("1e31") using the session key passed in
     * params[1]. Unlike most tasks, a failure does not disconnect the device, and no dialog is
     * used.
     */
    public class secureGetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String computesessionKeyC, counter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                computesessionKeyC = strings[1];
                counter = strings[2];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                deviceList.get(getGattObjectPosition(Mac)).setWritingOptionalData(true);
                BluetoothGatt mGatt = getGattObject(Mac);
                String strCommand = CPPUtils.encryptMessage("1e31", Integer.parseInt(counter), computesessionKeyC, "");

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] strByte = CPPUtils.getStringByte(strCommand);
                if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "secureGetInActivityTimeOut")) {
                    Log.e(TAG, "command (inactivity)_Characteristics write Failed");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setWritingOptionalData(false);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
        }
    }

    /**
     * Short-name change: "1b" plus the name's hex. Names of 16 characters or more take the chunked
     * path instead.
     */
    public class SecureChangeName extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String Name,
                computeSessionKeyC, counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", true, getString(R.string.changing_name));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                Name = strings[1];
                computeSessionKeyC = strings[2];
                counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);


                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;

                String strCommand2 = ("1b" + CPPUtils.bytesString(Name.getBytes())).replaceAll(" ", "");
                Log.e(TAG, "V_NICKNAME.." + strCommand2);
                String strCommand = CPPUtils.encryptMessage(strCommand2, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] strByte = CPPUtils.getStringByte(strCommand);
                if (!isAdminApp) {
                    if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "SecureChangeName")) {
                        return false;
                    }
                } else {
                    if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "SecureChangeName")) {
                        return false;
                    }
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            try {
                if (!b) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CHANGE_NAME_SCREEN", false, getString(R.string.changing_name));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reset: "28" plus the hex of the device id. The password is built into a field but does not
     * enter the command. On success, the auto-lock timing is set to "00".
     */
    public class SecureResetDev extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String serialNumber, Password;
        String computeSessionKeyC, counter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", true, getString(R.string.Resetting_Device));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                serialNumber = strings[1];
                Password = "1" + strings[2];
                computeSessionKeyC = strings[3];
                counter = strings[4];


                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);


                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;

                String strCommand = CPPUtils.encryptMessage(("28" + CPPUtils.bytesString(serialNumber.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] strByte = CPPUtils.getStringByte(strCommand);
                if (!writeSuccessToCharac(writeCharacteristic, strByte, mGatt, "SecureResetDev")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                Log.e("Disconnecting", "V_Exception.." + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_UNLOCK_PWD_SCREEN", false, getString(R.string.Resetting_Device));
            try {
                if (!b) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    deviceList.get(getGattObjectPosition(Mac)).setAutoLockTiming("00");
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Password creation: "1" in front for the user app and "0" for the admin app, then "1a" plus
     * the hex, encrypted with the DeviceData key.
     */
    public class secureCreatePassword extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        String password,
                computeSessionkeyC, counter;
        String serialNumber;
        boolean isAdminApp;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", true, getString(R.string.creating_password));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                serialNumber = strings[1];
                computeSessionkeyC = strings[3];
                counter = strings[4];

                isAdminApp = Boolean.parseBoolean(strings[5]);
                if (!isAdminApp) {
                    password = "1" + strings[2];
                } else {
                    password = "0" + strings[2];
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;
                BluetoothGattCharacteristic command_Characteristics = mGattCharacteristics
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[0])
                        .get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                byte[] strByte = CPPUtils.getStringByte
                        (CPPUtils.encryptMessage(("1a" + CPPUtils.bytesString(password.getBytes())).replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));

                if (!isAdminApp) {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureCreatePassword")) {
                        return false;
                    }
                } else {
                    if (!writeSuccessToCharac(command_Characteristics, strByte, mGatt, "secureCreatePassword")) {
                        Log.e(TAG, "command_Characteristics write Failed");
                        return false;
                    }
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            try {
                if (!b) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_CREATE_PWD_SCREEN", false, getString(R.string.creating_password));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read-only switch: "1f01" when enabling and "1f00" otherwise. Enable compares params[1] with
     * "true" exactly, so "TRUE" counts as false.
     */
    public class secureSetReadOnly extends AsyncTask<String, Void, Boolean> {

        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        boolean Enable;
        String serialNumber, computeSessionKeyC, Counter;
        boolean isAdminApp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                int index = getGattObjectPosition(Mac);
                mGattCharacteristics = deviceList.get(index).getmGattCharacteristics();
                Enable = strings[1].equals("true");
                computeSessionKeyC = strings[2];
                Counter = strings[3];
                isAdminApp = Boolean.parseBoolean(strings[4]);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mGatt))
                    return false;

                String writeBleCommandString = "";

                if (Enable) {
                    Log.i("dbte readOnlyCommand", "1f01");
                    writeBleCommandString = CPPUtils.encryptMessage("1f01", Integer.parseInt(Counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                } else {
                    Log.i("dbte readOnlyCommand", "1f00");
                    writeBleCommandString = CPPUtils.encryptMessage("1f00", Integer.parseInt(Counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                }


                BluetoothGattCharacteristic writeCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] byteToWrite = CPPUtils.getStringByte(writeBleCommandString);

                if (!isAdminApp) {
                    if (!writeSuccessToCharac(writeCharacteristic, byteToWrite, mGatt, "secureSetReadOnly"))
                        return false;
                } else {
                    if (!writeSuccessToCharac(writeCharacteristic, byteToWrite, mGatt, "secureSetReadOnly"))
                        return false;
                }
                Log.e(TAG, "doInBackground: Set Read Only");

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;


            } catch (Exception e) {
                Log.e(TAG, "V_Exception REad Only.." + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            setDeviceBusy(Mac, false);
            try {
                if (!b) {
                    broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

  /**
   * Encrypted inactivity timeout: "1d" plus a value of at least two digits.
   */
  public class secureSetInActivityTimeOut extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String computesessionKeyC;
        String counter;
        boolean isAdminApp;
        String strTiming;
        int TimingValue;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                TimingValue = Integer.parseInt(params[1]);
                computesessionKeyC = params[2];
                counter = params[3];
                isAdminApp = Boolean.parseBoolean(params[4]);
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }

                // Values up to 9 get a leading zero, which matches their hex form. Larger values
                // use hex, so 10 gives "0a", 30 gives "1e" and 300 gives the three digits "12c".
                if (TimingValue <= 9) {
                    strTiming = "0" + TimingValue;
                } else {
                    strTiming = Integer.toHexString(TimingValue);
                }

                if (strTiming.length() < 2) {
                    strTiming = "0" + strTiming;
                }
                String payload = CPPUtils.encryptMessage("1d" + strTiming, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] commandByte = CPPUtils.getStringByte(payload);
                if (!writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "secureSetInActivityTimeOut")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_AUTOLOCK_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    int device_pos = getGattObjectPosition(Mac);
                    // A timeout of 0 also clears the inactivity auto-locked state. The timing is
                    // kept as a decimal string, for example "30".
                    if (TimingValue == 0) {
                        deviceList.get(device_pos).setInActivityAutoLocked(false);
                    }
                    deviceList.get(device_pos).setAutoLockTiming(TimingValue + "");


                }
            } catch (Exception e) {

            }


        }
    }

    /**
     * Proximity: "2e0060" when enabled and "2e0000" when not; the enabled text is compared
     * ignoring case.
     */
    public class secureSetProximity extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String computeSessionKeyC;
        String counter;
        boolean Enabled;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                Enabled = params[1].equalsIgnoreCase("true");
                computeSessionKeyC = params[2];
                counter = params[3];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                String payload = "";
                if (Enabled) {
                    payload = CPPUtils.encryptMessage("2e" + "0060", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                } else
                    payload = CPPUtils.encryptMessage("2e" + "0000", Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());

                byte[] commandByte = CPPUtils.getStringByte(payload);
                if (!writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "secureSetProximity")) {
                    return false;
                }
                // The preference is written only after the device accepted the write, so a failed
                // write leaves the stored setting unchanged. The key is built from the MAC passed
                // through AppConstants.removeColons.
                Preferences.setValue(getApplicationContext(), "BOOL_PROXIMITY_AUTOLOCK_" + AppConstants.removeColons(Mac), Enabled);
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);

            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nickname request "33"; params[1] is not read, and the DeviceData key is used.
     */
    public class GetNickName extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String nickNameCommand = "33";

                String payload = CPPUtils.encryptMessage(nickNameCommand, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    Log.e(TAG, "doInBackground: checkCharacNGatt");
                    return false;
                }
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] commandByte = CPPUtils.getStringByte(payload);

                if (!writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "GetNickName")) {
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : Get Nick Name");


            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }


    }

    /**
     * Last-authentication request "19", built the same way as GetNickName.
     */
    public class GetLastAuth extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computeSessionKeyC;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                counter = params[2];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                String lastAuth = "19";

                String payload = CPPUtils.encryptMessage(lastAuth, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID());
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    Log.e(TAG, "doInBackground: checkCharacNGatt");
                    return false;
                }
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] commandByte = CPPUtils.getStringByte(payload);

                if (!writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "GetLastAuth")) {
                    Log.e(TAG, "doInBackground: writeSuccessToCharac");
                    return false;
                }

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : GetLastAuth");
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }

            } catch (Exception e) {

            }
        }


    }



    /**
     * App data set: "23" plus the hex value. The last encryption argument is the device address,
     * where most tasks pass the UUID.
     */
    public class SecureSetAppData extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computeSessionKeyC, value;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses its own SET_APP_DATA dialog action, shown here and hidden in onPostExecute.
            broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }
                String appDataCommand = "23" + value;
                appDataCommand = appDataCommand.replaceAll(" ", "");
                byte[] commandByte = CPPUtils.getStringByte(CPPUtils.encryptMessage(appDataCommand, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                if (!writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "SecureSetAppData")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            setDeviceBusy(Mac, false);
            broadcastUpdate_PD("com.renranor.datalock_bt.SET_APP_DATA", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * App data get: "24" plus the argument, built the same way as the set.
     */
    public class SecureGetAppData extends AsyncTask<String, Void, Boolean> {
        String Mac;
        String counter, computeSessionKeyC, value;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Mac = params[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = params[1];
                counter = params[2];
                value = params[3];
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);

                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    return false;
                }
                String appDataCommand = "24" + value;
                appDataCommand = appDataCommand.replaceAll(" ", "");
                byte[] commandByte = CPPUtils.getStringByte(CPPUtils.encryptMessage(appDataCommand, Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getDeviceAddress()));
                BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                if (!writeSuccessToCharac(mBluetoothGattCharacteristic, commandByte, mBluetoothGatt, "SecureGetAppData")) {
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            try {
                if (!aBoolean) {
                    //disconnect
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Role request "1531", encrypted with the session key passed in arg0[1] and the DeviceData
     * UUID.
     */
    public class GetSecureRoleDev extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionKeyC, counter;
        BluetoothGatt bGatt;
        BluetoothGattCharacteristic charac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionKeyC = arg0[1];
                counter = arg0[2];

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);
                bArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("1531", Integer.parseInt(counter), computeSessionKeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!checkCharacNGatt(mGattCharacteristics, bGatt)) {
                    return false;
                }
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                if (!writeSuccessToCharac(charac, bArray, bGatt, "GetSecureRoleDev")) {

                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + false + "  " + "Get Role");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " GetSecureRoleDev");
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Query: the unencrypted byte 44 (0x2c) is written to the plain command characteristic, and
     * success is announced locally as "2c", the same value in hex.
     */
    public class secureQuery extends AsyncTask<String, Void, Boolean> {
        String Mac, serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);

                bArray = new byte[1];
                bArray[0] = 44;

                if (!writeSuccessToCharac(charac, bArray, bGatt, "secureQuery"))
                    return false;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " secureQuery");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    sendLocalBroadcast(Mac, "2c");
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Finish: byte 42 (0x2A) followed by the last AM1 chunk, so with the chunks [head, tail] the
     * packet is 0x2A plus the tail bytes. Success is announced as "2A ".
     */
    public class SecureFinish extends AsyncTask<String, Void, Boolean> {
        String Mac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);

                byte[] bArrayBuffer1 = {42};
                byte[] argBytes = deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().size() - 1);

                bArray = AppConstants.combineBytes(bArrayBuffer1, argBytes);
                if (!writeSuccessToCharac(charac, bArray, bGatt, "SecureFinish"))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " SecureFinish");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    sendLocalBroadcast(Mac, "2A ");
                }
            } catch (Exception e) {
            }
        }
    }

    // Writes the AM1 chunk selected by chunkCounter to the command characteristic
    public class appendArgument extends AsyncTask<String, Void, Boolean> {
        String Mac, chunkCounter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                chunkCounter = arg0[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);

                // chunkCounter is the decimal chunk index; an index past the end of the list
                // throws, and the task returns false.
                bArray = deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter));

                Log.e(TAG, "appendArgument COMMAND: " + AppConstants.bytesToHex(bArray));
                if (!writeSuccessToCharac(charac, bArray, bGatt, "appendArgument"))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception append argument...." + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " appendArgument");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    // Announces "11 " plus the index, for example "11 0".
                    sendLocalBroadcast(Mac, "11 " + chunkCounter);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Encrypted chunk write: the chunk's hex is encrypted with the counter currently stored on the
     * DeviceData, which this task does not increment, and written to the secure command
     * characteristic.
     */
    public class secureAppendArgument extends AsyncTask<String, Void, Boolean> {
        String Mac, chunkCounter;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                chunkCounter = arg0[1];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();

                byte[] bArray;

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt bGatt = getGattObject(Mac);
                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;

                byte[] argBytes = deviceList.get(getGattObjectPosition(Mac)).getAM1Chunk().get(Integer.parseInt(chunkCounter));

                int encryptionCounter = deviceList.get(getGattObjectPosition(Mac)).getEncryptionCounter(context, context.getResources().getString(R.string.app_name_bt));
                bArray = CPPUtils.getStringByte(CPPUtils.encryptMessage(CPPUtils.bytesString(argBytes).replaceAll(" ", ""), encryptionCounter, deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                BluetoothGattCharacteristic charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);

                Log.e(TAG, "appendArgument COMMAND: " + AppConstants.bytesToHex(argBytes));
                if (!writeSuccessToCharac(charac, bArray, bGatt, "appendArgument"))
                    return false;
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception append argument...." + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " appendArgument");
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Serial-number request "31", encrypted with the session key passed in arg0[1].
     */
    public class secureNewSerialNo extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionkeyC, counter;
        BluetoothGatt bGatt;
        BluetoothGattCharacteristic charac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = arg0[1];
                counter = arg0[2];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;

                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] bArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("31".replaceAll(" ", ""), Integer.parseInt(counter), computeSessionkeyC, deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, bArray, bGatt, "secureNewSerialNo")) {

                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + false + "  " + "Serial Number");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " secureNewSerialNo");
            super.onPostExecute(result);
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Long-form serial request "520c", encrypted with the DeviceData key.
     */
    public class secureNewSerialNoLongResponse extends AsyncTask<String, Void, Boolean> {
        String Mac, computeSessionkeyC, counter;
        BluetoothGatt bGatt;
        BluetoothGattCharacteristic charac;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                Mac = arg0[0];
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                computeSessionkeyC = arg0[1];
                counter = arg0[2];

                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                bGatt = getGattObject(Mac);

                if (!checkCharacNGatt(mGattCharacteristics, bGatt))
                    return false;
                charac = mGattCharacteristics.get(SampleGattAttributes.secure_Command_Characteristics_pos[0]).get(SampleGattAttributes.secure_Command_Characteristics_pos[1]);
                byte[] bArray = CPPUtils.getStringByte(CPPUtils.encryptMessage("520c".replaceAll(" ", ""), Integer.parseInt(counter), deviceList.get(getGattObjectPosition(Mac)).getComputeSessionKeyC(), deviceList.get(getGattObjectPosition(Mac)).getUUID()));
                if (!writeSuccessToCharac(charac, bArray, bGatt, "secureNewSerialNoLongResponse")) {

                    Log.e(TAG, "Writing Command : " + bGatt.getDevice().getName() + " --: " + false + "  " + "Serial Number Long");
                    return false;
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " :" + " secureNewSerialNoLongResponse");
            try {
                if (!result) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the next part of a response: plain 0x12 followed by the flag as one byte, so flag 1
     * sends 0x12 0x01 and then announces "12 1".
     */
    public class readResponse extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        int counter;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                
                counter = Integer.parseInt(strings[1]);
                if (deviceList.size() > 0) {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                }
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    byte[] packet = AppConstants.combineBytes(new byte[]{0x12}, new byte[]{(byte) counter});
                    
                    if (writeSuccessToCharac(characteristic, packet, mBluetoothGatt, "readResponse")) {
                        
                        if (deviceList.size() > 0) {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            Log.e(TAG, "onPostExecute: " + Mac + " : readResponse");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    sendLocalBroadcast(Mac, "12 " + counter);
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Start of the plain exchange: the three bytes 0x29, 0x2A and 0x06, in that order, go to the
     * plain command characteristic, and success is announced as "29 ".
     */
    public class secureStart extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", true, getString(R.string.writing));
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                
                mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    
                    byte[] startCommand = {0x29};
                    byte[] startPull = {0x2A};
                    byte[] secureStartFast = {0x06};
                    
                    byte[] packet = AppConstants.combineBytes(AppConstants.combineBytes(startCommand, startPull), secureStartFast);
                    
                    if (writeSuccessToCharac(characteristic, packet, mBluetoothGatt, "secureStart")) {
                        deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : secureStart");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            
            try {
                if (!aBoolean) {
                    Log.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                } else {
                    sendLocalBroadcast(Mac, "29 ");
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Device id request: the plain byte 0x14, the same byte getSerialNumber sends.
     */
    public class getDeviceID extends AsyncTask<String, Void, Boolean> {
        
        DeviceData data;
        String Mac;
        String serialNumber;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        public getDeviceID(DeviceData deviceData) {
            super();
            this.data = deviceData;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                Mac = params[0];
                // A device missing from deviceList makes get(-1) throw, and the catch repeats the
                // lookup in the candidate list. If that lookup fails too, the outer catch returns
                // false.
                try {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                } catch (Exception ex) {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);
                }
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    byte[] data = {0x14};
                    
                    if (writeSuccessToCharac(characteristic, data, mBluetoothGatt, "getDeviceID")) {
                        
                        try {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        } catch (Exception ex) {
                            connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : getDeviceID");
            broadcastUpdate_PD("com.renranor.datalock_bt.ACTION_UPDATE_UI_SETTINGS_SCREEN", false, getString(R.string.writing));
            try {
                if (!aBoolean) {
                    AppLog.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
                
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Firmware version request: the plain bytes 84 and 2 (0x54 0x02), with the same candidate-list
     * fallback.
     */
    public class GetFirmwareVersion extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                
                try {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                } catch (Exception ex) {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);
                }
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                byte[] data = new byte[2];
                
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    data[0] = 84;
                    data[1] = 2;
                    
                    if (writeSuccessToCharac(characteristic, data, mBluetoothGatt, "GetFirmwareVersion")) {
                        
                        try {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        } catch (Exception ex) {
                            connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : GetFirmwareVersion");
            try {
                if (!aBoolean) {
                    AppLog.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
                
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Package description request: the plain byte 50 (0x32), with the same fallback. It is the
     * first request after the notification sequence.
     */
    public class GetPackageDescription extends AsyncTask<String, Void, Boolean> {
        
        String Mac;
        
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Mac = strings[0];
                
                try {
                    mGattCharacteristics = deviceList.get(getGattObjectPosition(Mac)).getmGattCharacteristics();
                    deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(false);
                } catch (Exception ex) {
                    mGattCharacteristics = connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).getmGattCharacteristics();
                    connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(false);
                }
                
                BluetoothGatt mBluetoothGatt = getGattObject(Mac);
                
                byte[] data = new byte[1];
                
                if (checkCharacNGatt(mGattCharacteristics, mBluetoothGatt)) {
                    BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(SampleGattAttributes.command_Characteristics_pos[0]).get(SampleGattAttributes.command_Characteristics_pos[1]);
                    data[0] = 50;
                    if (writeSuccessToCharac(characteristic, data, mBluetoothGatt, "GetPackageDescription")) {
                        
                        try {
                            deviceList.get(getGattObjectPosition(Mac)).setLatestCommandExecutedProperly(true);
                        } catch (Exception ex) {
                            connectedDeviceCandidateList.get(getGattObjectPositionCandidateList(Mac)).setLatestCommandExecutedProperly(true);
                        }
                        
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            setDeviceBusy(Mac, false);
            AppLog.e(TAG, "onPostExecute: " + Mac + " : PackageDescription");
            try {
                if (!aBoolean) {
                    AppLog.e("Disconnecting", "Disconnecting Initiated");
                    disconnect(Mac);
                }
                
            } catch (Exception ex) {
            }
        }
    }
}
