/*
 * Saves the text typed in one field as the changed name through the SettingsDataManager singleton
 * when the change-name button is clicked, then closes.
 */
package com.renranor.datalockadmin.frontendcomponents.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.renranor.datalock_resources.utils.SettingsDataManager;
import com.renranor.datalockadmin.R;

public class ChangeNameActivity extends AppCompatActivity implements View.OnClickListener{

    EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        editText = findViewById(R.id.et_ChangeName);
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    @Override
    public void onClick(View v) {
        if(v.getId()== R.id.btn_changeName)
        {
            SettingsDataManager settingsDataManager = SettingsDataManager.getInstance(getApplicationContext(),null);
            // The text is stored as typed, without trimming, and an empty field is saved too.
            settingsDataManager.setChangedName(editText.getText().toString());
            finish();
        }
    }
}
