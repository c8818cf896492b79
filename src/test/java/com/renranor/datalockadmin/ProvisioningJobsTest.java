package com.renranor.datalockadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.renranor.datalock_resources.services.BluetoothScanQueueService;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.frontendcomponents.activities.HelpActivity;
import com.renranor.datalockadmin.frontendcomponents.activities.ProvisioningActivity;
import com.renranor.datalockadmin.frontendcomponents.activities.UnlockActivity;
import com.renranor.standin.drive.DriveHost;
import com.renranor.standin.drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningJobsTest {
    private static final String PASSWORD = "11223344";

    private final List<DriveHost> hosts = new ArrayList<>();
    private BluetoothScanQueueService service;
    private ProvisioningActivity screen;

    @Before
    public void setUp() {
        service = AppHost.prepare();
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    /** With no drive in range the "no drive" text shows; drives in range appear with their state. */
    @Test
    public void scan() {
        startApp();
        TextView noDrive = screen.findViewById(R.id.tv_noDriveData);
        assertTrue(noDrive.isShown());
        assertEquals("No drive found", noDrive.getText().toString());

        StandInDrive blank = StandInDrive.blank("SCANBLK1");
        StandInDrive locked = StandInDrive.provisionedLocked("SCANLCK1", "scan1234");
        hosts.add(DriveHost.install(blank));
        hosts.add(DriveHost.install(locked));
        waitFor(() -> "Not provisioned".equals(status(blank)) && "Locked".equals(status(locked)));
        for (StandInDrive drive : new StandInDrive[]{blank, locked}) {
            assertEquals("DataLock", text(row(drive), R.id.tv_DeviceName));
            assertEquals(drive.getMacAddress(), text(row(drive), R.id.tv_DeviceAddress));
        }
        assertFalse(noDrive.isShown());
    }

    /** A tap provisions a blank drive with the passwords and settings chosen before. */
    @Test
    public void provisionBlankDrive() {
        store().setInActivityTimeout(5);
        store().setReadOnly(true);
        StandInDrive drive = StandInDrive.blank("BLNK0002");
        startApp(drive);
        waitFor(() -> "Not provisioned".equals(status(drive)));
        tap(drive);
        waitFor(() -> succeeded(drive));
        waitFor(() -> (drive.isLocked() ? "Locked" : "Unlocked").equals(status(drive)));
        assertEquals("Serial No: SNBLNK0002", text(row(drive), R.id.tv_new_serial_no));
        assertTrue(drive.hasSession());
        assertFalse(drive.isBlank());
        assertEquals(PASSWORD, drive.getAdminPassword());
        assertEquals(PASSWORD, drive.getUserPassword());
        assertFalse(drive.isRemoteEnforced());
        assertTrue(drive.isAuthenticated());
        assertEquals(5, drive.getInactivityMinutes());
        assertTrue(drive.isReadOnly());
        assertEquals(0x18, drive.getAppData());

        // The row, bound again to a drive whose serial has not come yet, shows no serial.
        service.getDeviceList().get(0).setSerialNumber("");
        screen.notifyDataSetChanged();
        AppHost.idle();
        assertEquals("", text(row(drive), R.id.tv_new_serial_no));
    }

    /** A serial of more than 16 characters becomes the drive's name, sent in two chunks. */
    @Test
    public void longSerialBecomesTheName() {
        StandInDrive drive = new StandInDrive("LONG0010", "SN-LONG0010-000042", "DA:7A:00:00:00:10", "DataLock").provision("long1234");
        startApp(drive);
        resetAndProvision(drive, dialogAfter(() -> enterDeviceId(deviceIdEntry(drive), "LONG0010")));
        assertEquals("SN-LONG0010-000042", drive.getName());
    }

    /** In a list scrolled past its first row, a drive's progress and success show on its own row. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void provisionInScrolledList() {
        StandInDrive first = StandInDrive.blank("SCRL0012");
        StandInDrive second = StandInDrive.blank("SCRL1012");
        startApp(first, second);
        RecyclerView list = screen.findViewById(R.id.rv_deviceList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.scrollToPosition(1);
        StandInDrive shown = first.getMacAddress().equals(service.getDeviceList().get(1).getDeviceAddress()) ? first : second;
        waitFor(() -> "Not provisioned".equals(status(shown)));
        assertNull(row(shown == first ? second : first));
        tap(shown);
        waitFor(() -> succeeded(shown));
        assertEquals("Serial No: " + shown.getSerial(), text(row(shown), R.id.tv_new_serial_no));
    }

    /**
     * A locked drive asks for its device ID: an empty entry disconnects, a wrong one is refused,
     * the right one leads to Reset, and the next tap provisions it with every setting.
     */
    @Test
    public void provisionWithReset() {
        store().setUnlockKeypadCounter(5);
        store().setDEKPurgeDelay(10);
        pins().setSelfDestructPin("1234567");
        pins().setRecoveryPin("7654321");
        StandInDrive drive = StandInDrive.provisionedLocked("RSET0003", "rset1234");
        startApp(drive);
        waitFor(() -> "Locked".equals(status(drive)));

        AlertDialog empty = dialogAfter(() -> tap(drive));
        ImageView image = empty.findViewById(R.id.package_description_image_view_scan_activity);
        assertEquals(R.drawable.package_description_image_0, shadowOf(image.getDrawable()).getCreatedFromResId());
        ShadowToast.reset();
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Please enter a valid device ID.", ShadowToast.getTextOfLatestToast());
        assertFalse(hosts.get(0).isConnected());
        waitFor(() -> "Disconnected".equals(status(drive)));

        AlertDialog refusal = dialogAfter(() -> enterDeviceId(deviceIdEntry(drive), "WRONG003"));
        assertEquals("Encryption Failed", title(refusal));
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(drive.hasSession());
        assertFalse(hosts.get(0).isConnected());
        waitFor(() -> "Disconnected".equals(status(drive)));

        AlertDialog choice = dialogAfter(() -> enterDeviceId(deviceIdEntry(drive), "RSET0003"));
        assertEquals("Drive Already Provisioned", title(choice));
        assertTrue(drive.hasSession());
        assertEquals("Serial No: SNRSET0003", text(row(drive), R.id.tv_new_serial_no));
        resetAndProvision(drive, choice);
        assertEquals(PASSWORD, drive.getAdminPassword());
        assertEquals(PASSWORD, drive.getUserPassword());
        assertEquals("SNRSET0003", drive.getName());
        assertEquals(5, drive.getKeypadCounter());
        assertEquals(10, drive.getDekPurgeDelay());
        assertEquals("1234567", drive.getSelfDestructPin());
        assertEquals("7654321", drive.getRecoveryPin());
    }

    /**
     * "Keep Data" opens the unlock screen: an empty password marks the field, a wrong one shows
     * the attempts left, the right one closes the screen and provisioning goes on.
     */
    @Test
    public void provisionWithoutReset() {
        StandInDrive drive = StandInDrive.provisionedLocked("KEEP0004", "keep1234");
        startApp(drive);
        ShadowActivity.IntentForResult request = openUnlockScreen(drive);
        UnlockActivity unlock = (UnlockActivity) AppHost.start(request.intent);
        EditText password = unlock.findViewById(R.id.et_Password);
        View button = unlock.findViewById(R.id.ib_Unlock);

        button.performClick();
        assertEquals("Please enter the password.", String.valueOf(password.getError()));

        password.setText("wrong123");
        AlertDialog alert = dialogAfter(() -> {
            button.performClick();
            answerAfter(() -> drive.getWrongPasswordCounter() == 9);
        });
        assertEquals("Incorrect Password", title(alert));
        assertTrue(message(alert).startsWith("Incorrect password. 9 attempts remaining."));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        password.setText("keep1234");
        button.performClick();
        returnResult(request, unlock);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        waitFor(() -> succeeded(drive));
        assertEquals(PASSWORD, drive.getAdminPassword());
        assertEquals(PASSWORD, drive.getUserPassword());
        assertTrue(drive.isAuthenticated());
    }

    /** The unlock screen's reset link asks for confirmation and the device ID, then resets. */
    @Test
    public void resetFromUnlockScreen() {
        StandInDrive drive = StandInDrive.provisionedLocked("UNRS0005", "unrs1234");
        startApp(drive);
        UnlockActivity unlock = (UnlockActivity) AppHost.start(openUnlockScreen(drive).intent);
        AlertDialog confirm = dialogAfter(unlock.findViewById(R.id.tv_reset_device)::performClick);
        assertEquals("Reset", title(confirm));
        AlertDialog entry = dialogAfter(confirm.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
        enterDeviceId(entry, "UNRS0005");
        waitFor(drive::isBlank);
        assertNull(drive.getAdminPassword());
    }

    /** A swipe and Lock lock a provisioned drive; its row shows Locked and keeps its success mark, with no dialog left open. */
    @Test
    public void lock() {
        StandInDrive drive = provisionedUnlocked("LOCK0006");
        assertEquals("Unlocked", status(drive));
        swipeAndClick(drive, R.id.fl_LockDevice);
        waitFor(() -> drive.isLocked() && "Locked".equals(status(drive)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(succeeded(drive));
    }

    /**
     * A swipe and Delete, after the confirmation, disconnect the drive and remove its row; the
     * drive left in the list can still be provisioned.
     */
    @Test
    public void delete() {
        StandInDrive drive = provisionedUnlocked("DELE0007");
        StandInDrive other = StandInDrive.blank("DELE1007");
        hosts.add(DriveHost.install(other));
        waitFor(() -> "Not provisioned".equals(status(other)));
        AlertDialog confirm = dialogAfter(() -> swipeAndClick(drive, R.id.fl_DeleteDevice));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !hosts.get(0).isConnected() && row(drive) == null);
        tap(other);
        waitFor(() -> succeeded(other));
    }

    /** Leaving the app while a drive is being provisioned stops the service's timers. */
    @Test
    public void leavingStopsTheTimers() {
        StandInDrive drive = StandInDrive.blank("TIMR0011");
        startApp(drive);
        waitFor(() -> "Not provisioned".equals(status(drive)));
        tap(drive);
        assertFalse(service.timeOutTimerMap.isEmpty());
        AppHost.closeAll();
        assertTrue(service.timeOutTimerMap.isEmpty());
    }

    /** A disconnect that reaches the unlock screen before its service connection is ignored. */
    @Test
    public void unlockScreenBeforeItsService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothScanQueueService.class));
        Activity unlock = AppHost.start(new Intent(app, UnlockActivity.class).putExtra("Mac", "DA:7A:00:00:00:13"));
        app.sendBroadcast(new Intent("com.renranor.datalock_bt.ACTION_GATT_DISCONNECTED")
                .putExtra("com.renranor.datalock_bt.EXTRA_ADDRESS", "DA:7A:00:00:00:13"));
        AppHost.idle();
        assertFalse(unlock.isFinishing());
    }

    /** With Bluetooth off every row shows Disconnected; on again, the drives reconnect. */
    @Test
    public void bluetoothOffAndOn() {
        StandInDrive blank = StandInDrive.blank("BTOF0008");
        StandInDrive locked = StandInDrive.provisionedLocked("BTOF1008", "btof1234");
        startApp(blank, locked);
        waitFor(() -> "Not provisioned".equals(status(blank)) && "Locked".equals(status(locked)));
        hosts.get(0).setBluetoothEnabled(false);
        waitFor(() -> "Disconnected".equals(status(blank)) && "Disconnected".equals(status(locked)));
        assertFalse(hosts.get(0).isConnected() || hosts.get(1).isConnected());

        hosts.get(0).setBluetoothEnabled(true);
        waitFor(() -> hosts.get(0).isConnected() && hosts.get(1).isConnected()
                && "Not provisioned".equals(status(blank)) && "Locked".equals(status(locked)));
    }

    /** The help menu opens the help screen from the provisioning and the unlock screens. */
    @Test
    public void help() {
        StandInDrive drive = StandInDrive.provisionedLocked("HELP0009", "help1234");
        startApp(drive);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_help));
        assertEquals(HelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        UnlockActivity unlock = (UnlockActivity) AppHost.start(openUnlockScreen(drive).intent);
        Toolbar toolbar = unlock.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_help, 0));
        Activity help = AppHost.start(shadowOf(unlock).getNextStartedActivity());
        assertTrue(help instanceof HelpActivity);
        assertTrue(AppHost.visibleTexts(help.getWindow().getDecorView()).get(0).startsWith("DataLock Admin sets up"));
    }

    /** The first back only warns; the second leaves the provisioning screen. */
    @Test
    public void backTwiceLeaves() {
        startApp();
        ShadowToast.reset();
        screen.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * Settings screen, Confirm, Continue: the provisioning screen, with the drives in range. They
     * advertise again once it listens, as a drive keeps advertising until it is connected.
     */
    private void startApp(StandInDrive... drives) {
        for (StandInDrive drive : drives) {
            hosts.add(DriveHost.install(drive));
        }
        screen = AppHost.openProvisioning(null);
        hosts.forEach(DriveHost::advertise);
    }

    /** A locked drive provisioned through the unlock screen; it ends unlocked. */
    private StandInDrive provisionedUnlocked(String deviceId) {
        StandInDrive drive = StandInDrive.provisionedLocked(deviceId, "pass1234");
        startApp(drive);
        ShadowActivity.IntentForResult request = openUnlockScreen(drive);
        UnlockActivity unlock = (UnlockActivity) AppHost.start(request.intent);
        ((EditText) unlock.findViewById(R.id.et_Password)).setText("pass1234");
        unlock.findViewById(R.id.ib_Unlock).performClick();
        returnResult(request, unlock);
        waitFor(() -> succeeded(drive));
        return drive;
    }

    /** Tap, the right device ID and "Keep Data": the request that starts the unlock screen. */
    private ShadowActivity.IntentForResult openUnlockScreen(StandInDrive drive) {
        AlertDialog choice = dialogAfter(() -> enterDeviceId(deviceIdEntry(drive), drive.getDeviceId()));
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UnlockActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** Once the unlock screen finishes, its result goes back and it is destroyed, as Android does. */
    private void returnResult(ShadowActivity.IntentForResult request, UnlockActivity unlock) {
        waitFor(unlock::isFinishing);
        shadowOf(screen).receiveResult(request.intent, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(unlock);
    }

    /** "Reset" in the choice dialog: the drive shows as not provisioned, and a tap provisions it. */
    private void resetAndProvision(StandInDrive drive, AlertDialog choice) {
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        answerAfter(drive::isBlank);
        waitFor(() -> "Not provisioned".equals(status(drive)));
        tap(drive);
        waitFor(() -> succeeded(drive));
    }

    /** The device-ID dialog of a tap on the drive, once it advertises again and is connected. */
    private AlertDialog deviceIdEntry(StandInDrive drive) {
        hosts.stream().filter(host -> host.drive() == drive).forEach(DriveHost::advertise);
        waitFor(() -> "Locked".equals(status(drive)));
        AlertDialog entry = dialogAfter(() -> tap(drive));
        assertNotNull(entry.findViewById(R.id.et_general));
        return entry;
    }

    private static void enterDeviceId(AlertDialog entry, String deviceId) {
        ((EditText) entry.findViewById(R.id.et_general)).setText(deviceId);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void tap(StandInDrive drive) {
        row(drive).findViewById(R.id.ll_cv).performClick();
    }

    private void swipeAndClick(StandInDrive drive, int button) {
        SwipeLayout swipe = row(drive).findViewById(R.id.sl_SwipeLayout);
        swipe.open();
        assertTrue(swipe.isOpen());
        row(drive).findViewById(button).performClick();
    }

    /**
     * Once the drive got the write and the app's write task has ended, the main thread runs the
     * drive's answer: on a phone it comes a radio round trip after the write.
     */
    private static void answerAfter(BooleanSupplier received) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30_000;
        while (!received.getAsBoolean() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            LockSupport.parkNanos(1_000_000);
        }
        AppHost.idle();
    }

    /** The new alert dialog that the action leads to. */
    private static AlertDialog dialogAfter(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View row(StandInDrive drive) {
        return AppHost.row(screen, drive.getMacAddress());
    }

    private String status(StandInDrive drive) {
        return AppHost.status(screen, drive.getMacAddress());
    }

    private boolean succeeded(StandInDrive drive) {
        return AppHost.succeeded(screen, drive.getMacAddress());
    }

    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(condition, 30);
    }

    private static String title(AlertDialog dialog) {
        return text(dialog.findViewById(R.id.alertTitle));
    }

    private static String message(AlertDialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static SettingsDataManager store() {
        return SettingsDataManager.getInstance(RuntimeEnvironment.getApplication(), null);
    }

    private static SettingsDataManager pins() {
        return SettingsDataManager.getInstance(RuntimeEnvironment.getApplication(), "renranor");
    }
}
