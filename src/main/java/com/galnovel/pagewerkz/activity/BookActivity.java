package com.galnovel.pagewerkz.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.WerkzWebView;
import com.galnovel.pagewerkz.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The reader: the book's folder under the contents dir shown in a WerkzWebView. Started with the
 * book JSON as "book", or in review mode with "book_dir" and the submission extras.
 */
public class BookActivity extends AppCompatActivity {

    /** 0 when the open book belongs to a single class. */
    public static int ISCLASSARRAY = 0;
    public static String idClass;
    public static String isLiveBook;
    public static String checkOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        WerkzWebView webView = findViewById(R.id.wv_book);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        String bookDir = getIntent().getStringExtra("book_dir");
        String book = getIntent().getStringExtra("book");
        if (book != null) {
            try {
                bookDir = PageWerkzApp.getFileNameWithoutExt(new JSONObject(book).getString("Url"));
            } catch (JSONException e) {
                Timber.e(e, "Book without Url");
            }
        }
        if (bookDir != null) {
            webView.loadUrl("file://" + PageWerkzApp.getContentsDir() + bookDir + "/index.html");
        }
    }

    public static void refreshPage(String data) {
        throw new UnsupportedOperationException("job 30");
    }

    public void openExternalLink(String url) {
        throw new UnsupportedOperationException("job 30");
    }

    public void showDictionaryDialog(String bookDir, String word) {
        throw new UnsupportedOperationException("job 30");
    }

    public void setSelectedPage(int rowId) {
        throw new UnsupportedOperationException("job 30");
    }

    public void calculateBaseMark() {
        throw new UnsupportedOperationException("job 30");
    }

    public void calculateScoreMark() {
        throw new UnsupportedOperationException("job 30");
    }

    public void closeBook() {
        throw new UnsupportedOperationException("job 30");
    }

    public void showTableOfContent() {
        throw new UnsupportedOperationException("job 30");
    }

    public void openSoundingBoard() {
        throw new UnsupportedOperationException("job 30");
    }

    public void closeSoundingBoard() {
        throw new UnsupportedOperationException("job 30");
    }
}
