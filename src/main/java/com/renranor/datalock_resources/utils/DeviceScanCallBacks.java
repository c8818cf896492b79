/*
 * Turns Bluetooth LE scan results into broadcasts carrying each device's address and name. Single
 * and batched results both go through sendScanResult, which reads the service's connection maps so
 * that a drive being handled is not offered again. Scan failures are only logged.
 */
package com.renranor.datalock_resources.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.renranor.datalock_resources.services.BluetoothScanQueueService;

import java.util.List;

/**
 * Scan callback of API 21 and later: each drive found is sent to the screens as the
 * DEVICE_SCAN_RESULT broadcast, unless it is already connected or connecting.
 */
public class DeviceScanCallBacks extends ScanCallback {
    private static final String TAG = "DeviceScanCallBacks";
    private final BluetoothScanQueueService service;

    public DeviceScanCallBacks(BluetoothScanQueueService service) {
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        sendScanResult(service, result.getDevice());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Each result in a batch gets the same check and broadcast as a single result.
        for (ScanResult result : results) {
            sendScanResult(service, result.getDevice());
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        AppLog.e(TAG, "onScanFailed: " + errorCode);
    }

    /**
     * This method is static so that the pre-API-21 DeviceScanCallback can reuse the same filter
     * and broadcast.
     */
    static void sendScanResult(BluetoothScanQueueService service, BluetoothDevice device) {
        String address = device.getAddress();
        // Both maps are keyed by address. A drive that is connected or still connecting is
        // skipped, so its row is not listed twice.
        if (service.mBluetoothGattMap.containsKey(address) || service.isDeviceConnecting.containsKey(address)) {
            return;
        }
        Intent intent = new Intent("com.renranor.datalock_bt.DEVICE_SCAN_RESULT");
        intent.putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address);
        intent.putExtra("com.renranor.datalock_bt.EXTRA_NAME", device.getName());
        service.sendBroadcast(intent);
    }
}
