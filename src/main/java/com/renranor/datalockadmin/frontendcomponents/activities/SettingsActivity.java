/*
 * Admin settings screen for the drive's locking options, backed by SettingsDataManager. Each
 * switch writes its boolean as soon as it is toggled. Tapping a row opens a sub-screen, and
 * onResume reloads every shown value from storage so changes made there appear on return. The
 * "isRmEnforce" intent extra picks between remote-management mode and admin-password mode, and it
 * is passed on to the admin-password and provisioning screens. The confirm button shows a summary
 * of all settings and then moves on to ProvisioningActivity, or returns to it if it already
 * exists.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;
import com.renranor.datalockadmin.number_picker.NumberPicker;

/**
 * The activity is its own click and checked-change listener, so each handler tells its views apart
 * by view id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set when the activity is constructed. Used for the dialog builder, the inflater and the
     * SettingsDataManager instances built with new.
     */
    Context context = SettingsActivity.this;
    TextView adminPasswordTextView, userPasswordTextView, passwordMatchHintTextView, tv_AutoLock_Timing;
    NumberPicker numberPicker;
    SwitchCompat rememberPassword, rmEnforced, readOnly, touchID, stepAway, selfDestructPin, recoveryPin;

    CardView remoteMangCardView;
    TextView remoteManagementTextView, selfDestructTextView, recoveryPinTextView;
    LinearLayout adminPasswordLayout;


    /**
     * Both branches map the same five switch ids to the same setters, passing the new checked
     * state. Any other id is ignored. Each setting is read and written with the same second
     * argument to getInstance in both files, and a new switch should follow that pattern.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.rm_enforced_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), null).setRmEnforced(true);
                    break;
                }
                case R.id.remember_password_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), "renranor").setRememberPassword(true);
                    break;
                }
                case R.id.read_only_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), null).setReadOnly(true);
                    break;
                }
                case R.id.touch_id_switch_settings_activity: {
                    // When this switch is on, the confirmation dialog shows biometrics as
                    // Prohibited.
                    SettingsDataManager.getInstance(getApplicationContext(), "renranor").setTouchIDProhibited(true);
                    break;
                }
                case R.id.step_away_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), "renranor").setStepAwayAutoLock(true);
                    break;
                }
            }
        } else {
            switch (buttonView.getId()) {
                case R.id.rm_enforced_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), null).setRmEnforced(false);
                    break;
                }
                case R.id.remember_password_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), "renranor").setRememberPassword(false);
                    break;
                }
                case R.id.read_only_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), null).setReadOnly(false);
                    break;
                }
                case R.id.touch_id_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), "renranor").setTouchIDProhibited(false);
                    break;
                }
                case R.id.step_away_switch_settings_activity: {
                    SettingsDataManager.getInstance(getApplicationContext(), "renranor").setStepAwayAutoLock(false);
                    break;
                }
            }
        }
    }

    /**
     * Rows open their editors here. AutoLockSettingsActivity serves three settings, picked by
     * "isFrom" as "TimeOut", "KeypadCounter" or "DEK". PinEntryActivity gets "self" or
     * "recovery_pin", and it treats any value other than "self" as the recovery PIN.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_admin_password_linear_layout_settings_activity: {
                if (getIntent() != null) {
                    // Only the admin-password screen receives the mode flag, with false as the
                    // default when the extra is absent.
                    startActivity(new Intent(SettingsActivity.this, ChangeAdminPasswordActivity.class).putExtra("isRmEnforce", getIntent().getBooleanExtra("isRmEnforce", false)));
                }

                break;
            }
            case R.id.change_user_password_linear_layout_settings_activity: {
                startActivity(new Intent(SettingsActivity.this, ChangeUserPasswordActivity.class));
                break;
            }
            case R.id.change_inactivity_timeout_linear_layout_settings_activity: {
                startActivity(new Intent(SettingsActivity.this, AutoLockSettingsActivity.class).putExtra("isFrom", "TimeOut"));
                break;
            }
            case R.id.unlock_keypad_counter_linear_layout_settings_activity: {
                startActivity(new Intent(SettingsActivity.this, AutoLockSettingsActivity.class).putExtra("isFrom", "KeypadCounter"));
                break;
            }
            case R.id.dek_purge_delay_linear_layout_settings_activity: {
                startActivity(new Intent(SettingsActivity.this, AutoLockSettingsActivity.class).putExtra("isFrom", "DEK"));
                break;
            }
            case R.id.self_distruct_linear_layout_settings_activity: {
                startActivity(new Intent(SettingsActivity.this, PinEntryActivity.class).putExtra("isFrom", "self"));
                break;
            }
            case R.id.recovery_pin_linear_layout_settings_activity: {
                startActivity(new Intent(SettingsActivity.this, PinEntryActivity.class).putExtra("isFrom", "recovery_pin"));
                break;
            }
            case R.id.confirm_button: {
                showProvisionSettingDialog();
                break;
            }
            case R.id.change_drive_name_linear_layout_settings_activity: {
                startActivity(new Intent(SettingsActivity.this, ChangeNameActivity.class));
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Stored when none is, through a new SettingsDataManager rather than getInstance. The
        // confirmation dialog reads it back the same way.
        if (new SettingsDataManager(context).getDefaultAdminPassword().isEmpty())
            new SettingsDataManager(context).setDefaultAdminPassword("11223344");
        // Needs the content view set above, and has to run before onResume, which uses the views
        // and switches found there.
        setViewIds();

    }

    /**
     * When this screen is the task's only activity, Back opens ProvisioningActivity with the
     * current mode and closes this screen instead of leaving the task. Otherwise Back behaves
     * normally.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(new Intent(SettingsActivity.this, ProvisioningActivity.class).putExtra("isRmEnforce", getIntent().getBooleanExtra("isRmEnforce", false)));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on every resume, including the return from a sub-screen, so the labels and switches
     * always reflect stored values rather than what was last shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        TextView tv_drive_name = findViewById(R.id.drive_name_text_view_settings_activity);
        tv_drive_name.setText(SettingsDataManager.getInstance(getApplicationContext(), null).getChangedName());

        // This local has the same view id as the field that setViewIds fills, so both point to the
        // same view. The confirmation dialog reads that field's text. Examples: timeout 0 shows
        // Never, 1 shows "1 " plus the singular minute string, 5 shows "5 " plus the plural.
        TextView tv_AutoLock_Timing = findViewById(R.id.tv_AutoLock_Timing);
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getInActivityTimeout() == 0) {
            tv_AutoLock_Timing.setText(getResources().getString(R.string.Never_Title));
        } else if (SettingsDataManager.getInstance(getApplicationContext(), null).getInActivityTimeout() == 1) {
            tv_AutoLock_Timing.setText(SettingsDataManager.getInstance(getApplicationContext(), null).getInActivityTimeout() + " " + getResources().getString(R.string.title_Minute));
        } else {
            tv_AutoLock_Timing.setText(SettingsDataManager.getInstance(getApplicationContext(), null).getInActivityTimeout() + " " + getResources().getString(R.string.title_Minutes));
        }

        TextView tv_unlock_keypad_counter = findViewById(R.id.tv_unlock_keypad_counter);
        // -1 means unlimited. Any other value, including 1, is shown as the bare number.
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getUnlockKeypadCounter() == -1) {
            tv_unlock_keypad_counter.setText(getResources().getString(R.string.Unlimited_Title));
        } else if (SettingsDataManager.getInstance(getApplicationContext(), null).getUnlockKeypadCounter() == 1) {
            tv_unlock_keypad_counter.setText("" + SettingsDataManager.getInstance(getApplicationContext(), null).getUnlockKeypadCounter());
        } else {
            tv_unlock_keypad_counter.setText("" + SettingsDataManager.getInstance(getApplicationContext(), null).getUnlockKeypadCounter());
        }

        TextView tv_dek_purge_delay = findViewById(R.id.tv_dek_purge_delay);
        // -1 means never. Any other value is shown as the bare number.
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getDEKPurgeDelay() == -1) {
            tv_dek_purge_delay.setText(getResources().getString(R.string.Never_Title));
        } else if (SettingsDataManager.getInstance(getApplicationContext(), null).getDEKPurgeDelay() == 1) {
            tv_dek_purge_delay.setText("" + SettingsDataManager.getInstance(getApplicationContext(), null).getDEKPurgeDelay());
        } else {
            tv_dek_purge_delay.setText("" + SettingsDataManager.getInstance(getApplicationContext(), null).getDEKPurgeDelay());
        }

        // An empty stored PIN shows the "Set Pin" prompt. Otherwise the PIN itself is shown.
        if (!SettingsDataManager.getInstance(getApplicationContext(), "renranor").getSelfDestructPin().equals("")) {
            selfDestructTextView.setText(SettingsDataManager.getInstance(getApplicationContext(), "renranor").getSelfDestructPin());
        } else {
            selfDestructTextView.setText("Set Pin");
        }
        if (!SettingsDataManager.getInstance(getApplicationContext(), "renranor").getRecoveryPin().equals("")) {
            recoveryPinTextView.setText(SettingsDataManager.getInstance(getApplicationContext(), "renranor").getRecoveryPin());
        } else {
            recoveryPinTextView.setText("Set Pin");
        }

        // The listeners are already registered, so setChecked triggers onCheckedChanged whenever
        // the state changes, which writes the same value back to storage.
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getReadOnly()) {
            readOnly.setChecked(true);
        } else {
            readOnly.setChecked(false);
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), null).getRmEnforced()) {
            rmEnforced.setChecked(true);
        } else {
            rmEnforced.setChecked(false);
        }

        // Uses the activity as context here, unlike the application context used elsewhere.
        userPasswordTextView.setText(SettingsDataManager.getInstance(SettingsActivity.this, null).getUserPassword());

        if (SettingsDataManager.getInstance(getApplicationContext(), "renranor").getRememberPassword()) {
            rememberPassword.setChecked(true);
        } else {
            rememberPassword.setChecked(false);
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), "renranor").getStepAwayAutoLock()) {
            stepAway.setChecked(true);
        } else {
            stepAway.setChecked(false);
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), "renranor").getTouchIDProhibited()) {
            touchID.setChecked(true);
        } else {
            touchID.setChecked(false);
        }
    }

    /**
     * Finds the views and registers the switch listeners. It then applies the intent's mode, which
     * writes rm-enforced and may store a default user password.
     */
    private void setViewIds() {
        remoteMangCardView = findViewById(R.id.card_view_remote_management);
        remoteManagementTextView = findViewById(R.id.txt_remote_management);
        tv_AutoLock_Timing = findViewById(R.id.tv_AutoLock_Timing);
        adminPasswordTextView = findViewById(R.id.admin_password_invisibility_settings_activity);
        passwordMatchHintTextView = findViewById(R.id.admin_password_match_unmatch_hint);
        userPasswordTextView = findViewById(R.id.user_password_invisibility_settings_activity);
        selfDestructTextView = findViewById(R.id.tv_self_distruct_pin);
        recoveryPinTextView = findViewById(R.id.tv_recovery_pin);

        rememberPassword = findViewById(R.id.remember_password_switch_settings_activity);
        rmEnforced = findViewById(R.id.rm_enforced_switch_settings_activity);
        readOnly = findViewById(R.id.read_only_switch_settings_activity);
        touchID = findViewById(R.id.touch_id_switch_settings_activity);
        stepAway = findViewById(R.id.step_away_switch_settings_activity);


        // These are registered before onResume sets the initial checked states, so the loading in
        // onResume passes through onCheckedChanged.
        touchID.setOnCheckedChangeListener(SettingsActivity.this);
        readOnly.setOnCheckedChangeListener(SettingsActivity.this);
        rmEnforced.setOnCheckedChangeListener(SettingsActivity.this);
        rememberPassword.setOnCheckedChangeListener(SettingsActivity.this);
        stepAway.setOnCheckedChangeListener(SettingsActivity.this);

        adminPasswordLayout = findViewById(R.id.change_admin_password_linear_layout_settings_activity);

        // Remote-management mode shows the remote-management card and hides the admin password row
        // and its match hint. It turns rm-enforced on only when this screen is the task root. The
        // other mode stores a default user password when none is stored, shows the admin password
        // row and always turns rm-enforced off.
        if (getIntent() != null && getIntent().getBooleanExtra("isRmEnforce", false)) {
            remoteMangCardView.setVisibility(View.VISIBLE);
            remoteManagementTextView.setVisibility(View.VISIBLE);
            adminPasswordLayout.setVisibility(View.GONE);
            passwordMatchHintTextView.setVisibility(View.GONE);
            if (isTaskRoot()) {
                // When this screen was opened from another activity in remote-management mode, the
                // stored rm-enforced value is left as it is.
                SettingsDataManager.getInstance(getApplicationContext(), null).setRmEnforced(true);
            }
        } else {
            if (SettingsDataManager.getInstance(getApplicationContext(), null).getUserPassword().isEmpty())
                SettingsDataManager.getInstance(getApplicationContext(), null).setUserPassword("11223344");
            remoteMangCardView.setVisibility(View.GONE);
            remoteManagementTextView.setVisibility(View.GONE);
            adminPasswordLayout.setVisibility(View.VISIBLE);
            SettingsDataManager.getInstance(getApplicationContext(), null).setRmEnforced(false);
        }
    }

    /**
     * Builds a read-only summary of the current settings and asks for confirmation. Values are
     * read from storage each time it is called. The inactivity line copies the label that onResume
     * last wrote.
     */
    private void showProvisionSettingDialog() {
        // To show Confirmation Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Using Layout Inflater for inflating custom view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the builder attaches the view to the dialog.
        View dialoglayout = inflater.inflate(R.layout.setting_dialog_layout, null);
        // Getting the views from the inflated layout.
        TextView dialogTitleTextView, dialogRmEnforceTextView,
                dialogAdminPassTextView, dialogUserPassTextView,
                dialogInactivityTextView, dialogStepAwayTextView,
                dialogReadOnlyTextView, dialogRememberPassTextView,
                dialogBiometricTextView, dialogUnlockKeypadCounterTextView, dialogDekPurgeDelayTextView,
                dialogSelfDestructPinTextView, dialogRecoveryPinTextView;
        dialogTitleTextView = dialoglayout.findViewById(R.id.setting_dialog_title_text_view);
        dialogRmEnforceTextView = dialoglayout.findViewById(R.id.setting_dialog_RM_enforce_text_view);
        dialogAdminPassTextView = dialoglayout.findViewById(R.id.setting_dialog_admin_pass_text_view);
        dialogUserPassTextView = dialoglayout.findViewById(R.id.setting_dialog_user_pass_text_view);
        dialogInactivityTextView = dialoglayout.findViewById(R.id.setting_dialog_inactivity_text_view);
        dialogStepAwayTextView = dialoglayout.findViewById(R.id.setting_dialog_step_away_text_view);
        dialogReadOnlyTextView = dialoglayout.findViewById(R.id.setting_dialog_read_only_text_view);
        dialogRememberPassTextView = dialoglayout.findViewById(R.id.setting_dialog_remember_pass_text_view);
        dialogBiometricTextView = dialoglayout.findViewById(R.id.setting_dialog_biometric_text_view);
        dialogUnlockKeypadCounterTextView = dialoglayout.findViewById(R.id.setting_dialog_unlock_keypad_counter_text_view);
        dialogDekPurgeDelayTextView = dialoglayout.findViewById(R.id.setting_dialog_dek_purge_delay_text_view);
        dialogSelfDestructPinTextView = dialoglayout.findViewById(R.id.setting_dialog_self_destruct_pin_text_view);
        dialogRecoveryPinTextView = dialoglayout.findViewById(R.id.setting_dialog_recovery_pin_text_view);

        //set values
        if (getIntent() != null && getIntent().getBooleanExtra("isRmEnforce", false)) {
            dialogAdminPassTextView.setVisibility(View.GONE);
        } else {
            dialogAdminPassTextView.setVisibility(View.VISIBLE);
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), null).getRmEnforced()) {
            dialogRmEnforceTextView.setText(" - " + getResources().getString(R.string.Enter_RM_Enforced) + ": " + getString(R.string.Title_ON));
        } else {
            dialogRmEnforceTextView.setText(" - " + getResources().getString(R.string.Enter_RM_Enforced) + ": " + getString(R.string.Title_OFF));
        }

        dialogAdminPassTextView.setText(" - " + getResources().getString(R.string.AdminPassword) + ": " + new SettingsDataManager(context).getDefaultAdminPassword());
        dialogUserPassTextView.setText(" - " + getResources().getString(R.string.UserPassword) + ": " + SettingsDataManager.getInstance(getApplicationContext(), null).getUserPassword());
        // Uses the displayed auto-lock text in upper case, so "5 Minutes" becomes "5 MINUTES".
        // This relies on onResume having filled tv_AutoLock_Timing.
        dialogInactivityTextView.setText(" - " + getResources().getString(R.string.Inactivity_Autolock_lbl) + ": " + tv_AutoLock_Timing.getText().toString().toUpperCase());

        if (SettingsDataManager.getInstance(getApplicationContext(), "renranor").getStepAwayAutoLock()) {
            dialogStepAwayTextView.setText(" - " + getResources().getString(R.string.StepAway_AutoLock_lbl) + ": " + getString(R.string.Title_ON));
        } else {
            dialogStepAwayTextView.setText(" - " + getResources().getString(R.string.StepAway_AutoLock_lbl) + ": " + getString(R.string.Title_OFF));
        }
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getReadOnly()) {
            dialogReadOnlyTextView.setText(" - " + getResources().getString(R.string.Readonly_lbl) + ": " + getString(R.string.Title_ON));
        } else {
            dialogReadOnlyTextView.setText(" - " + getResources().getString(R.string.Readonly_lbl) + ": " + getString(R.string.Title_OFF));
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), "renranor").getRememberPassword()) {
            // A true stored value is shown as Prohibited and false as Allowed.
            dialogRememberPassTextView.setText(" - " + getResources().getString(R.string.Remember_Password_Title) + ": " + getString(R.string.Title_Prohibited));
        } else {
            dialogRememberPassTextView.setText(" - " + getResources().getString(R.string.Remember_Password_Title) + ": " + getString(R.string.Title_Allowed));
        }

        if (SettingsDataManager.getInstance(getApplicationContext(), "renranor").getTouchIDProhibited()) {
            dialogBiometricTextView.setText(" - " + getResources().getString(R.string.biometric) + ": " + getString(R.string.Title_Prohibited));
        } else {
            dialogBiometricTextView.setText(" - " + getResources().getString(R.string.biometric) + ": " + getString(R.string.Title_Allowed));
        }

        // The -1 sentinel becomes Unlimited, the same as on the main screen.
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getUnlockKeypadCounter() == -1) {
            dialogUnlockKeypadCounterTextView.setText(" - " + getResources().getString(R.string.Unlock_Keypad_Counte_Title) + ": " + getString(R.string.Unlimited_Title));
        } else {
            dialogUnlockKeypadCounterTextView.setText(" - " + getResources().getString(R.string.Unlock_Keypad_Counte_Title) + ": " + SettingsDataManager.getInstance(getApplicationContext(), null).getUnlockKeypadCounter());
        }

        // The -1 sentinel becomes Never, the same as on the main screen.
        if (SettingsDataManager.getInstance(getApplicationContext(), null).getDEKPurgeDelay() == -1) {
            dialogDekPurgeDelayTextView.setText(" - " + getResources().getString(R.string.DEK_Purge_Delay_Title) + ": " + getString(R.string.Never_Title));
        } else {
            dialogDekPurgeDelayTextView.setText(" - "  + getResources().getString(R.string.DEK_Purge_Delay_Title) + ": " + SettingsDataManager.getInstance(getApplicationContext(), null).getDEKPurgeDelay());
        }

        // Both PINs are shown as stored. An empty PIN leaves nothing after the colon.
        dialogSelfDestructPinTextView.setText(" - " + getResources().getString(R.string.Self_Destruct_Pin_Title) + ": " + SettingsDataManager.getInstance(getApplicationContext(), "renranor").getSelfDestructPin());
        dialogRecoveryPinTextView.setText(" - " + getResources().getString(R.string.Recovery_Pin_Title) + ": " + SettingsDataManager.getInstance(getApplicationContext(), "renranor").getRecoveryPin());

        builder.setView(dialoglayout);
        // Not cancelable, so Back or a tap outside does not close it. Only Continue or Cancel
        // does.
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Title_Continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // A null provisioning instance means no ProvisioningActivity is available,
                        // so a new one is started with the current mode. Otherwise the default
                        // Back handling returns to the existing one. This screen finishes in both
                        // cases.
                        if (ProvisioningActivity.getProvisionInstance() == null) {
                            startActivity(new Intent(SettingsActivity.this, ProvisioningActivity.class).putExtra("isRmEnforce", getIntent().getBooleanExtra("isRmEnforce", false)));

                        } else {
                            // Calls the superclass directly to skip this class's onBackPressed
                            // override, so its task-root redirect to a new ProvisioningActivity is
                            // not taken.
                            SettingsActivity.super.onBackPressed();
                        }

                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog and leaves all settings and the screen
                        // unchanged.
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }


}
