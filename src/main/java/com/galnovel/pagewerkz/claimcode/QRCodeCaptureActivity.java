package com.galnovel.pagewerkz.claimcode;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.pagewerkz.R;

/**
 * Claims a book code; a typed code stands in for the camera scan.
 * For now only its titled screen with a close button (job 15).
 */
public class QRCodeCaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_screen);

        TextView txtTitle = findViewById(R.id.txtInfoScreenTitle);
        txtTitle.setText(R.string.str_claim_code_title);
        Button btnClose = findViewById(R.id.btnInfoScreenClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
