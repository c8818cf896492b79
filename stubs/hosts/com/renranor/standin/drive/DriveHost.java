// Stand-in for the DataLock secure drive, a Bluetooth LE device that can't be had here. Written for
// this project's tests and start: it puts a StandInDrive "in radio range" of the app through
// Robolectric's Bluetooth shadows (scan result, the drive's GATT layout, write answers).
package com.renranor.standin.drive;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Glue between a {@link StandInDrive} and the app's Bluetooth calls under Robolectric:
 * <ul>
 * <li>scan: the drive's ScanResult (service UUID, address, name) is added to
 * ShadowBluetoothLeScanner, so every later matching startScan delivers it, and is handed to the
 * scans already running;</li>
 * <li>connect: ShadowBluetoothDevice's GATT connection interceptor gives each new BluetoothGatt the
 * five services of the drive's GATT layout, wraps the app's callback in a {@link Link} and reports the connection;</li>
 * <li>writes: ShadowBluetoothGatt calls the callback synchronously from writeCharacteristic and
 * writeDescriptor; the Link passes the write to the drive and posts, on the main Looper, the
 * write's success and then each notification through the app's onCharacteristicChanged.</li>
 * </ul>
 * The main Looper is PAUSED under Robolectric: the tests idle it to let answers arrive.
 */
public class DriveHost {

    public static final UUID SERVICE_UUID = UUID.fromString("92d71000-693e-58e1-b125-65669d28098c");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** command, status, secure command, secure status, max path loss; see StandInDrive's indexes. */
    public static final UUID[] CHARACTERISTIC_UUIDS = {
            UUID.fromString("92d71001-693e-58e1-b125-65669d28098c"),
            UUID.fromString("92d71002-693e-58e1-b125-65669d28098c"),
            UUID.fromString("92d71003-693e-58e1-b125-65669d28098c"),
            UUID.fromString("92d71004-693e-58e1-b125-65669d28098c"),
            UUID.fromString("92d71005-693e-58e1-b125-65669d28098c")};
    /** Writes and notifications stay within the default ATT MTU of 23. */
    private static final int MAX_VALUE = 20;
    private static final int GATT_INVALID_ATTRIBUTE_LENGTH = 13;

    /** The drives in range of the phone of the current test; Bluetooth on or off concerns them all. */
    private static final List<DriveHost> IN_RANGE = new CopyOnWriteArrayList<>();

    private final StandInDrive drive;
    private final Object phone = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Link> links = new CopyOnWriteArrayList<>();
    /** One ScanResult, so advertising again does not make the shadow report it twice. */
    private ScanResult scanResult;

    private DriveHost(StandInDrive drive) {
        this.drive = drive;
        this.device = adapter.getRemoteDevice(drive.getMacAddress()); // the adapter caches it per address
    }

    /**
     * Puts the drive in range of the app. Bluetooth is switched on if it is off, as on a phone
     * ready to provision. Call from the test thread inside a Robolectric test.
     */
    public static DriveHost install(StandInDrive drive) {
        DriveHost host = new DriveHost(drive);
        if (!host.adapter.isEnabled()) shadowOf(host.adapter).setEnabled(true);
        shadowOf(host.device).setName(drive.getAdvertisedName());
        shadowOf(host.device).setGattConnectionInterceptor(host::onNewGattConnection);
        host.advertise();
        IN_RANGE.removeIf(h -> h.phone != host.phone);
        IN_RANGE.add(host);
        return host;
    }

