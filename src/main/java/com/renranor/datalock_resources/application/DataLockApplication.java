package com.renranor.datalock_resources.application;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the screens that work with the drives. Despite its name it is an Activity, not
 * an Application: it keeps the application context for WebServices, checks that Bluetooth is on
 * and that the scan permissions are granted, and then calls onBleSatisfy. The subclass receives
 * the service's broadcasts through the listener methods of ActionBroadcastReceiver.
 */
public abstract class DataLockApplication extends AppCompatActivity implements ActionBroadcastReceiver.OnReceiveBroadcastListener {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PERMISSIONS = 2;
    private static Context context;

    /**
     * The application context, set in onCreate before anything can touch WebServices, whose
     * static fields read their strings through it.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    /**
     * Asks for Bluetooth to be turned on, then for the missing scan permissions; when both are
     * satisfied calls onBleSatisfy. The answers come back through onActivityResult and
     * onRequestPermissionsResult, which check again.
     */
    public void checkBleRequirement() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        List<String> missing = new ArrayList<>();
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
            return;
        }
        onBleSatisfy();
    }

    /** Called once Bluetooth is on and the permissions are granted. */
    public void onBleSatisfy() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            checkBleRequirement();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        checkBleRequirement();
    }
}
