/*
 * Robolectric tests that drive the settings screen and the screens it opens, checking that values
 * written through SettingsDataManager appear on screen and that edits made on those screens reach
 * the store. Most tests start the screen with launchSettings to keep its controller, open a
 * sub-screen with open, act on it, and then pause and resume the controller so the settings screen
 * shows the stored values again. Toast texts come from clickForToast, list marks from isMarked,
 * and stored values from store() or pin(). Several tests assume the store starts from the defaults
 * the first test checks, such as the password 11223344 and the Never timings.
 */
package com.renranor.datalockadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.frontendcomponents.activities.ProvisioningActivity;
import com.renranor.datalockadmin.frontendcomponents.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Robolectric runs the activities, views and dialogs on the JVM, so clicks and lifecycle steps
 * here are synchronous calls rather than real touches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Rm-enforced comes first, and it is the one switch that starts checked in
     * switchesAreStoredAtOnce. A click there therefore turns it off while the other four clicks
     * turn theirs on.
     */
    private static final int[] SWITCHES = {R.id.rm_enforced_switch_settings_activity,
            R.id.step_away_switch_settings_activity, R.id.read_only_switch_settings_activity,
            R.id.remember_password_switch_settings_activity, R.id.touch_id_switch_settings_activity};

    /**
     * The Robolectric application, used to build the launch intent and to reach the
     * SettingsDataManager instances.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. The default values the tests assert depend on whatever state
     * AppHost.prepare leaves behind.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    /** Stored values appear on the settings screen in their display formats. */
    @Test
    public void settingsScreenShowsStoredValues() {
        ActivityController<SettingsActivity> controller = launchSettings();
        Activity settings = controller.get();
        // Fresh defaults: timings read Never, the keypad counter reads Unlimited, unset PINs read
        // Set Pin, and the user password is shown in plain text.
        assertEquals("Never", text(settings, R.id.tv_AutoLock_Timing));
        assertEquals("Unlimited", text(settings, R.id.tv_unlock_keypad_counter));
        assertEquals("Never", text(settings, R.id.tv_dek_purge_delay));
        assertEquals("Set Pin", text(settings, R.id.tv_self_distruct_pin));
        assertEquals("Set Pin", text(settings, R.id.tv_recovery_pin));
        assertEquals("11223344", text(settings, R.id.user_password_invisibility_settings_activity));
        for (int id : SWITCHES) {
            assertFalse(((CompoundButton) settings.findViewById(id)).isChecked());
        }

        // These writes go straight to the store, bypassing the UI. The pause and resume below is
        // what makes the screen reread them.
        SettingsDataManager store = store();
        store.setChangedName("Office drive");
        store.setInActivityTimeout(1);
        store.setUnlockKeypadCounter(5);
        store.setDEKPurgeDelay(10);
        store.setSelfDestructPin("1234567");
        store.setRecoveryPin("7654321");
        store.setRmEnforced(true);
        store.setStepAwayAutoLock(true);
        store.setReadOnly(true);
        store.setRememberPassword(true);
        store.setTouchIDProhibited(true);
        controller.pause().resume();
        assertEquals("Office drive", text(settings, R.id.drive_name_text_view_settings_activity));
        // A timeout of 1 shows as the singular "1 Minute", while 15 later shows as "15 Minutes",
        // so the two checks cover both forms of the word.
        assertEquals("1 Minute", text(settings, R.id.tv_AutoLock_Timing));
        assertEquals("5", text(settings, R.id.tv_unlock_keypad_counter));
        // Unlike the timeout, the DEK purge delay of 10 is shown as the bare number with no unit.
        assertEquals("10", text(settings, R.id.tv_dek_purge_delay));
        assertEquals("1234567", text(settings, R.id.tv_self_distruct_pin));
        assertEquals("7654321", text(settings, R.id.tv_recovery_pin));
        for (int id : SWITCHES) {
            assertTrue(((CompoundButton) settings.findViewById(id)).isChecked());
        }

        store().setInActivityTimeout(15);
        controller.pause().resume();
        assertEquals("15 Minutes", text(settings, R.id.tv_AutoLock_Timing));
    }

    /**
     * Each switch tap is stored at once and a new settings screen shows it. In remote-management
     * mode all five are visible; rm-enforced is set again by a new task-root screen of that mode.
     */
    @Test
    public void switchesAreStoredAtOnce() {
        // Launching with the isRmEnforce extra set to true makes rm-enforced true in the store
        // before any tap.
        Activity settings = AppHost.launch(new Intent().putExtra("isRmEnforce", true));
        assertTrue(store().getRmEnforced());
        for (int id : SWITCHES) {
            // Each click flips one switch. Rm-enforced goes from true to false and the other four
            // go from false to true, and each change is stored immediately.
            settings.findViewById(id).performClick();
        }
        SettingsDataManager store = store();
        assertFalse(store.getRmEnforced());
        assertTrue(store.getStepAwayAutoLock());
        assertTrue(store.getReadOnly());
        assertTrue(store.getRememberPassword());
        assertTrue(store.getTouchIDProhibited());

        // The second launch sets rm-enforced back to true, so all five switches show as checked,
        // including the one the loop just turned off.
        Activity again = AppHost.launch(new Intent().putExtra("isRmEnforce", true));
        for (int id : SWITCHES) {
            assertTrue(((CompoundButton) again.findViewById(id)).isChecked());
        }
    }

    /** Short or mismatching admin passwords are refused; a good one reaches the summary. */
    @Test
    public void changeAdminPassword() {
        ActivityController<SettingsActivity> controller = launchSettings();
        Activity change = open(controller.get(), R.id.change_admin_password_linear_layout_settings_activity);
        EditText password = change.findViewById(R.id.et_NewPassword);
        EditText confirm = change.findViewById(R.id.et_confirmNewPassword);
        View save = change.findViewById(R.id.btn_ChangePassword);

        // The padded text is ten characters long but six once trimmed. The expected length error
        // therefore implies that the screen trims before it checks the 7-character minimum.
        password.setText("  abc123  ");
        confirm.setText("  abc123  ");
        // Both refusals give the same toast text, so the field errors are what tell the two cases
        // apart.
        assertEquals("Password didn't match", clickForToast(save));
        assertEquals("The password must be at least 7 characters long.", String.valueOf(password.getError()));

        password.setText("secret12");
        confirm.setText("secret13");
        assertEquals("Password didn't match", clickForToast(save));
        assertNull(password.getError());
        assertEquals("The passwords don't match.", String.valueOf(confirm.getError()));
        // After either refusal, the stored admin password is still the default.
        assertEquals("11223344", store().getDefaultAdminPassword());

        confirm.setText("secret12");
        save.performClick();
        assertTrue(change.isFinishing());
        assertEquals("secret12", store().getDefaultAdminPassword());
        // Saving finishes the change screen and starts SettingsActivity. Delivering that intent
        // through newIntent to the existing controller stands in for returning to the screen that
        // is already open.
        Intent back = shadowOf(change).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), back.getComponent().getClassName());
        controller.pause().newIntent(back).resume();
        AppHost.idle();

        controller.get().findViewById(R.id.confirm_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(" - Admin password: secret12",
                text(dialog.findViewById(R.id.setting_dialog_admin_pass_text_view)));

        // A fresh launch does not reset the admin password that was saved.
        AppHost.launch(null);
        assertEquals("secret12", store().getDefaultAdminPassword());
    }

    /**
     * A wrong old password or empty new ones give the incorrect-password toast, mismatching ones
     * their own; a match is stored and shown, also by a new settings screen.
     */
    @Test
    public void changeUserPassword() {
        ActivityController<SettingsActivity> controller = launchSettings();
        Activity change = open(controller.get(), R.id.change_user_password_linear_layout_settings_activity);
        EditText old = change.findViewById(R.id.et_oldPassword);
        EditText password = change.findViewById(R.id.et_NewPassword);
        EditText confirm = change.findViewById(R.id.et_confirmNewPassword);
        View save = change.findViewById(R.id.btn_ChangePassword);

        // The old password is correct here, but the new fields are empty, and that still gives the
        // incorrect-password toast.
        old.setText("11223344");
        assertEquals("Incorrect Password", clickForToast(save));
        old.setText("11223345");
        password.setText("user1234");
        confirm.setText("user1234");
        assertEquals("Incorrect Password", clickForToast(save));
        assertEquals("11223344", store().getUserPassword());

        old.setText("11223344");
        confirm.setText("user1235");
        // With the old password correct, a mismatch gets its own toast text instead of the
        // incorrect-password one.
        assertEquals("The passwords don't match.", clickForToast(save));
        assertEquals("11223344", store().getUserPassword());

        confirm.setText("user1234");
        save.performClick();
        assertTrue(change.isFinishing());
        assertEquals("user1234", store().getUserPassword());
        controller.pause().resume();
        // The settings screen shows the user password in plain text, both after a resume and on a
        // new launch.
        assertEquals("user1234", text(controller.get(), R.id.user_password_invisibility_settings_activity));
        assertEquals("user1234", text(AppHost.launch(null), R.id.user_password_invisibility_settings_activity));
    }

    /**
     * Verifies that a typed name is stored when saved and appears on the settings screen after a
     * resume.
     */
    @Test
    public void changeDriveName() {
        ActivityController<SettingsActivity> controller = launchSettings();
        Activity change = open(controller.get(), R.id.change_drive_name_linear_layout_settings_activity);
        ((EditText) change.findViewById(R.id.et_ChangeName)).setText("Travel drive");
        change.findViewById(R.id.btn_changeName).performClick();
        assertTrue(change.isFinishing());
        assertEquals("Travel drive", store().getChangedName());
        controller.pause().resume();
        assertEquals("Travel drive", text(controller.get(), R.id.drive_name_text_view_settings_activity));
    }

    /** Each list screen marks the stored value; a tap on another row stores it and moves the mark. */
    @Test
    public void listScreensStoreTappedValue() {
        // These stored values decide which row is marked when each list opens. The test expects a
        // timeout of 5 at row 3, a counter of 10 at row 3, and a delay of 2 at row 2.
        store().setInActivityTimeout(5);
        store().setUnlockKeypadCounter(10);
        store().setDEKPurgeDelay(2);
        int[] rows = {R.id.change_inactivity_timeout_linear_layout_settings_activity,
                R.id.unlock_keypad_counter_linear_layout_settings_activity,
                R.id.dek_purge_delay_linear_layout_settings_activity};
        int[] labels = {R.id.tv_AutoLock_Timing, R.id.tv_unlock_keypad_counter, R.id.tv_dek_purge_delay};
        // Each array is read by the same index i, so the entries for the timeout, the counter and
        // the delay must stay in the same order across rows, labels, storedRow, newValue, shown
        // and getters.
        int[] storedRow = {3, 3, 2};
        // Tapping row 1 stores 1 for the timeout, 3 for the counter and 1 for the delay. On screen
        // these show as "1 Minute", "3" and "1".
        int[] newValue = {1, 3, 1};
        String[] shown = {"1 Minute", "3", "1"};
        List<ToIntFunction<SettingsDataManager>> getters = List.of(SettingsDataManager::getInActivityTimeout,
                SettingsDataManager::getUnlockKeypadCounter, SettingsDataManager::getDEKPurgeDelay);

        ActivityController<SettingsActivity> controller = launchSettings();
        for (int i = 0; i < rows.length; i++) {
            Activity list = open(controller.get(), rows[i]);
            ListView listView = list.findViewById(R.id.lvc_timing);
            assertTrue(isMarked(listView, storedRow[i]));
            // Row 1 must start unmarked, so the tap below really moves the mark.
            assertFalse(isMarked(listView, 1));

            // getChildAt takes an index among the visible children, not an adapter position.
            // Subtracting the first visible position converts between them; with position 0 at the
            // top, child 1 is row 1.
            listView.performItemClick(listView.getChildAt(1 - listView.getFirstVisiblePosition()), 1, 1);
            // Lets posted work run before the store and the marks are read.
            AppHost.idle();
            assertEquals(newValue[i], getters.get(i).applyAsInt(store()));
            assertTrue(isMarked(listView, 1));
            assertFalse(isMarked(listView, storedRow[i]));

            controller.pause().resume();
            assertEquals(shown[i], text(controller.get(), labels[i]));
        }
    }

    /** PINs of 7 to 15 characters are stored, other lengths refused; close clears the PIN. */
    @Test
    public void selfDestructAndRecoveryPins() {
        ActivityController<SettingsActivity> controller = launchSettings();
        int[] rows = {R.id.self_distruct_linear_layout_settings_activity, R.id.recovery_pin_linear_layout_settings_activity};
        int[] labels = {R.id.tv_self_distruct_pin, R.id.tv_recovery_pin};
        // The two PINs sit at the accepted limits, 7 and 15 characters. The refused inputs below
        // are an empty string and 6 characters.
        String[] pins = {"1234567", "123456789012345"};
        for (int i = 0; i < rows.length; i++) {
            Activity pinScreen = open(controller.get(), rows[i]);
            EditText entry = pinScreen.findViewById(R.id.edittext_pin_entry);
            View button = pinScreen.findViewById(R.id.btn_pin);
            for (String wrong : new String[]{"", "123456"}) {
                entry.setText(wrong);
                assertEquals("Invalid Pin length.", clickForToast(button));
            }
            // A refused PIN leaves the screen open and the stored PIN empty.
            assertFalse(pinScreen.isFinishing());
            assertEquals("", pin(i));

            entry.setText(pins[i]);
            button.performClick();
            assertTrue(pinScreen.isFinishing());
            assertEquals(pins[i], pin(i));
            controller.pause().resume();
            assertEquals(pins[i], text(controller.get(), labels[i]));

            Activity closing = open(controller.get(), rows[i]);
            Toolbar toolbar = closing.findViewById(R.id.toolbar_pin);
            // Triggers the toolbar's close item directly. The call returns true only when the item
            // was handled, and closing clears the stored PIN back to empty.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_close, 0));
            AppHost.idle();
            assertTrue(closing.isFinishing());
            assertEquals("", pin(i));
            controller.pause().resume();
            assertEquals("Set Pin", text(controller.get(), labels[i]));
        }
    }

    /** Confirm shows the summary; Continue opens provisioning and closes the settings screen. */
    @Test
    public void confirmOpensProvisioning() {
        Activity settings = AppHost.launch(null);
        settings.findViewById(R.id.confirm_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text differs from the screen text: it has a " - " label prefix, and Never is
        // written as NEVER.
        assertEquals(" - User password: 11223344",
                text(dialog.findViewById(R.id.setting_dialog_user_pass_text_view)));
        assertEquals(" - Inactivity auto-lock: NEVER",
                text(dialog.findViewById(R.id.setting_dialog_inactivity_text_view)));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
        // The default passed here is true, so the check fails if the extra is missing, not only if
        // it is true.
        assertFalse(next.getBooleanExtra("isRmEnforce", true));
    }

    /** Starts the launcher activity like AppHost.launch, keeping its controller. */
    private ActivityController<SettingsActivity> launchSettings() {
        // Builds the intent the launcher would use. Keeping the controller lets tests pause,
        // resume and deliver new intents to this one screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        AppHost.idle();
        return controller;
    }

    /**
     * Clicks a row on the screen, takes the intent Robolectric recorded as started, and returns
     * the Activity that AppHost.start gives back for it.
     */
    private static Activity open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        return AppHost.start(shadowOf(from).getNextStartedActivity());
    }

    private static String clickForToast(View view) {
        // Clearing the recorded toasts first keeps a toast from an earlier click from being
        // returned as this click's result.
        ShadowToast.reset();
        view.performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean isMarked(ListView listView, int position) {
        // Converts the adapter position to a child index the same way as the tap in
        // listScreensStoreTappedValue. For a row that is not on screen, getChildAt returns null
        // and this throws.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        return row.findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE;
    }

    private String pin(int kind) {
        // Reads through an instance obtained with a fixed string as the second argument, whereas
        // store() passes null.
        SettingsDataManager store = SettingsDataManager.getInstance(app, "renranor");
        return kind == 0 ? store.getSelfDestructPin() : store.getRecoveryPin();
    }

    private SettingsDataManager store() {
        return SettingsDataManager.getInstance(app, null);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
