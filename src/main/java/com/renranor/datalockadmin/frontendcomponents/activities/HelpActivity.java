package com.renranor.datalockadmin.frontendcomponents.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renranor.datalockadmin.R;

/**
 * Shows the help text in a scrolling view. The unlock screen passes the device address as extra
 * "Mac"; the text is the same for every device, so the extra is not read.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView helpText = new TextView(this);
        helpText.setPadding(padding, padding, padding, padding);
        helpText.setText(R.string.help_content);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(helpText);
        setContentView(scrollView);
    }
}
