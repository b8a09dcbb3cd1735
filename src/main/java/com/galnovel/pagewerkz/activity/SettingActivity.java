/*
 * Builds the settings screen and ties four switches to string flags kept by PageWerkzApp. A switch
 * starts checked only when its stored flag is exactly the string "true". Every toggle writes
 * "true" or "false" back through the matching setter, so the stored value changes at once and
 * there is no save step. The close button only finishes the activity.
 */
package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;

/**
 * The settings screen (Account tab, Settings): the account's flags stored at login, each a
 * switch that stores its new value.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // These are the same header ids the claim-code screen uses, so the title text is set here
        // in code.
        TextView txtTitle = findViewById(R.id.txtInfoScreenTitle);
        txtTitle.setText(R.string.str_setting_title);
        Button btnClose = findViewById(R.id.btnInfoScreenClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Switch swEgazette = findViewById(R.id.swEgazette);
        // The switch is checked before its listener is attached, so showing the stored value does
        // not write it back. Any value other than "true", including an empty or null one, shows
        // the switch off.
        swEgazette.setChecked("true".equals(PageWerkzApp.getEgazetteFlag()));
        swEgazette.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // String.valueOf gives "true" or "false", the same form the getter above is
                // compared against.
                PageWerkzApp.setEgazetteFlag(String.valueOf(isChecked));
            }
        });

        Switch swCarrotz = findViewById(R.id.swCarrotz);
        swCarrotz.setChecked("true".equals(PageWerkzApp.getCarrotZFlag()));
        swCarrotz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PageWerkzApp.setCarrotZFlag(String.valueOf(isChecked));
            }
        });

        Switch swSoundingBoard = findViewById(R.id.swSoundingBoard);
        swSoundingBoard.setChecked("true".equals(PageWerkzApp.getSoundingFlag()));
        swSoundingBoard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PageWerkzApp.setSoundingFlag(String.valueOf(isChecked));
            }
        });

        Switch swHighlight = findViewById(R.id.swHighlight);
        // The highlight preference follows the same pattern as the three account flags above it.
        swHighlight.setChecked("true".equals(PageWerkzApp.getPrefHighLight()));
        swHighlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PageWerkzApp.setPrefHighLight(String.valueOf(isChecked));
            }
        });
    }
}
