package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.DeviceScanCallBacks;
import com.renranor.datalock_resources.utils.DeviceScanCallback;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service that keeps one BluetoothGatt per device address and runs per-address timers that
 * tear down stalled connections. Every state map below is keyed by the device address string.
 */
public class BluetoothScanQueueService extends Service {
    public BluetoothAdapter mBluetoothAdapter;
    BluetoothManager bluetoothManager;
    public Context context = this;
    public DeviceScanCallback mScanCallback = null;
    public DeviceScanCallBacks mScanCallBacks = null;

    private static String TAG = "Action";
    /**
     * Copy-on-write lists let the Timer threads and the GATT callback read and change devices at
     * the same time without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<>();
    public boolean isScanning = false;
    public int testCount = 0;
    public boolean isSetFromNickName = false;

    private final IBinder mBluetoothQueueServiceLocalBinder = new BluetoothQueueServiceLocalBinder();
    public Handler scanHandler;
    public HandlerThread thread;
    public Map<String, Timer> timeOutTimerMap = new HashMap<>();
    public Map<String, Timer> commandTimeOutTimerMap = new HashMap<>();
    public Map<String, Timer> encryptionTimeOutTimerMap = new HashMap<>();
    public Map<String, Timer> reConnectWatcher = new HashMap<>();
    public Runnable scanRunnable;
    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<>();
    public BluetoothGattCallback mGattCallback;
    /**
     * A missing entry for an address sends its disconnect into the full-cleanup branch of
     * onConnectionStateChange.
     */
    public Map<String, String> isDisconnectFromTimer = new HashMap<>();
    /**
     * Values are the strings "true" or "false"; a connect sets "false".
     */
    public Map<String, String> commandQueue = new HashMap<>();
    public Map<String, Boolean> notificationStates = new HashMap<>();
    public Map<String, String> isDeviceConnecting = new HashMap<>();
    Handler handler = null;
    boolean value;

    /**
     * The binder hands back the service object itself, so only clients in the same process can use
     * it.
     */
    public class BluetoothQueueServiceLocalBinder extends Binder {
        public BluetoothScanQueueService getService() {
            return (BluetoothScanQueueService.this);
        }
    }

    /**
     * Setup BLE callbacks
     */

