/*
 * Changes the stored user password after checking the old one, using the SettingsDataManager
 * singleton for both the read and the write, and closes on success. A failure only shows a toast
 * and keeps the screen open.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;

public class ChangeUserPasswordActivity extends AppCompatActivity implements View.OnClickListener{

    EditText oldPassword;
    EditText newPassword;
    EditText confirmNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_password);
        oldPassword = findViewById(R.id.et_oldPassword);
        newPassword = findViewById(R.id.et_NewPassword);
        confirmNewPassword = findViewById(R.id.et_confirmNewPassword);
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id have no effect.
        if(v.getId()== R.id.btn_ChangePassword)
        {
            // The old password must equal the stored one, and both new fields must be non-empty
            // and match exactly, with no trimming. A wrong old password or empty input shows the
            // incorrect-password toast instead of the mismatch one.
            if (oldPassword.getText().toString().equals(SettingsDataManager.getInstance(getApplicationContext(), null).getUserPassword()) &&
                    !TextUtils.isEmpty(newPassword.getText()) &&
                    !TextUtils.isEmpty(confirmNewPassword.getText())) {
                if (newPassword.getText().toString().equals(confirmNewPassword.getText().toString())) {
                    SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(),null);
                    // The confirm text is written, which at this point equals the new field
                    // exactly.
                    settingsDataManager.setUserPassword(confirmNewPassword.getText().toString());
                    finish();
                } else {
                    // Reached only when the old password was right and both new fields are
                    // non-empty but differ.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Alert_Password_DidNot_Match_Message), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.Alert_Incorrect_Password_Title), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
