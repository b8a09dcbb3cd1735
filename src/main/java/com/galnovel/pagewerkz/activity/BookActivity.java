/*
 * Opens a book's folder under the contents dir and shows its pages one at a time in the bridged
 * web view, publishing the open book, activity, user and page IDs to PageWerkzApp's shared state
 * for other code to read. onCreate resolves the folder and book ID from the intent, decides
 * whether the book spans several classes, reads the reading direction from book.json, then loads
 * the first listed page or, with no page list, index.html. Link taps go to openLink instead of
 * loading here. The static and public methods act on the reader registered in PageWerkzApp.
 * onDestroy clears that registration and the live-book and user selections only when this instance
 * is still the registered one.
 */
package com.galnovel.pagewerkz.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.WerkzWebView;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;
import com.galnovel.pagewerkz.utils.Utality;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * The reader: the pages of the book's folder under the contents dir in a WerkzWebView; a link opens
 * the second web view. Started with the book JSON as "book", or with "book_dir", "idBook" and the
 * review extras ("Activity", "idUser"). A student's live book is opened with isLiveBook, idClass and
 * the selected user set beforehand; they are cleared when the reader closes.
 */
public class BookActivity extends AppCompatActivity {

    /** 0 when the open book belongs to a single class. */
    public static int ISCLASSARRAY = 0;
    /**
     * Assigned in onCreate when the book is outside the live-book branch: the single class holding
     * it, else null; a student's live book keeps the value set before launch.
     */
    public static String idClass;
    /**
     * Compared as the string "true"; cleared in onDestroy.
     */
    public static String isLiveBook;
    /**
     * "true" or "false" from the network check made when the reader opened.
     */
    public static String checkOnline;