    public void enableBleGattCallBack(boolean enable) {
        if (enable) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. mGattCallback stays null until the posted runnable runs.
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mGattCallback = new BluetoothGattCallback() {
                        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                            super.onConnectionStateChange(gatt, status, newState);

                            String address = gatt.getDevice().getAddress();
                            AppLog.e("TAG", "onGATT: " + status + "  " + gatt.getDevice().getName());
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    // The link is up, so the reconnect watcher for this address is
                                    // stopped.
                                    closeReConnectWatcher(address);

                                    // The first gatt stored for an address is kept. Later
                                    // callbacks act on that stored object, not on the callback
                                    // argument.
                                    if (mBluetoothGattMap.get(address) == null) {
                                        mBluetoothGattMap.put(address, gatt);
                                    }
                                    mBluetoothGattMap.get(address).discoverServices();
                                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_CONNECTED", address);

                                    // A fresh connection starts with the notification step not yet
                                    // done and no command pending. The watchdog then covers
                                    // service discovery.
                                    notificationStates.put(gatt.getDevice().getAddress(), false);
                                    commandQueue.put(gatt.getDevice().getAddress(), String.valueOf(false));
                                    timeOutTimer(gatt.getDevice().getAddress(), "STATE_CONNECTED");
                                } else {
                                    if (mBluetoothGattMap.get(address) != null) {
                                        notificationStates.remove(gatt.getDevice().getAddress());
                                        commandQueue.remove(gatt.getDevice().getAddress());
                                        mBluetoothGattMap.get(address).close();
                                        mBluetoothGattMap.remove(address);
                                    }

                                }
                            }
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                AppLog.e(TAG, "STATE_DISCONNECTED: " + newState + "  " + status);
                                // -1 when the address is not in deviceList.
                                int gattObjectPosition = getGattObjectPosition(address);
                                // For status 133 or 62 the device is marked encrypted and
                                // complete, so disconnectDevice closes a mapped gatt without
                                // reconnecting itself. The cache is then refreshed, and after a
                                // 400 ms pause exactly one connect is issued here.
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
                                    disconnectDevice(address);
                                }
                            }
                        }

                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            super.onServicesDiscovered(gatt, status);
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                AppLog.e(TAG, "onServicesDiscovered: " + gatt.getServices().size());
                                sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice().getAddress());
                                timeOutTimer(gatt.getDevice().getAddress(), "onServicesDiscovered");
                            }
                        }

                        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            super.onCharacteristicRead(gatt, characteristic, status);

                        }

                        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            super.onCharacteristicWrite(gatt, characteristic, status);
                            if (status == 257) {
                                int gattObjectPosition = getGattObjectPosition(gatt.getDevice().getAddress());
                                deviceList.get(gattObjectPosition).setEncrypiton(false);
                                AppLog.e(TAG, "onCharacteristicWrite Error: " + gatt.getDevice().getName() + " : " + status);
                            }
                        }

                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicChanged(gatt, characteristic);
                            AppLog.e(TAG, "ACTION_DATA_CHANGED: " + gatt.getDevice().getAddress() + "  " + characteristic.getUuid());
                            broadcastUpdate("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE", characteristic, gatt.getDevice().getAddress());
                        }

                        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                            super.onDescriptorWrite(gatt, descriptor, status);
                            AppLog.e(TAG, "ACTION_DATA_DESCRIPTOR_WRITE: " + gatt.getDevice().getName());
                            // Every descriptor write re-arms the 2 s watchdog, whatever its
                            // status.
                            timeOutTimer(gatt.getDevice().getAddress(), "onDescriptorWrite");
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // The notification flag alternates on each successful descriptor
                                // write. The first write enables notification on the secure status
                                // characteristic and sets the flag. The next write finishes the
                                // step and resets the flag to false.
                                if (!notificationStates.get(gatt.getDevice().getAddress())) {
                                    notificationStates.put(gatt.getDevice().getAddress(), true);

                                    try {
                                        // secure_Status_Characteristics_pos is a pair: the first
                                        // index picks the characteristic group, the second the
                                        // characteristic within it. When the address is not in
                                        // deviceList, get(-1) throws and the candidate list is
                                        // used instead.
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
                                    if (getGattObjectPosition(gatt.getDevice().getAddress()) != -1) {
                                        // An encrypted device moves on to getPackageDescription.
                                        // Otherwise the device is only marked encrypted, which
                                        // releases the wait loop in timeOutTimerEncryption.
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
                            } else if (status == 257) {

                                // A descriptor write with status 257 closes the gatt and drops it
                                // from the map. No disconnect broadcast is sent from here.
                                if (mBluetoothGattMap.get(gatt.getDevice().getAddress()) != null) {
                                    mBluetoothGattMap.get(gatt.getDevice().getAddress()).close();
                                    mBluetoothGattMap.remove(gatt.getDevice().getAddress());
                                }
                            }
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                String address = gatt.getDevice().getAddress();
                                AppLog.e(TAG, "onReadRemoteRssi: " + String.format("BluetoothGatt ReadRssi[%d]", rssi));
                                // Below -100 dBm the link is dropped, but only when a gatt is
                                // mapped for the address.
                                if (rssi < -100) {
                                    readRssi(address, true);
                                } else {
                                    readRssi(address, false);
                                }

                                deviceList.get(getGattObjectPosition(address)).setLastRssi(rssi);
                            }
                        }
                    };
                }
            });

        } else {
            if (handler != null) {
                // Disabling only drops runnables not yet run. A callback already assigned stays in
                // mGattCallback.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is not part of the public BluetoothGatt API, so it is reached by reflection.
            // Any failure is logged and ignored, and the caller carries on with the reconnect.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshDeviceCache: exe = " + e.getMessage());
        }
    }

    private void readRssi(String address, boolean value) {
        if (mBluetoothGattMap.get(address) != null) {
            if (value) {
                disconnect(address);
            }
        }
    }

    /**
     * An address in deviceList goes through the encryption checks. One that is only in
     * mBluetoothGattMap is torn down unconditionally, and one in neither is ignored.
     */
    private void disconnectDevice(String Address) {
        int gattObjectPosition = getGattObjectPosition(Address);
        if (gattObjectPosition != -1) {
            try {
                // The gatt is disconnected and closed only when the device is marked encrypted.
                // Otherwise the gatt stays mapped and only the bookkeeping is cleared.
                if ((mBluetoothGattMap.get(Address) != null) && (deviceList.get(gattObjectPosition).isEncrypiton())) {
                    notificationStates.remove(Address);
                    commandQueue.remove(Address);
                    mBluetoothGattMap.get(Address).disconnect();
                    mBluetoothGattMap.get(Address).close();// gatt disconnected, release resources from BluetoothGatt now, and be re-created when connected.
                    mBluetoothGattMap.remove(Address);
                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", Address);
                    isDeviceConnecting.remove(Address);

                    AppLog.e(TAG, "disconnectDevice: ");
                    // The device reconnects while its encryption process is still incomplete.
                    if (!deviceList.get(gattObjectPosition).isCompleteEncryptionProcess()) {
                        connect(Address);
                    }
                } else {
                    notificationStates.remove(Address);
                    commandQueue.remove(Address);
                    sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", Address);
                    AppLog.e(TAG, "disconnectGattObject: ");
                    isDeviceConnecting.remove(Address);
                    deviceList.get(getGattObjectPosition(Address)).setFromReConnectTimer(false);
                    if (!deviceList.get(getGattObjectPosition(Address)).isFromReConnectTimer()) {
                        connect(Address);
                    } else {
                        deviceList.get(getGattObjectPosition(Address)).setFromReConnectTimer(false);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (mBluetoothGattMap.get(Address) != null) {
            disconnectDeviceWithoutCheck(Address);
        }
    }


    /**
     * The address must be in mBluetoothGattMap; the get calls below are not null-checked.
     */
    public void disconnectDeviceWithoutCheck(String Address) {
        notificationStates.remove(Address);
        commandQueue.remove(Address);
        mBluetoothGattMap.get(Address).disconnect();
        mBluetoothGattMap.get(Address).close();// gatt disconnected, release resources from BluetoothGatt now, and be re-created when connected.
        mBluetoothGattMap.remove(Address);
        sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", Address);
        isDeviceConnecting.remove(Address);
    }

    /**
     * Re-arms the per-address watchdog: any running timer is cancelled and a new one fires after
     * 2000 ms. The task cancels and removes the timer it finds in the map, so a watchdog fires
     * once unless it is re-armed first.
     */
    public void timeOutTimer(String Address, String commandName) {
        try {
            if (timeOutTimerMap.get(Address) != null) {
                Timer timeOutTimer = timeOutTimerMap.get(Address);
                if (timeOutTimer != null) {
                    timeOutTimer.cancel();
                    timeOutTimer.purge();
                }
                timeOutTimerMap.remove(Address);
                // A cancelled Timer cannot schedule again, so a fresh Timer replaces it.
                timeOutTimerMap.put(Address, new Timer());
            } else {
                timeOutTimerMap.put(Address, new Timer());
            }

            if (timeOutTimerMap.get(Address) != null) {
                timeOutTimerMap.get(Address).scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        AppLog.e(TAG, "Time Out Timer: " + Address + "  " + commandName);
                        if (deviceList.size() > 0) {
                            if (getGattObjectPosition(Address) != -1) {
                                // Marking encryption incomplete makes the later disconnect path
                                // call connect again.
                                deviceList.get(getGattObjectPosition(Address)).setCompleteEncryptionProcess(false);
                            }
                        }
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
            e.printStackTrace();
        }
    }

    /**
     * Encryption watchdog for one address, firing 2500 ms after arming and cancelling an earlier
     * one. When it fires it disconnects, clears the encrypted flag, and then loops on this Timer's
     * own thread until the device is marked encrypted again. Only the disconnect branches of
     * onConnectionStateChange and onDescriptorWrite set that flag. The address must be in
     * deviceList when the task runs.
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
                    deviceList.get(gattObjectPosition).setEncrypiton(false);
                    // wait until the disconnect callback marks the device as encrypted again
                    while (true) {
                        if (deviceList.get(gattObjectPosition).isEncrypiton()) {
                            break;
                        }
                    }
                    // secureQuery is skipped when the disconnect came from the reconnect timer. In
                    // that case the flag is consumed here.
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

}
