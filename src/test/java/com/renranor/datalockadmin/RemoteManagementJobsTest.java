package com.renranor.datalockadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renranor.datalock_resources.utils.Preferences;
import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.frontendcomponents.activities.ProvisioningActivity;
import com.renranor.standin.drive.DriveHost;
import com.renranor.standin.drive.StandInDrive;
import com.renranor.standin.server.RemoteManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteManagementJobsTest {
    /**
     * The login that registeredDriveGetsTheServersAdminPassword expects to find in the server's
     * record; refusedLookupIsShownAndNothingIsReset overwrites it with an empty string before
     * expecting "Login failed".
     */
    private static final String LOGIN = "admin@example.com";
    /**
     * Robolectric's application for the running test, used for preferences, the settings store and
     * string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in setUp; serverDownShowsCheckInternet stops it early, and tearDown then calls
     * stop on it a second time.
     */
    private RemoteManagementServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Written before any screen opens; the value stored here is what the server's record
        // carries once the app registers a drive.
        Preferences.setValue(app, "STR_USERNAME", LOGIN);
        server = new RemoteManagementServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppHost.closeAll();
    }

    /** In this mode the settings screen shows the remote-management card, hides the admin row and turns rm-enforced on. */
    @Test
    public void settingsScreenInRemoteManagementMode() {
        // Launching with the extra opens the settings screen, the first step of the app's start.
        Activity settings = AppHost.launch(remoteManagement());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.card_view_remote_management).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.change_admin_password_linear_layout_settings_activity).getVisibility());
        // The flag is read from the store under the null key, the same store the provisioning
        // tests set their options in.
        assertTrue(SettingsDataManager.getInstance(app, null).getRmEnforced());

        // Confirm opens an alert whose positive button continues; idling lets the start of the
        // next activity be recorded.
        settings.findViewById(R.id.confirm_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
        // The mode is passed on to the provisioning screen as the same isRmEnforce extra.
        assertTrue(next.getBooleanExtra("isRmEnforce", false));
    }

    /** A drive registered on the server is provisioned with the server's admin password and registered again. */
    @Test
    public void registeredDriveGetsTheServersAdminPassword() {
        StandInDrive drive = StandInDrive.provisionedLocked("RM100001", "Srv7Pass");
        // Registered before the app opens, without a login, so the lookup that follows the device
        // ID already finds this record.
        server.register(drive.getSerial(), drive.getDeviceId(), "Srv7Pass");
        ProvisioningActivity provisioning = AppHost.openProvisioning(remoteManagement());
        DriveHost.install(drive);
        // Presses the positive button of the dialog that follows the device ID entry, then waits
        // up to 60 seconds for the row's success mark.
        dialogAfterDeviceId(provisioning, drive).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSuccess(provisioning, drive);

        assertEquals("Srv7Pass", drive.getAdminPassword());
        // The record existed from the start without this login, so waiting until it carries LOGIN
        // shows that the app registered the drive again.
        AppHost.waitFor(() -> LOGIN.equals(server.lookup(drive.getSerial()).login), 20);
        RemoteManagementServer.Drive registered = server.lookup(drive.getSerial());
        assertEquals(drive.getDeviceId(), registered.deviceId);
        assertEquals("Srv7Pass", registered.adminPassword);
    }

    /** A lookup that the server refuses is shown, and the drive is neither reset nor given a new admin password. */
    @Test
    public void refusedLookupIsShownAndNothingIsReset() {
        // Overrides the login from setUp for this test only; setUp writes it again before the next
        // test.
        Preferences.setValue(app, "STR_USERNAME", "");
        StandInDrive drive = StandInDrive.provisionedLocked("RM100005", "Adm1nPwd");
        ProvisioningActivity provisioning = AppHost.openProvisioning(remoteManagement());
        DriveHost.install(drive);
        AlertDialog refusal = dialogAfterDeviceId(provisioning, drive);
        assertEquals("Login failed", ((android.widget.TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(drive.isBlank());
        assertEquals("Adm1nPwd", drive.getAdminPassword());
    }

    /** A blank drive the server doesn't know gets a random seven-character admin password, then is registered. */
    @Test
    public void unknownBlankDriveGetsRandomPasswordAndIsRegistered() {
        // A blank drive needs no device ID, so a plain tap in tap starts provisioning.
        StandInDrive drive = StandInDrive.blank("RM100002");
        ProvisioningActivity provisioning = AppHost.openProvisioning(remoteManagement());
        DriveHost.install(drive);
        tap(provisioning, drive);
        waitForSuccess(provisioning, drive);

        assertEquals(7, drive.getAdminPassword().length());
        // The same two rules that RulesTest checks on AppConstants.getRandomPassword: seven
        // characters, and hasConsecutiveCharacters false.
        assertFalse(ProvisioningActivity.hasConsecutiveCharacters(drive.getAdminPassword()));
        // In this mode the drive itself is marked remote-enforced, while plain provisioning leaves
        // isRemoteEnforced false.
        assertTrue(drive.isRemoteEnforced());
        // The server has no record for this drive until the app registers it, and lookup returns
        // null before that, so this polls for up to 20 seconds.
        AppHost.waitFor(() -> server.lookup(drive.getSerial()) != null, 20);
        RemoteManagementServer.Drive registered = server.lookup(drive.getSerial());
        assertEquals(drive.getDeviceId(), registered.deviceId);
        assertEquals(drive.getAdminPassword(), registered.adminPassword);
    }

    /** With the server down the check-internet toast shows and nothing is provisioned. */
    @Test
    public void serverDownShowsCheckInternet() throws Exception {
        // Stopped before the drive is installed, so the app's server call after the tap cannot be
        // answered.
        server.stop();
        StandInDrive drive = StandInDrive.blank("RM100003");
        ProvisioningActivity provisioning = AppHost.openProvisioning(remoteManagement());
        DriveHost.install(drive);
        tap(provisioning, drive);

        // The expected text is read from the app's string resource instead of being written out,
        // so it follows the resource.
        String checkInternet = app.getString(R.string.check_internet);
        // The toast may come after the tap returns, so the latest toast is polled for up to 30
        // seconds.
        AppHost.waitFor(() -> checkInternet.equals(ShadowToast.getTextOfLatestToast()), 30);
        assertTrue(drive.isBlank());
        assertNull(drive.getAdminPassword());
    }

    /** A drive that enforces remote management, tapped in the plain mode, gets the warning. */
    @Test
    public void remoteEnforcedDriveIsRefusedInPlainMode() {
        StandInDrive drive = StandInDrive.provisionedLocked("RM100004", "Adm1nPwd").enforceRemoteManagement();
        ProvisioningActivity provisioning = AppHost.openProvisioning(null);
        DriveHost.install(drive);
        tap(provisioning, drive);

        // Read right after the tap with no wait, so the warning must already be showing when tap
        // returns.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertEquals(app.getString(R.string.Alert_Cant_Provisioned_RM_Drive),
                ((android.widget.TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertFalse(drive.hasSession());
    }

    /**
     * The extra that selects remote-management mode; tests of the plain mode pass null to
     * openProvisioning instead.
     */
    private static Intent remoteManagement() {
        return new Intent().putExtra("isRmEnforce", true);
    }

    /** Waits until the drive's row shows its state, then taps it. */
    private static void tap(ProvisioningActivity provisioning, StandInDrive drive) {
        // The expected status is chosen from the drive's own blank flag, so one helper serves
        // blank and locked drives. A drive that is provisioned but unlocked would never match, and
        // the wait fails after 20 seconds.
        String state = provisioning.getString(drive.isBlank() ? R.string.Status_Blank : R.string.Status_Locked);
        AppHost.waitFor(() -> state.equals(AppHost.status(provisioning, drive.getMacAddress())), 20);
        AppHost.row(provisioning, drive.getMacAddress()).findViewById(R.id.ll_cv).performClick();
    }

    /** Taps the drive, enters its device ID and returns the dialog that follows. */
    private static AlertDialog dialogAfterDeviceId(ProvisioningActivity provisioning, StandInDrive drive) {
        tap(provisioning, drive);
        // Any showing dialog counts as the device-ID entry, so the tap must be the first action in
        // the test to open one.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20);
        AlertDialog deviceIdDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) deviceIdDialog.findViewById(R.id.et_general)).setText(drive.getDeviceId());
        deviceIdDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a showing dialog other than the entry itself: the choice dialog when the
        // lookup succeeds, the refusal when it does not.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != deviceIdDialog && ShadowDialog.getLatestDialog().isShowing(), 30);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Allows 60 seconds, the longest wait in this class.
     */
    private static void waitForSuccess(ProvisioningActivity provisioning, StandInDrive drive) {
        AppHost.waitFor(() -> AppHost.succeeded(provisioning, drive.getMacAddress()), 60);
    }
}
