package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.BroadcastConstants;
import com.renranor.datalock_resources.utils.DeviceScanCallBacks;
import com.renranor.datalock_resources.utils.DeviceScanCallback;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.utils.SharedPrefsUtils;
import com.google.android.gms.common.util.Hex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that runs BLE scans, keeps one BluetoothGatt per device address and reports events to
 * the UI as broadcast Intents. All broadcasts put their extras under the "com.renranor.datalock_bt."
 * keys.
 */
public class BluetoothScanQueueService extends Service {

    private static String TAG = "Action";

    public DeviceScanCallback mScanCallback = null;
    public DeviceScanCallBacks mScanCallBacks = null;
    public BluetoothAdapter mBluetoothAdapter;
    BluetoothManager bluetoothManager;
    public boolean isScanning = false;
    /**
     * Every map below is keyed by device address. In isDisconnectFromTimer and isDeviceConnecting
     * the value is the address itself, so only the presence of a key matters.
     */
    public Map<String, Timer> reConnectWatcher = new HashMap<>();
    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<>();
    public Map<String, String> isDisconnectFromTimer = new HashMap<>();
    public Map<String, String> commandQueue = new HashMap<>();
    public Map<String, Boolean> notificationStates = new HashMap<>();
    public Map<String, String> isDeviceConnecting = new HashMap<>();
    boolean value;

