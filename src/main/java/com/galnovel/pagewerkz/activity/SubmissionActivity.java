package com.galnovel.pagewerkz.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sends an activity's answers (extras "Book" and "ActivityID") to the server and says how it went.
 */
public class SubmissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("job 30");
    }
}
