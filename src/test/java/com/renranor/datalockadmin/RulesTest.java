package com.renranor.datalockadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Intent;

import com.renranor.datalock_resources.models.DeviceData;
import com.renranor.datalock_resources.receivers.ActionBroadcastReceiver;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.AppConstants;
import com.renranor.datalock_resources.utils.CPPUtils;
import com.renranor.datalock_resources.utils.SampleGattAttributes;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalock_resources.webservices.XMLParser;
import com.renranor.datalockadmin.frontendcomponents.activities.ProvisioningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The rules that the jobs rest on: hex and bit helpers, the settings store, the XML answers and the receiver's routing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hexAndBitHelpers() {
        // Space-separated hex pairs parse to bytes regardless of letter case: "1A ff" gives 0x1a
        // and 0xff.
        assertArrayEquals(new byte[]{0x1a, (byte) 0xff}, CPPUtils.getStringByte("1A ff"));
        // Input containing a minus sign, or five hex digits with no separator, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CPPUtils.getStringByte("34000-1"));
        assertThrows(IllegalArgumentException.class, () -> CPPUtils.getStringByte("3400a"));
        // Always eight digits, most significant bit first and zero-padded: 0x81 gives 10000001 and
        // 1 gives 00000001.
        assertEquals("10000001", AppConstants.byteToBinary((byte) 0x81));
        assertEquals("00000001", AppConstants.byteToBinary((byte) 1));
        // The password is random, so it is drawn fifty times; a draw that breaks the rule is named
        // in the failure message.
        for (int i = 0; i < 50; i++) {
            String password = AppConstants.getRandomPassword(7);
            assertEquals(7, password.length());
            assertFalse(password, ProvisioningActivity.hasConsecutiveCharacters(password));
        }
    }

    @Test
    public void settingsStoreKeys() {
        // The "renranor" key and the null key reach the same self-destruct PIN, so pins() and
        // store() in the provisioning tests share it.
        SettingsDataManager.getInstance(app, "renranor").setSelfDestructPin("1234567");
        assertEquals("1234567", SettingsDataManager.getInstance(app, null).getSelfDestructPin());
        // Clearing with null reads back as an empty string, not null.
        SettingsDataManager.getInstance(app, null).setSelfDestructPin(null);
        assertEquals("", SettingsDataManager.getInstance(app, "renranor").getSelfDestructPin());

        // A default admin password set through the plain constructor is what any drive key with no
        // value of its own returns.
        new SettingsDataManager(app).setDefaultAdminPassword("Default1");
        assertEquals("Default1", SettingsDataManager.getInstance(app, "AA:BB").getAdminPassword());
        SettingsDataManager.getInstance(app, "AA:BB").setAdminPassword("PerDrive");
        // held is fetched with the null key, and it still reads AA:BB's PerDrive after another
        // getInstance call for AA:BB. CC:DD, never written, falls back to Default1.
        SettingsDataManager held = SettingsDataManager.getInstance(app, null);
        SettingsDataManager.getInstance(app, "AA:BB");
        assertEquals("PerDrive", held.getAdminPassword());
        assertEquals("Default1", SettingsDataManager.getInstance(app, "CC:DD").getAdminPassword());

        // Untouched, the keypad counter and the DEK purge delay read -1 and the inactivity timeout
        // is off.
        assertEquals(-1, SettingsDataManager.getInstance(app, null).getUnlockKeypadCounter());
        assertEquals(-1, SettingsDataManager.getInstance(app, null).getDEKPurgeDelay());
        assertFalse(SettingsDataManager.getInstance(app, null).isInActivityTimeoutTurnedOn());
    }

    @Test
    public void xmlAnswers() {
        XMLParser parser = new XMLParser();
        // getDomElement returns a document whose first child is the root element, here Response,
        // and getValue is looked up under that element.
        org.w3c.dom.Element root = (org.w3c.dom.Element) parser.getDomElement(
                "<Response><Ok>false</Ok><Message>unknown</Message></Response>").getChildNodes().item(0);
        assertEquals("false", parser.getValue(root, "Ok"));
        // A tag missing under the element gives an empty string, not null.
        assertEquals("", parser.getValue(root, "Password"));
        // Malformed XML yields null rather than an exception.
        assertNull(parser.getDomElement("<Response><Ok>"));
    }

    @Test
    public void receiverRoutesFramesByChannelAndOpcode() {
        // The service is created but never bound; it only supplies the device list that the
        // receiver checks addresses against.
        BluetoothScanQueueService service = Robolectric.buildService(BluetoothScanQueueService.class).create().get();
        DeviceData drive = new DeviceData();
        drive.setDeviceAddress("DA:7A:00:00:00:01");
        service.getDeviceList().add(drive);
        List<String> calls = new ArrayList<>();
        // The listener is static, so it is set once for the class; the proxy stands for every
        // method of the interface and logs each call's method name.
        ActionBroadcastReceiver.setOnReceiveBroadcastListener((ActionBroadcastReceiver.OnReceiveBroadcastListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ActionBroadcastReceiver.OnReceiveBroadcastListener.class},
                (proxy, method, args) -> calls.add(method.getName())));
        ActionBroadcastReceiver receiver = new ActionBroadcastReceiver(service.getDeviceList(), service);

        // Four frames go in and exactly four calls come out, in this order. Frames are told apart
        // by characteristic UUID, by first byte (0x32 or 0x1A) and by length, and the last frame's
        // address is not in the service's list.
        Intent plain = frame(drive.getDeviceAddress(), SampleGattAttributes.STATUS_CHARACTERISTIC_UUID, 0x32, 0, 0x08, 0x02, '0');
        receiver.onReceive(app, plain);
        receiver.onReceive(app, frame(drive.getDeviceAddress(), SampleGattAttributes.SECURE_STATUS_CHARACTERISTIC_UUID, 0x1A, 0, 0x08, 0));
        receiver.onReceive(app, frame(drive.getDeviceAddress(), SampleGattAttributes.STATUS_CHARACTERISTIC_UUID, 0x32, 0, 0x08));
        receiver.onReceive(app, frame("DA:7A:00:00:00:02", SampleGattAttributes.STATUS_CHARACTERISTIC_UUID, 0x32, 0, 0x08, 0x02));
        assertEquals(List.of("statusCharacteristics", "commandGetPackageDescription",
                "secureStatusCharacteristics", "commandChangeSetPassword"), calls);

        calls.clear();
        // An action intent carries only the address, and it is routed to the one listener method
        // that matches its action.
        receiver.onReceive(app, new Intent("com.renranor.datalockadmin.ACTION_START_CREATE_PASSWORD_ADMIN")
                .putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", drive.getDeviceAddress()));
        assertEquals(List.of("actionStartCreatingAdminPassword"), calls);
    }

    /**
     * Each int is cut to its low byte, so a value above 0x7F would become a negative byte. The
     * same bytes are sent twice, as hex text from AppConstants.bytesToHex and as the raw array.
     */
    private static Intent frame(String address, String uuid, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return new Intent("com.renranor.datalock_bt.ACTION_DATA_AVAILABLE")
                .putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", address)
                .putExtra("com.renranor.datalock_bt.EXTRA_UUID", uuid)
                .putExtra("com.renranor.datalock_bt.EXTRA_DATA", AppConstants.bytesToHex(bytes))
                .putExtra("com.renranor.datalock_bt.EXTRA_DATA_BYTES", bytes);
    }
}
