package com.renranor.datalock_resources.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Scan callback below API 21. The legacy scan has no filter, so only drives that advertise the
 * drive service, or that are saved, are sent on as DEVICE_SCAN_RESULT.
 */
public class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
    private static final UUID SERVICE_UUID = UUID.fromString(SampleGattAttributes.DATALOCK_SERVICE_UUID);
    private final BluetoothScanQueueService service;

    public DeviceScanCallback(BluetoothScanQueueService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        boolean saved = false;
        for (DeviceData deviceData : SharedPrefsUtils.getArraylistDevicePreference(service.getApplicationContext(), "DeviceList")) {
            saved |= device.getAddress().equals(deviceData.getDeviceAddress());
        }
        if (saved || advertisesService(scanRecord)) {
            DeviceScanCallBacks.sendScanResult(service, device);
        }
    }

    /** Looks for the drive's 128-bit service UUID in the advertising data's UUID lists (types 6 and 7). */
    private static boolean advertisesService(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 6 || type == 7) {
                for (int j = i + 2; j + 16 <= i + 1 + length && j + 16 <= scanRecord.length; j += 16) {
                    ByteBuffer buffer = ByteBuffer.wrap(scanRecord, j, 16).order(ByteOrder.LITTLE_ENDIAN);
                    long least = buffer.getLong();
                    long most = buffer.getLong();
                    if (SERVICE_UUID.equals(new UUID(most, least))) {
                        return true;
                    }
                }
            }
            i += length + 1;
        }
        return false;
    }
}
