/*
 * Takes a new admin password twice, checks it, and then either just closes or stores the password
 * and opens SettingsActivity. Validation trims both fields and needs at least seven characters and
 * an exact match. The isRmEnforce extra decides whether anything is saved, and an isFrom value of
 * WithoutRM sets a different title and blocks the back button.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;

public class ChangeAdminPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    EditText newPassword;
    EditText confirmNewPassword;
    Button button;

    /**
     * Length is checked first and stops the check, so a short password never reaches the match
     * test; e.g. " abc123 " trims to six characters and fails, while "abc1234" passes if the
     * confirm field trims to the same text. Each failing field gets an error and focus.
     */
    private boolean PWDValid() {
        boolean Valid = false;
        if (newPassword.getText().toString().trim().length() < 7) {
            newPassword.setError(getString(R.string.Alert_Password_Pattern_Message));
            newPassword.requestFocus();
        } else {
            newPassword.setError(null);
            if (newPassword.getText().toString().trim().equals(confirmNewPassword.getText().toString().trim())) {
                confirmNewPassword.setError(null);
                Valid = true;
            } else {
                confirmNewPassword.setError(getString(R.string.Alert_Password_DidNot_Match_Message));
                confirmNewPassword.requestFocus();
            }
        }
        return Valid;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ChangePassword) {
            if (PWDValid()) {
                // Saving happens only when the intent exists and isRmEnforce is false or absent;
                // otherwise the screen closes and stores nothing.
                if ((getIntent() == null || getIntent().getBooleanExtra("isRmEnforce", false))) {
                    finish();
                } else {
                    SettingsDataManager settingsDataManager = new SettingsDataManager(getApplicationContext());
                    // The stored text is the trimmed value that was checked.
                    settingsDataManager.setDefaultAdminPassword(newPassword.getText().toString().trim());
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra("isRmEnforce", false);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Shown for any failed check, including a password that is too short.
                Toast.makeText(getApplicationContext(), "Password didn't match", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_admin_password);
        newPassword = findViewById(R.id.et_NewPassword);
        confirmNewPassword = findViewById(R.id.et_confirmNewPassword);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(getIntent()!=null)
        {
           if(getIntent().getStringExtra("isFrom")!=null && getIntent().getStringExtra("isFrom").equals("WithoutRM"))
                toolbar.setTitle(getResources().getString(R.string.New_Password_Admin_Title));
           else
               toolbar.setTitle(getResources().getString(R.string.Change_pin_Admin_Title));
        }
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored when the intent is null or isFrom is WithoutRM, so the user must finish
        // this screen.
        if(getIntent() == null || (getIntent().getStringExtra("isFrom") != null && getIntent().getStringExtra("isFrom").equals("WithoutRM")))
            return;
        else
            super.onBackPressed();

    }
}
