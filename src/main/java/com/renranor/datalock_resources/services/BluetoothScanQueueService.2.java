package com.renranor.datalock_resources.services;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.renranor.datalock_resources.R;
import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.utils.AppLog;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service that keeps per-device state keyed by Bluetooth address: one timer of each kind per
 * address, the open GATT connections, and the device list that command results are read from.
 */
public class BluetoothScanQueueService extends Service {

    private static String TAG = "Action";
    private final IBinder mBluetoothQueueServiceLocalBinder = new BluetoothQueueServiceLocalBinder();
    public BluetoothAdapter mBluetoothAdapter;
    public Context context = this;
    public Handler scanHandler;
    public Runnable scanRunnable;
    public boolean isSetFromNickName = false;
    public Map<String, Timer> timeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> commandTimeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> encryptionTimeOutTimerMap = new HashMap<String, Timer>();
    public Map<String, Timer> reConnectWatcher = new HashMap<String, Timer>();
    public HashMap<String, BluetoothGatt> mBluetoothGattMap = new HashMap<String, BluetoothGatt>();
    private CopyOnWriteArrayList<DeviceData> deviceList = new CopyOnWriteArrayList<DeviceData>();

    /**
     * Arms the command timeout for one address. If it fires, the device is disconnected, the task
     * waits for the link to be encrypted and queried again, and then re-sends the same command
     * with the same extra parameter. The delay is 8000 ms for secureAdminDeleteAll, 5000 ms for
     * the password create and change commands, and 3000 ms otherwise.
     */
    public void timeOutTimerWithCommand(final String Address, final String commandName, final String extraParam) {

        final int delay;
        if (commandName.equals("secureAdminDeleteAll"))
            delay = 8000;
        else if(commandName.equals("secureCreatePasswordAdmin") || commandName.equals("secureCreatePassword") || commandName.equals("secureChangePassword")){
            delay = 5000;
        }
        else
            delay = 3000;
        // Any earlier timer for this address is cancelled and replaced, so only one command
        // timeout is live per address and arming it again restarts the countdown.
        if (commandTimeOutTimerMap.get(Address) != null) {
            commandTimeOutTimerMap.get(Address).cancel();
            commandTimeOutTimerMap.get(Address).purge();
            commandTimeOutTimerMap.remove(Address);
            commandTimeOutTimerMap.put(Address, new Timer());
        } else
            commandTimeOutTimerMap.put(Address, new Timer());

        if (commandTimeOutTimerMap.get(Address) != null) {
            // The first run comes after one delay. The task removes its own timer at the end, so
            // it completes one pass.
            commandTimeOutTimerMap.get(Address).scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    AppLog.e(TAG, "timeOutTimerWithCommand: " + Address + "  " + commandName);
                    final int gattObjectPos = getGattObjectPosition(Address);
                    disconnectFromTimer(Address);
                    // Both flags are cleared before the waits below, so those loops end only when
                    // the reconnection path sets them again.
                    deviceList.get(gattObjectPos).setOperationCompleted(false);
                    deviceList.get(gattObjectPos).setEncrypiton(false);
                    // Wait until the connection is encrypted again, then until the query has finished
                    while (!deviceList.get(gattObjectPos).isEncrypiton());
                    // After reConnectWatcher has fired, isFromReConnectTimer is true. The query
                    // and the resend are then skipped, and the flag is reset so the next timeout
                    // behaves normally.
                    if (!deviceList.get(gattObjectPos).isFromReConnectTimer())
                        secureQuery(Address);
                    while (!deviceList.get(gattObjectPos).isOperationCompleted());
                    if (!deviceList.get(gattObjectPos).isFromReConnectTimer()) {
                        // Short pause between the finished query and resending the command.
                        aSleep(250);
                        executeCommand(commandName, Address, extraParam);
                    } else
                        deviceList.get(gattObjectPos).setFromReConnectTimer(false);

                    // Removes whatever command timer is stored for this address at this moment.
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
     * Arms a 5000 ms watcher for one address. When it fires, the encryption and command timers are
     * stopped, the device is disconnected, and the watcher removes itself.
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

                        closeEncryptionTimer(Address);
                        closeCommandTimer(Address);
                        int gattObjectPos = getGattObjectPosition(Address);
                        if (gattObjectPos != -1) {
                            // Setting these flags to true lets the wait loops in a pending command
                            // timeout exit. isFromReConnectTimer makes that task skip its query
                            // and resend.
                            deviceList.get(gattObjectPos).setCompleteEncryptionProcess(true);
                            deviceList.get(gattObjectPos).setOperationCompleted(true);
                            deviceList.get(gattObjectPos).setEncrypiton(true);
                            deviceList.get(gattObjectPos).setFromReConnectTimer(true);
                        }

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
            ex.printStackTrace();
        }
    }

