/*
 * Lets the user enter a PIN of 7 to 15 characters and saves it as either the self-destruct PIN or
 * the recovery PIN, chosen by the "isFrom" extra: "self" picks self-destruct and any other value
 * picks recovery. onCreate calls setComponents, which calls setControls, which calls setListeners.
 * That order matters because titles and listeners need the views found first. Saving closes the
 * screen. The toolbar's close item clears the chosen PIN by storing null and goes back.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;
import com.mukesh.OtpView;

public class PinEntryActivity extends FragmentActivity {
    String pin;

    private Toolbar toolbar;
    private TextView tv_title;
    private Button btnPin;
    private EditText editTextPinEntry;
    private String Mac;
    private OtpView otpView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pin_entry);
        setComponents();
    }

    /**
     * tv_title is looked up inside the toolbar, so the toolbar must be found first.
     */
    private void setComponents() {
        toolbar = findViewById(R.id.toolbar_pin);
        tv_title = toolbar.findViewById(R.id.tv_title);
        btnPin = findViewById(R.id.btn_pin);
        editTextPinEntry = findViewById(R.id.edittext_pin_entry);

        setControls();
    }

    private void setControls() {
        // The launching intent must carry an "isFrom" string, because it is read here and again in
        // both listeners.
        if (getIntent().getStringExtra("isFrom").equals("self")) {
            tv_title.setText(R.string.Self_Destruct_Pin_Title);
            btnPin.setText(R.string.Title_Self_Destruct_Pin);

        } else {
            tv_title.setText(R.string.Recovery_Pin_Title);
            btnPin.setText(R.string.Title_Recovery_Pin);
        }
        // This menu supplies the menu_close item that the toolbar listener in setListeners
        // handles.
        toolbar.inflateMenu(R.menu.menu_help);

        setListeners();
    }

    private void setListeners() {
        btnPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both bounds are inclusive and count characters, with no check for digits. A
                // 6-character entry shows the toast, 7 or 15 are saved, and 16 shows the toast.
                if (editTextPinEntry.getText().length() >= 7 && editTextPinEntry.getText().length() <= 15) {
                    if (getIntent().getStringExtra("isFrom").equals("self")) {
                        SettingsDataManager.getInstance(getApplicationContext(), "renranor").setSelfDestructPin(editTextPinEntry.getText().toString());
                    } else {
                        SettingsDataManager.getInstance(getApplicationContext(), "renranor").setRecoveryPin(editTextPinEntry.getText().toString());
                    }
                    // The screen finishes only after a successful save, so
                    // SettingsActivity.onResume reads the new value when it comes back.
                    PinEntryActivity.this.finish();
                } else {
                    Toast.makeText(PinEntryActivity.this, "Invalid Pin length.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // Every menu click is consumed by returning true, but only menu_close has any
                // effect.
                if (menuItem.getItemId() == R.id.menu_close) {
                    if (getIntent().getStringExtra("isFrom").equals("self")) {
                        // Null is passed here rather than an empty string.
                        SettingsDataManager.getInstance(getApplicationContext(), "renranor").setSelfDestructPin(null);
                    } else {
                        SettingsDataManager.getInstance(getApplicationContext(), "renranor").setRecoveryPin(null);
                    }
                    onBackPressed();
                }
                return true;
            }
        });
    }
}
