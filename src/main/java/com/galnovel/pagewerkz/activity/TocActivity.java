package com.galnovel.pagewerkz.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The table of contents of the open book; a row selects its page in the reader.
 */
public class TocActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("job 30");
    }
}
