package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.pagewerkz.R;

/**
 * The app settings screen (Account tab, Settings).
 * For now only its titled screen with a close button (job 15).
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_screen);

        TextView txtTitle = findViewById(R.id.txtInfoScreenTitle);
        txtTitle.setText(R.string.str_setting_title);
        Button btnClose = findViewById(R.id.btnInfoScreenClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