    public StandInDrive drive() {
        return drive;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** True while some BluetoothGatt of the app is connected to the drive. */
    public boolean isConnected() {
        for (Link l : links) if (l.connected) return true;
        return false;
    }

    /**
     * Makes the drive's advertisement visible: stored in ShadowBluetoothLeScanner for later scans
     * (it delivers stored results synchronously inside startScan to a callback whose filters
     * match) and handed to the scans already running, on the main Looper.
     */
    public void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        if (scanResult == null) scanResult = scanResult();
        ScanResult result = scanResult;
        shadow.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() == null) continue;
            boolean match = filters == null || filters.isEmpty();
            for (int i = 0; !match && i < filters.size(); i++) match = filters.get(i).matches(result);
            if (match) main.post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /**
     * Switches Bluetooth off or on as the system would: ACTION_STATE_CHANGED broadcasts around the
     * adapter state, and on "off" the running LE scans stop and every link to every drive in range
     * drops (onConnectionStateChange DISCONNECTED). While off, connection attempts stay pending and never complete. On "on" every
     * drive in range is advertised again, so the app's scan finds them and can reconnect.
     */
    public void setBluetoothEnabled(boolean on) {
        int previous = adapter.getState();
        broadcastState(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF, previous);
        if (!on) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null) scanner.stopScan(scan.scanCallback());
                    else scanner.stopScan(scan.pendingIntent());
                }
            }
            for (DriveHost h : IN_RANGE) for (Link l : h.links) l.drop();
        }
        shadowOf(adapter).setEnabled(on);
        broadcastState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF,
                on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
        if (on) {
            for (DriveHost h : IN_RANGE) h.advertise();
        }
    }

    private void broadcastState(int state, int previous) {
        Intent i = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        i.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        i.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
    }

    /** Advertising data: flags, the 128-bit service UUID and the complete local name. */
    private ScanResult scanResult() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        ad.write(17);
        ad.write(0x07);
        long[] halves = {SERVICE_UUID.getLeastSignificantBits(), SERVICE_UUID.getMostSignificantBits()};
        for (long half : halves) for (int i = 0; i < 8; i++) ad.write((int) (half >>> (8 * i)));
        byte[] name = drive.getAdvertisedName().getBytes(StandardCharsets.UTF_8);
        ad.write(name.length + 1);
        ad.write(0x09);
        ad.write(name, 0, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
    }

    /** ShadowBluetoothDevice calls this from connectGatt, after it stored the app's callback. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        for (BluetoothGattService s : link.services) shadow.addDiscoverableService(s);
        shadow.allowCharacteristicNotification(link.chars[StandInDrive.STATUS]);
        shadow.allowCharacteristicNotification(link.chars[StandInDrive.SECURE_STATUS]);
        shadow.setGattCallback(link);
        links.add(link);
        shadow.notifyConnection(drive.getMacAddress()); // reaches the app through the Link
    }

    /** The drive's GATT layout: 0x1800, 0x1801, 0x180A, 0x180F, then the drive service. */
    private static BluetoothGattService[] buildServices(BluetoothGattCharacteristic[] chars) {
        String[] standard = {"1800", "1801", "180a", "180f"};
        BluetoothGattService[] services = new BluetoothGattService[5];
        for (int i = 0; i < 4; i++) {
            services[i] = new BluetoothGattService(UUID.fromString("0000" + standard[i] + "-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }
        services[4] = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < 5; i++) {
            boolean notify = i == StandInDrive.STATUS || i == StandInDrive.SECURE_STATUS;
            chars[i] = new BluetoothGattCharacteristic(CHARACTERISTIC_UUIDS[i],
                    notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE,
                    notify ? 0 : BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notify) {
                chars[i].addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            services[4].addCharacteristic(chars[i]);
        }
        return services;
    }

    /**
     * One BluetoothGatt of the app. It is the callback ShadowBluetoothGatt calls; what it gets
     * goes on to the app's own callback on the main Looper, in the order it happened. Only the
     * callbacks the shadow makes for this app are forwarded.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[5];
        final BluetoothGattService[] services = buildServices(chars);
        final boolean[] notifying = new boolean[5];
        volatile boolean connected;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** Bluetooth went off: the link drops without the app asking. */
        void drop() {
            if (connected) shadowOf(gatt).notifyDisconnection(drive.getMacAddress());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!adapter.isEnabled()) return; // pending until it times out; never completes here
                connected = true;
            } else {
                connected = false;
                Arrays.fill(notifying, false); // CCCDs of an unbonded device reset on disconnect
            }
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The shadow keeps discoverable services in a HashSet; put them back in handle order.
            List<BluetoothGattService> found = ReflectionHelpers.getField(shadowOf(g), "services");
            found.sort((a, b) -> indexOf(a) - indexOf(b));
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        private int indexOf(BluetoothGattService s) {
            return Arrays.asList(services).indexOf(s);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            int ch = Arrays.asList(chars).indexOf(d.getCharacteristic());
            byte[] v = d.getValue();
            if (ch >= 0 && CCCD_UUID.equals(d.getUuid())) {
                notifying[ch] = v != null && v.length > 0 && (v[0] & 0x01) != 0;
            }
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            int ch = Arrays.asList(chars).indexOf(c);
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            if (value.length > MAX_VALUE) { // would need a prepared write, which the drive lacks
                main.post(() -> app.onCharacteristicWrite(g, c, GATT_INVALID_ATTRIBUTE_LENGTH));
                return;
            }
            List<StandInDrive.Frame> frames = drive.onWrite(ch, value);
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            for (StandInDrive.Frame f : frames) {
                main.post(() -> {
                    if (!connected || !notifying[f.channel]) return; // a real drive would not send it
                    BluetoothGattCharacteristic target = chars[f.channel];
                    target.setValue(f.value);
                    app.onCharacteristicChanged(g, target, f.value.clone());
                });
            }
        }
    }
}