    private WerkzWebView webView;
    String bookDir;
    private String readingMode = "";
    /**
     * ID of the page now shown; empty until setSelectedPage runs, so the first page's previous
     * page ID is "".
     */
    private String pageID = "";
    /**
     * Indexed by the row numbers that setSelectedPage receives.
     */
    JSONArray pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        webView = findViewById(R.id.wv_book);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Returning true keeps every navigation out of this view, so the reader stays on its page
        // while openLink starts the second web view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                return true;
            }
        });

        Intent intent = getIntent();
        String folder = intent.getStringExtra("book_dir");
        String idBook = intent.getStringExtra("idBook");
        String book = intent.getStringExtra("book");
        // When "book" parses, its idBook replaces the extra; if idBook is absent, getString throws
        // first, so folder keeps the "book_dir" value. ReadingMode comes only from this JSON.
        if (book != null) {
            try {
                JSONObject bookObj = new JSONObject(book);
                idBook = bookObj.getString("idBook");
                folder = PageWerkzApp.getFileNameWithoutExt(bookObj.getString("Url"));
                readingMode = bookObj.optString("ReadingMode");
            } catch (JSONException e) {
                Timber.e(e, "Book without idBook or Url");
            }
        }
        bookDir = PageWerkzApp.getContentsDir() + folder;

        PageWerkzApp.setBookActivity(this);
        // Null IDs and activity are stored as ""; a user selected before launch is replaced only
        // when the "idUser" extra exists.
        PageWerkzApp.setSelectedBookID(idBook == null ? "" : idBook);
        String activity = intent.getStringExtra("Activity");
        PageWerkzApp.setSelectedActivity(activity == null ? "" : activity);
        if (intent.hasExtra("idUser")) {
            PageWerkzApp.setSelectedUserID(intent.getStringExtra("idUser"));
        }
        PageWerkzApp.setPreviousPageID("");
        PageWerkzApp.setSelectedPageID("");
        checkOnline = String.valueOf(Utality.isNetworkAvailable());
        // A student (user type "4") on a live book counts as one class; otherwise zero classes
        // give 0 and null, one class gives 0 and that class, two or more give 1 and null.
        if ("true".equals(isLiveBook) && PageWerkzApp.getUserType().equals("4")) {
            ISCLASSARRAY = 0;
        } else {
            ArrayList<String> classes = PageWerkzApp.getClass(PageWerkzApp.getSelectedBookID());
            ISCLASSARRAY = classes.size() > 1 ? 1 : 0;
            idClass = classes.size() == 1 ? classes.get(0) : null;
        }
        try {
            // optString yields "" when book.json has no "direction"; JSON that fails to parse also
            // falls back to "".
            PageWerkzApp.setDirection(new JSONObject(PageWerkzApp.readFile(new File(bookDir, "book.json"))).optString("direction"));
        } catch (JSONException e) {
            PageWerkzApp.setDirection("");
        }

        pages = PageWerkzApp.getBookPages(bookDir);
        if (pages.length() > 0) {
            setSelectedPage(0);
        } else {
            webView.loadUrl("file://" + bookDir + "/index.html");
        }
    }

    @Override
    protected void onDestroy() {
        // A newer reader may already have registered itself, so an older reader closing must not
        // wipe its selections.
        if (PageWerkzApp.getBookActivity() == this) {
            PageWerkzApp.setBookActivity(null);
            isLiveBook = null;
            PageWerkzApp.setSelectedUserID(null);
        }
        super.onDestroy();
    }

    /** An http link opens as a web page, a PDF of the book in the PDF view, another file of the book as its activity page. */
    private void openLink(String url) {
        int mode;
        // The "http" test comes first, so an http URL ending in ".pdf" still opens as a web page
        // (mode 1).
        if (url.startsWith("http")) {
            mode = 1;
        } else if (url.toLowerCase().endsWith(".pdf")) {
            mode = 2;
        } else {
            mode = 0;
            url = url.replace("file://" + PageWerkzApp.getAppFilesDir(), "");
            PageWerkzApp.setSelectedActivity(PageWerkzApp.getFileNameWithoutExt(url));
        }
        Intent intent = new Intent(this, SecondWebViewActivity.class);
        intent.putExtra(SecondWebViewActivity.KEY_URL, url);
        intent.putExtra(SecondWebViewActivity.KEY_SHOW_HIDE, mode);
        intent.putExtra(SecondWebViewActivity.KEY_READING_MODE, readingMode);
        startActivity(intent);
    }

    /**
     * Static so callers without a reader reference can reload its current page; nothing happens
     * while no reader is registered.
     */
    public static void refreshPage(String data) {
        BookActivity reader = PageWerkzApp.getBookActivity();
        if (reader != null) {
            reader.webView.reload();
        }
    }

    public void openExternalLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void showDictionaryDialog(String bookDir, String word) {
        String meaning = null;
        try {
            // The word is lowercased, so "Apple" looks up "apple"; a missing key or unparseable
            // dictionary shows the none string.
            meaning = new JSONObject(PageWerkzApp.readFile(new File(bookDir, "dictionary.json"))).optString(word.toLowerCase(), null);
        } catch (JSONException e) {
            Timber.e(e, "No dictionary in %s", bookDir);
        }
        new AlertDialog.Builder(this)
                .setTitle(word)
                .setMessage(meaning != null ? meaning : getString(R.string.str_dictionary_none))
                .setPositiveButton(R.string.str_close, null)
                .show();
    }

    /** Shows the page of the table of contents row; the page shown before becomes the previous page. */
    public void setSelectedPage(int rowId) {
        // optJSONObject gives null for an out-of-range row, which is then ignored with all state
        // unchanged.
        JSONObject page = pages.optJSONObject(rowId);
        if (page == null) {
            return;
        }
        // Must run before pageID is replaced, so the page shown until now becomes the previous
        // page.
        PageWerkzApp.setPreviousPageID(pageID);
        pageID = page.optString("id");
        PageWerkzApp.setSelectedPageID(pageID);
        webView.loadUrl("file://" + bookDir + "/" + page.optString("file"));
    }

    public void calculateBaseMark() {
        writeMark("base", "mark");
    }

    public void calculateScoreMark() {
        writeMark("score", "score");
    }

    /** Stores the sum of a column of the selected activity's answers as its mark. */
    private void writeMark(String name, String column) {
        File answers = PageWerkzApp.getAnswersDB(PageWerkzApp.getSelectedBookID(), PageWerkzApp.getSelectedActivity());
        // The answers database belongs to the selected book and activity; nothing is written until
        // it exists.
        if (!answers.exists()) {
            return;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(answers.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // name is the primary key, so each recalculation overwrites one row per mark. IFNULL
            // gives 0 when answers is empty, and scores 2, 3 and null sum to 5. column is spliced
            // into the SQL text, and the two callers pass only fixed column names.
            db.execSQL("CREATE TABLE IF NOT EXISTS marks (name TEXT PRIMARY KEY, value INTEGER)");
            db.execSQL("INSERT OR REPLACE INTO marks SELECT ?, IFNULL(SUM(" + column + "), 0) FROM answers", new Object[]{name});
        } catch (SQLiteException e) {
            Timber.e(e, "Writing the %s mark failed", name);
        } finally {
            db.close();
        }
    }

    public void closeBook() {
        finish();
    }

    public void showTableOfContent() {
        startActivity(new Intent(this, TocActivity.class));
    }

    public void openSoundingBoard() {
        // The flag is a string compared with "true"; closing hides the board regardless.
        if (PageWerkzApp.getSoundingFlag().equals("true")) {
            findViewById(R.id.soundingBoard).setVisibility(View.VISIBLE);
        }
    }

    public void closeSoundingBoard() {
        findViewById(R.id.soundingBoard).setVisibility(View.GONE);
    }
}
