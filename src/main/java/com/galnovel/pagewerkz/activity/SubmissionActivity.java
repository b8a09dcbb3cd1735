/*
 * Checks that answers for the book and activity named in the intent are stored on the device, then
 * hands them to PageWerkzApp.sendSubmission with this activity as the callback. The outcome
 * appears in one status line. Only onSuccess and onFailure change the screen; the other callbacks
 * are empty.
 */
package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;

/**
 * Sends an activity's answers (extras "Book" and "ActivityID") to the server and says how it went.
 */
public class SubmissionActivity extends AppCompatActivity implements CallBackAPI {

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission);
        status = findViewById(R.id.txtSubmissionStatus);
        findViewById(R.id.btnSubmissionClose).setOnClickListener(v -> finish());

        String idBook = getIntent().getStringExtra("Book");
        String idActivity = getIntent().getStringExtra("ActivityID");
        // When no answers are stored, nothing is sent and no callback follows, so the text set
        // here stays on screen.
        if (!PageWerkzApp.getAnswersDB(idBook, idActivity).exists()) {
            status.setText(R.string.str_submission_no_answers);
            return;
        }
        PageWerkzApp.sendSubmission(idBook, idActivity, this);
    }

    @Override
    public void onSuccess(String body, CallBackSource source) {
        status.setText(R.string.str_submission_sent);
    }

    @Override
    public void onFailure(String statusCode, CallBackSource source) {
        // A "401" code shows the unauthorized text, and any other code shows the generic failure
        // text. statusCode must not be null, since equals is called on it.
        status.setText(statusCode.equals("401") ? R.string.str_unauthorzed : R.string.str_submission_failed);
    }

    @Override
    public void onStart(String msg, CallBackSource source) {
    }

    @Override
    public void onProgress(long done, long total, String msg, CallBackSource source) {
    }

    @Override
    public void onScroll(CallBackSource source) {
    }

    @Override
    public void onScrollTop(CallBackSource source) {
    }

    @Override
    public void onScrollBottom(CallBackSource source) {
    }
}
