package com.galnovel.pagewerkz.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.pagewerkz.R;

/**
 * Web-view OAuth sign-in: opens the "URL" extra and returns RESULT_OK once the page is sent on to
 * the app's redirect URI (str_oauth_redirect).
 */
public class OAuthWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(getString(R.string.str_oauth_redirect))) {
                    setResult(Activity.RESULT_OK);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
