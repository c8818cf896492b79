package com.renranor.datalock_resources.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.SampleGattAttributes;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes the service's broadcasts to the listener. A drive's answer is routed by the opcode that
 * it echoes in byte 0; every frame of the plain status characteristic first goes through
 * statusCharacteristics, which stores the drive's state bits, and every frame of the secure status
 * characteristic through secureStatusCharacteristics. Frames of both are plaintext.
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {
    private static final String PREFIX = "com.renranor.datalock_bt.";
    private static OnReceiveBroadcastListener listener;
    private final CopyOnWriteArrayList<DeviceData> deviceList;
    private final BluetoothScanQueueService service;

    /** The screen that the service's broadcasts are handed to. Every method returns false. */
    public interface OnReceiveBroadcastListener {
        boolean actionStatusChange(Context context, Intent intent, int p_intState);

        boolean deviceScanResult(Context context, Intent intent);

        boolean extraCurrentCommand(Context context, Intent intent);

        boolean actionGattConnected(Context context, Intent intent);

        boolean actionGattDisconnected(Context context, Intent intent);

        boolean actionGattServiceDiscovered(Context context, Intent intent);

        boolean actionUpdateUiDeviceScanScreen(Context context, Intent intent);

        boolean actionStartCheckingDeviceID(String address);

        boolean actionStartChangingName(String address);

        boolean actionStartCreatingAdminPassword(String address, boolean isReset);

        boolean statusCharacteristics(Context context, Intent intent, byte[] data);

        boolean secureStatusCharacteristics(Context context, Intent intent, byte[] bytes);

        boolean commandGetPackageDescription(String address, byte[] data);

        boolean commandGetFirmwareVersionPartOne(String address, byte[] data);

        boolean commandDeviceID(String address, byte[] statusBytes, String statusResponse, boolean isSecureMode);

        boolean commandSecureStart(String address, byte[] data, String statusResponse);

        boolean commandReadResponse(String address, byte[] data, String statusResponse);

        boolean commandAppendArgument(String address, byte[] data);

        boolean commandSecureFinish(String address, byte[] data, String statusResponse);

        boolean commandSecureQuery(String address, byte[] statusBytes, String statusResponse);

        boolean commandGetRole(String address, byte[] data);

        boolean commandSerialNo(String address, byte[] data);

        boolean commandSerialNoLong(String address, byte[] data);

        boolean commandInactivityTimeOutGet(String address, String statusResponse, String statusFlags, byte[] data);

        boolean commandInactivityTimeOutSet(String address, byte[] data);

        boolean commandReadOnlySet(String address, byte[] data);

        boolean commandSetAppData(String address, byte[] data);

        boolean commandChangeSetPassword(String address, byte[] data);

        boolean commandSetUnlockKeypadCounter(String address, byte[] data);

        boolean commandSetDEKPurgeDelay(String address, byte[] data);

        boolean commandUnlock(String address, byte[] data);

        boolean commandAuthenticate(String address, byte[] data);

        boolean commandLock(Context context, String address, byte[] data);

        boolean commandFactoryReset(String address, byte[] data);

        boolean commandSetNickname(String address, byte[] data);

        boolean commandSetRemoteEnforce(String address, byte[] data);

        boolean commandStepAway(String address, byte[] data);

        boolean commandOnePhoneKeyGenerate(String address, byte[] data, String statusResponse);
    }

    public ActionBroadcastReceiver(CopyOnWriteArrayList<DeviceData> deviceList, BluetoothScanQueueService service) {
        this.deviceList = deviceList;
        this.service = service;
    }

    public static void setOnReceiveBroadcastListener(OnReceiveBroadcastListener onReceiveBroadcastListener) {
        listener = onReceiveBroadcastListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (listener == null || action == null) {
            return;
        }
        String address = intent.getStringExtra(PREFIX + "EXTRA_ADDRESS");
        switch (action) {
            case PREFIX + "ACTION_GATT_CONNECTED":
                listener.actionGattConnected(context, intent);
                break;
            case PREFIX + "ACTION_GATT_DISCONNECTED":
                listener.actionGattDisconnected(context, intent);
                break;
            case PREFIX + "ACTION_GATT_SERVICES_DISCOVERED":
                listener.actionGattServiceDiscovered(context, intent);
                break;
            case PREFIX + "DEVICE_SCAN_RESULT":
                listener.deviceScanResult(context, intent);
                break;
            case PREFIX + "EXTRA_UI_CURRENT_COMMAND":
                listener.extraCurrentCommand(context, intent);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                listener.actionStatusChange(context, intent, intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                break;
            case "com.renranor.datalockadmin.ACTION_START_CHECKING_DEVICE_ID":
                listener.actionStartCheckingDeviceID(address);
                break;
            case "com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN":
                // No sender puts this flag: the admin-creation flow is the one that starts here.
                listener.actionStartCreatingAdminPassword(address, intent.getBooleanExtra("isReset", true));
                break;
            case "com.renranor.datalockadmin.ACTION_START_CHANGING_NAME":
                listener.actionStartChangingName(address);
                break;
            case PREFIX + "ACTION_UPDATE_UI_DEVICE_SCAN_SCREEN":
            case "com.renranor.datalock_admin.ACTION_CLOSEOTHERAPPS":
            case "com.renranor.datalock_plus.ACTION_CLOSEOTHERAPPS":
                listener.actionUpdateUiDeviceScanScreen(context, intent);
                break;
            case PREFIX + "ACTION_DATA_AVAILABLE":
                dataAvailable(context, intent, address);
                break;
            default:
                break;
        }
    }

    private void dataAvailable(Context context, Intent intent, String address) {
        byte[] data = intent.getByteArrayExtra(PREFIX + "EXTRA_DATA_BYTES");
        String hex = intent.getStringExtra(PREFIX + "EXTRA_DATA");
        String uuid = intent.getStringExtra(PREFIX + "EXTRA_UUID");
        int position = service.getGattObjectPosition(address);
        if (data == null || data.length < 4 || position < 0) {
            return;
        }
        // The drive answered: the watchdogs armed for this command are closed before the listener
        // arms the ones of the next command.
        service.closeTimer(address);
        service.closeEncryptionTimer(address);
        if (SampleGattAttributes.STATUS_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid)) {
            listener.statusCharacteristics(context, intent, data);
        } else if (SampleGattAttributes.SECURE_STATUS_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid)) {
            service.closeCommandTimer(address);
            listener.secureStatusCharacteristics(context, intent, data);
        } else {
            return;
        }
        switch (data[0] & 0xFF) {
            case 0x32: listener.commandGetPackageDescription(address, data); break;
            case 0x54: listener.commandGetFirmwareVersionPartOne(address, data); break;
            case 0x14: listener.commandDeviceID(address, data, hex, deviceList.get(position).isSecureQueryPerformed()); break;
            case 0x29: listener.commandSecureStart(address, data, hex); break;
            case 0x12: listener.commandReadResponse(address, data, hex); break;
            case 0x11: listener.commandAppendArgument(address, data); break;
            case 0x2A: listener.commandSecureFinish(address, data, hex); break;
            case 0x2C: listener.commandSecureQuery(address, data, hex); break;
            case 0x15: listener.commandGetRole(address, data); break;
            case 0x31: listener.commandSerialNo(address, data); break;
            case 0x52: listener.commandSerialNoLong(address, data); break;
            case 0x1E: listener.commandInactivityTimeOutGet(address, hex, hex, data); break;
            case 0x1D: listener.commandInactivityTimeOutSet(address, data); break;
            case 0x1F: listener.commandReadOnlySet(address, data); break;
            case 0x23: listener.commandSetAppData(address, data); break;
            case 0x1A: listener.commandChangeSetPassword(address, data); break;
            case 0x34: listener.commandSetUnlockKeypadCounter(address, data); break;
            case 0x35: listener.commandSetDEKPurgeDelay(address, data); break;
            case 0x17: listener.commandUnlock(address, data); break;
            case 0x16: listener.commandAuthenticate(address, data); break;
            case 0x18: listener.commandLock(context, address, data); break;
            case 0x28: listener.commandFactoryReset(address, data); break;
            case 0x1B: listener.commandSetNickname(address, data); break;
            case 0x21: listener.commandSetRemoteEnforce(address, data); break;
            case 0x2E: listener.commandStepAway(address, data); break;
            default: break;
        }
    }
}