    /**
     * Copy-on-write lists let callers iterate a returned list while devices are added from scan
     * callbacks, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> scannedDeviceList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<DeviceData> connectedDeviceCandidateList = new CopyOnWriteArrayList<>();

    public Runnable scanRunnable;
    public BluetoothGattCallback mGattCallback;

    /**
     * Starts a scan on a new thread, only when enable is true and no scan is already marked
     * running. A false argument does nothing here; scanning is stopped by running scanRunnable.
     * The result is whatever value holds when this returns. The thread sets it to true later, so
     * the result can come from an earlier call.
     */
    public boolean scanForDevices(final boolean enable) {
        AppLog.e(TAG, "scanForDevices: " + enable);
        if (enable && !isScanning) {
            // Stops an ongoing scan.
            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    AppLog.e(TAG, "BLE Scan: STOP");
                    // The stop path has to mirror the start path: BluetoothLeScanner with
                    // mScanCallBacks on API 21+, and the legacy stopLeScan with mScanCallback
                    // below that.
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (mScanCallBacks == null) {
                            mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                                // isScanning is cleared only when a scanner exists. If the adapter
                                // is off, the flag stays true and later scanForDevices(true) calls
                                // are ignored.
                                isScanning = false;
                                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBacks);
                                // Pushes any batched results still held by the scanner to the
                                // callback after the stop.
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
                    if (Build.VERSION.SDK_INT >= 21) {
                        List<ScanFilter> filters = new ArrayList<>();
                        // Scan filters are OR'ed, so a result is reported if it matches any saved
                        // address or the service UUID below. Saved devices with an empty address
                        // get no filter.
                        if (SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList").size() != 0) {
                            for (DeviceData deviceModel : SharedPrefsUtils.getArraylistDevicePreference(getApplicationContext(), "DeviceList")) {
                                if (!deviceModel.getDeviceAddress().equals(""))
                                    filters.add(new ScanFilter.Builder()
                                            .setDeviceAddress(deviceModel.getDeviceAddress()).build());
                            }
                        }
                        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid
                                .fromString("92d71000-693e-58e1-b125-65669d28098c"))
                                .build());
                        // Low-latency mode finds devices fastest, at the cost of higher battery
                        // use while the scan runs.
                        ScanSettings settings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();

                        if (mScanCallBacks == null) {
                            mScanCallBacks = new DeviceScanCallBacks(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                                AppLog.e(TAG, "BLE Scan: START");
                                mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallBacks);
                                // Set only after startScan is called. If the adapter or scanner is
                                // null it stays false, so a later call can try again.
                                isScanning = true;
                            }
                        }
                        value = true;
                    } else {
                        if (mScanCallback == null) {
                            mScanCallback = new DeviceScanCallback(BluetoothScanQueueService.this);
                        }
                        if (mBluetoothAdapter != null) {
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
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // isDeviceConnecting guards against overlapping attempts. Once an address is in it,
        // further calls do nothing until disconnectAll removes it.
        if (isDeviceConnecting.get(address) == null) {
            isDeviceConnecting.put(address, address);
            // The connectGatt overload with a transport exists from API 23. TRANSPORT_LE keeps
            // dual-mode devices on the LE link.
            if (Build.VERSION.SDK_INT >= 23) {
                // The BluetoothGatt returned by connectGatt is not stored here. An address already
                // in mBluetoothGattMap reuses its object through connect(), after aSleep.
                if (!mBluetoothGattMap.keySet().contains(address))
                    mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                else {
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

    /**
     * Connects without the isDeviceConnecting guard, so repeated calls can open several
     * connections to one device.
     */
    public void connectByDevice(BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= 26)
            bluetoothDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            bluetoothDevice.connectGatt(this, false, mGattCallback);
    }

    private void disconnectFromTimer(String address) {
        if (mBluetoothGattMap.get(address) != null) {
            AppLog.e(TAG, "disconnectFromTimer: ");
            // Marked before disconnecting, so a reader of isDisconnectFromTimer can tell this
            // disconnect from one the device started.
            isDisconnectFromTimer.put(address, address);
            mBluetoothGattMap.get(address).disconnect();
            reConnectWatcher(address);
        }
    }

    /**
     * Disconnects the GATT connection of the given device if it is connected.
     */
    public void disconnect(String address) {
        // isConnected only checks for a map entry, not the live link state.
        if (isConnected(address))
            mBluetoothGattMap.get(address).disconnect();
    }

    /**
     * Per device, in this order: drop notification state and the queued command, disconnect,
     * refresh the cache, close, broadcast, then free the connecting guard. clearBleCache must run
     * before the map is cleared, because it looks the object up by address.
     */
    public void disconnectAll() {
        if (mBluetoothGattMap != null) {
            for (String address : mBluetoothGattMap.keySet()) {
                notificationStates.remove(address);
                commandQueue.remove(address);
                mBluetoothGattMap.get(address).disconnect();
                clearBleCache(address);
                mBluetoothGattMap.get(address).close();
                sendBroadcast("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED", address);
                isDeviceConnecting.remove(address);
            }
            // Cleared after the loop, because removing entries while iterating keySet() would
            // throw a ConcurrentModificationException.
            mBluetoothGattMap.clear();
        }
    }

    /**
     * Duplicates are skipped by DeviceData.equals. addDevice and addScannedDevice do not check for
     * duplicates.
     */
    public void addConnectedDeviceCandidate(DeviceData macId) {
        if (!connectedDeviceCandidateList.contains(macId))
            connectedDeviceCandidateList.add(macId);
    }

    public void addDevice(DeviceData deviceData) {
        deviceList.add(deviceData);
    }

    public void addScannedDevice(DeviceData deviceData) {
        scannedDeviceList.add(deviceData);
    }

    private void broadcastUpdate(final String action, String uuid, String hexString, String address) {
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
            int flag = characteristic.getProperties();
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
            // With a null or empty value, the Intent is still sent, carrying only the address.
            if (data != null && data.length > 0) {
                intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
                intent.putExtra("com.renranor.datalock_bt.EXTRA_UUID", characteristic.getUuid().toString());
                // For example, bytes {0x0A, 0xFF} become "0AFF". The raw bytes go along in
                // EXTRA_DATA_BYTES.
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
        // Unlike broadcastUpdate, nothing is broadcast when the characteristic value is null or
        // empty.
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
        final Intent intent = new Intent(action);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG", show);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_UI_COMPONENT_PROGRESS_DIALOG_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * True only when there are at least five characteristic groups and a non-null gatt.
     */
    private boolean checkCharacNGatt(ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics, BluetoothGatt mBluetoothGatt) {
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

    /**
     * Calls the hidden BluetoothGatt.refresh() by reflection so Android drops its cached services
     * for the device. Only the three reflection exceptions are caught. The address must have a map
     * entry, otherwise a NullPointerException propagates.
     */
    public void clearBleCache(String address) {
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
        // Every bit is applied on every call, so each setting is overwritten and none keeps its
        // earlier value. Example: 5 (binary 101) sets StepAway and TouchID prohibited and the
        // other six to false. Bits above 128 are ignored.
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
            // The Remember Password bit drives two settings: when it is prohibited, it is also
            // disabled, and when it is allowed, it is enabled.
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

    /**
     * Returns the index of the first device with this address, or -1 when none matches.
     */
    public int getGattObjectPosition(String address) {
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

    /**
     * Replaces the list reference. Lists returned earlier by getScannedDeviceList keep pointing to
     * the old list.
     */
    public void setScannedDeviceList(CopyOnWriteArrayList<DeviceData> scannedDeviceList) {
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
        // Null when no BluetoothGatt is held for the address.
        if (gatt == null) return null;

        return gatt.getServices();
    }

    public boolean isConnected(String address) {
        return mBluetoothGattMap.get(address) != null;
    }

    /*
     * Sends a broadcast carrying the device address
     * */
    public void sendBroadcast(String action, String address) {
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
        BluetoothGatt mBluetoothGatt = getGattObject(address);
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) return false;
        // This only routes notifications locally. The device sends them only after the CCC
        // descriptor is written below. The characteristic must have that descriptor, otherwise
        // setValue throws a NullPointerException.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        descriptor
                .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True only means the descriptor write was started. The outcome arrives later in
        // onDescriptorWrite.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * The busy flag is cleared in every case: after a started write, after an exception and for a
     * null characteristic. A true result only means the write was queued. WRITE_TYPE_DEFAULT asks
     * the device for a write response. The busy address is taken from gatt, not from the address
     * parameter.
     */
    private boolean writeSuccessToCharac(BluetoothGattCharacteristic characteristic, byte[] bytes, BluetoothGatt gatt, String wordWrittenToCharac, String address) {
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

    /**
     * Same write and busy-flag handling as the overload above, but it logs the command and its hex
     * bytes instead of the device name.
     */
    private boolean writeSuccessToCharac(BluetoothGattCharacteristic characteristic, byte[] bytes, BluetoothGatt gatt, String wordWrittenToCharac) {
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

    /**
     * alertContext must be able to show a dialog, such as an AppCompat Activity, because the
     * Service's own context is not used. The dialog cannot be cancelled by back or an outside tap,
     * so the user must choose. Reset passes every argument on to the serial entry step, and Cancel
     * only dismisses.
     */
    private void ShowAlertResetConfirmation(final String serialNumber, final Context alertContext, final String Mac, final String computeSessionKeyC, final String counter, final boolean isLocked) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(alertContext);
        dialogBuilder.setTitle(R.string.Reset_Title);
        dialogBuilder.setMessage(R.string.Alert_Reset_Message).setCancelable(false)
                .setPositiveButton(R.string.Reset_Title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ShowAlertResetSerialEntry(serialNumber, alertContext, Mac, computeSessionKeyC, counter, isLocked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog theAlertDialog = dialogBuilder.create();
        theAlertDialog.show();
    }

}