    /**
     * Stops and forgets the reconnect watcher for the address. A null address is ignored. Cancel
     * does not interrupt a task that is already running.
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
     * Same pattern for the encryption timeout timer.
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
     * Same pattern for the command timeout timer.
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
     * Same pattern for the general timeout timer.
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
     * Sends a named command over the device's session. Every known command first increments the
     * device's encryption counter and stores it, so each message carries a fresh counter value.
     * Names are matched case-sensitively. An unknown name returns false and leaves the counter
     * unchanged.
     */
    public boolean executeCommand(String commandName, String Address, String extraParam) {

        int gattPosition = getGattObjectPosition(Address);

        AppLog.e(TAG, "executeCommand: " + commandName);

        switch (commandName) {
            case "secureUnlock":
                int eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                secureUnlock(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, extraParam);
                break;
            case "secureLockDev":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                secureLockDev(deviceList.get(gattPosition).getDeviceAddress(), deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter);
                break;
            case "secureSetReadOnly":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // Toggles the state: the opposite of the current isReadOnly value is sent.
                // Boolean.parseBoolean gives false for anything except "true", ignoring case.
                if (deviceList.get(gattPosition).isReadOnly())
                    secureSetReadOnly(Address, false, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, Boolean.parseBoolean(extraParam));
                else
                    secureSetReadOnly(Address, true, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, Boolean.parseBoolean(extraParam));
                break;
            case "secureCreatePassword":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // A consumer drive is sent secureUnlock with an empty extra parameter instead of
                // password creation.
                if (deviceList.get(getGattObjectPosition(Address)).isConsumerDrive())
                    secureUnlock(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, "");
                else
                    secureCreatePassword(Address, deviceList.get(gattPosition).getDeviceID(), extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, false);
                break;
            case "secureChangePassword":
                    eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                    deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                    secureChangePassword(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, false);
                    break;
            case "secureResetDevice":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                secureResetDevice(Address, extraParam, deviceList.get(gattPosition).getComputeSessionKeyC(), eCounter, deviceList.get(gattPosition).isUnlocked);
                break;
            case "setRemoteEnforced":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // isSetFromNickName is one-shot and is cleared here. In this branch the
                // remote-enforced value is "01" or "00", taken from the stored setting.
                if (deviceList.get(gattPosition).isProvisionWithreset() || isSetFromNickName) {
                    isSetFromNickName = false;
                    if (SettingsDataManager.getInstance(this.context, null).getRmEnforced())
                        setRemoteEnforced(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, "01");
                    else
                        setRemoteEnforced(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, "00");
                } else {
                    // Otherwise the admin password is created again from the device's stored
                    // password, so the "already set" flag is reset first.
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
                // extraParam must have the form "password--flag". Without "--" there is no index 1
                // and the split result cannot be read.
                String[] authParams = extraParam.split("--");
                secureAuthenticate(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), "" + eCounter, authParams[0], Boolean.parseBoolean(authParams[1]));
                break;
            case "secureSetProximity":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // The flag is sent as "true" or "false" whatever text was passed in.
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
                // Same "password--flag" format as secureAuthenticate.
                String[] extraPassword = extraParam.split("--");
                secureUnlockAdmin(Address, deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter), extraPassword[0], Boolean.parseBoolean(extraPassword[1]));
                break;

            case "SecureSetAppData":
                eCounter = deviceList.get(gattPosition).incrementEncryptionCounter(this.context, this.context.getResources().getString(R.string.app_name_bt));
                deviceList.get(gattPosition).setEncryptionCounter(eCounter, this.context, this.context.getResources().getString(R.string.app_name_bt));
                // Byte.valueOf accepts only a decimal value from -128 to 127 and throws
                // NumberFormatException otherwise.
                secureSetAppDataCommand(Address, Byte.valueOf(extraParam), deviceList.get(gattPosition).getComputeSessionKeyC(), String.valueOf(eCounter));
                break;
            default:
                //Unknown Command
                return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent i) {
        scanHandler = new Handler();
        // Paired with enableBleGattCallBack(false) in onDestroy.
        enableBleGattCallBack(true);
        // This handler is bound to the main looper, so scan runnables posted to it run on the main
        // thread.
        scanHandler = new Handler(getApplication().getMainLooper());
        return mBluetoothQueueServiceLocalBinder;
    }

    @Override
    public boolean onUnbind(Intent i) {
        super.onUnbind(i);
        // Drops a pending scan runnable. Returning true makes the system call onRebind on a later
        // bind.
        scanHandler.removeCallbacks(scanRunnable);
        return true;
    }

    @Override
    public void onDestroy() {
        // Each pass reads the first key again and closes that connection before removing it. All
        // GATT objects are closed before the callback is disabled and the map is cleared.
        while (mBluetoothGattMap.keySet().iterator().hasNext()) {
            BluetoothGatt mGatt = mBluetoothGattMap.get(mBluetoothGattMap.keySet().iterator().next());
            if (mGatt != null) {
                mGatt.close();
                mBluetoothGattMap.remove(mBluetoothGattMap.keySet().iterator().next());
            }
        }
        enableBleGattCallBack(false);
        mBluetoothGattMap.clear();
        super.onDestroy();
    }

    /**
     * Fetches the adapter once. Returns true only on the call that sets it and false when it is
     * already set. BluetoothManager.getAdapter returns null on hardware without Bluetooth.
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



}
