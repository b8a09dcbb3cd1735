package com.galnovel.pagewerkz.oauth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Web-view OAuth sign-in: opens the "URL" extra and returns RESULT_OK when authorised.
 */
public class OAuthWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("job 15");
    }
}
