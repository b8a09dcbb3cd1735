/*
 * Sends the typed code to PageWerkzApp.claimCode with this activity as the callback and shows the
 * result in a text line. On success, the reply text is put into a formatted message and the
 * reading room's channels are reloaded. On failure, "404" shows the unknown-code text and any
 * other reply shows the generic request-failed text.
 */
package com.galnovel.pagewerkz.claimcode;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;

/**
 * Claims a code for the account; a typed code stands in for the camera scan. The server answers
 * with the name of the class claimed, and the reading room reloads to show its books.
 */
public class QRCodeCaptureActivity extends AppCompatActivity implements CallBackAPI {

    private EditText etCode;
    private TextView txtResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_code);

        // These are the same header ids the settings screen uses.
        TextView txtTitle = findViewById(R.id.txtInfoScreenTitle);
        txtTitle.setText(R.string.str_claim_code_title);
        Button btnClose = findViewById(R.id.btnInfoScreenClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etCode = findViewById(R.id.etClaimCode);
        txtResult = findViewById(R.id.txtClaimResult);
        Button btnClaim = findViewById(R.id.btnClaimCode);
        btnClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous result is cleared first so an old message does not sit beside a new
                // request. The code is trimmed, and an empty code is still sent.
                txtResult.setText("");
                PageWerkzApp.claimCode(etCode.getText().toString().trim(), QRCodeCaptureActivity.this);
            }
        });
    }

    @Override
    public void onStart(String msg, CallBackSource callBackSource) {
    }

    @Override
    public void onSuccess(String msg, CallBackSource callBackSource) {
        txtResult.setText(getString(R.string.str_claim_code_done, msg));
        // A static call, so it needs no reference to the fragment; the shown list is rebuilt only
        // if a reading room view exists when the reply arrives.
        ReadingRoomFragment.callChannels();
    }

    @Override
    public void onFailure(String msg, CallBackSource callBackSource) {
        // msg must not be null, since equals is called on it.
        txtResult.setText(msg.equals("404") ? R.string.str_claim_code_unknown : R.string.str_account_request_failed);
    }

    @Override
    public void onProgress(long pos, long total, String msg, CallBackSource callBackSource) {
    }

    @Override
    public void onScroll(CallBackSource callBackSource) {
    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {
    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {
    }
}
