/*
 * Sends the typed email to PageWerkzApp.forgotPassword with this activity as the callback, and
 * writes the outcome into one result line. Each send first clears that line, then onSuccess or
 * onFailure fills it; the other callbacks leave the screen unchanged.
 */
package com.galnovel.pagewerkz.activity;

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

/**
 * The password-reset screen (Account tab, Forgot password): sends the typed email to the server,
 * which mails a reset link to the account and answers with that address, and shows how it went.
 */
public class ForgetPasswordActivity extends AppCompatActivity implements CallBackAPI {

    private EditText etEmail;
    private TextView txtResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        TextView txtTitle = findViewById(R.id.txtInfoScreenTitle);
        txtTitle.setText(R.string.str_forget_password_title);
        Button btnClose = findViewById(R.id.btnInfoScreenClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etEmail = findViewById(R.id.etForgetEmail);
        txtResult = findViewById(R.id.txtForgetResult);
        Button btnSend = findViewById(R.id.btnSendReset);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the last outcome so a stale message does not stand while the new request
                // runs.
                txtResult.setText("");
                PageWerkzApp.forgotPassword(etEmail.getText().toString().trim().toLowerCase(), ForgetPasswordActivity.this);
            }
        });
    }

    /**
     * No feedback while the request runs; only the success and failure callbacks change the
     * screen.
     */
    @Override
    public void onStart(String msg, CallBackSource callBackSource) {
    }

    @Override
    public void onSuccess(String msg, CallBackSource callBackSource) {
        // The server's message fills the placeholder of the sent string.
        txtResult.setText(getString(R.string.str_forget_password_sent, msg));
    }

    @Override
    public void onFailure(String msg, CallBackSource callBackSource) {
        // A "404" failure means an unknown account; any other message shows the generic
        // request-failed text.
        txtResult.setText(msg.equals("404") ? R.string.str_forget_password_unknown : R.string.str_account_request_failed);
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
