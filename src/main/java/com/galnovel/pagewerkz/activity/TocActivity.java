/*
 * Lists the pages of the reader that PageWerkzApp currently holds, filtered by the stored search
 * words, and sends a tapped row back to that reader as the selected page. The rows field maps each
 * list position to a page index in reader.pages. showRows rebuilds rows and the adapter together
 * on every edit of the search box. The activity is registered with PageWerkzApp only between
 * onStart and onStop.
 */
package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The table of contents of the open book; a row selects its page in the reader. Search words keep
 * the pages that hold them and are stored for the pages to highlight.
 */
public class TocActivity extends AppCompatActivity {

    /**
     * Runs parallel to the adapter: rows.get(n) is the page index of the nth title shown. For
     * example, if only pages 0 and 3 match, tapping the second row selects page 3.
     */
    private final ArrayList<Integer> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.lvToc);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The reader held by PageWerkzApp must still be set, because the page is selected
            // there before this screen closes.
            PageWerkzApp.getBookActivity().setSelectedPage(rows.get(position));
            finish();
        });
        EditText search = findViewById(R.id.etTocSearch);
        search.setText(PageWerkzApp.getSearchKeywords());
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed words are stored before filtering, because showRows reads them back
                // from the same place the pages use for highlighting.
                PageWerkzApp.setSearchKeywords(s.toString().trim());
                showRows();
            }
        });
        showRows();
    }

    private void showRows() {
        BookActivity reader = PageWerkzApp.getBookActivity();
        // The whole lower-cased phrase is matched as one substring, not word by word. An empty
        // phrase is contained in every text, so then every page is shown.
        String words = PageWerkzApp.getSearchKeywords().toLowerCase();
        JSONArray pages = reader.pages;
        rows.clear();
        adapter.clear();
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            // Every page file under bookDir is read again on each call, which means one read per
            // page for every edit of the search box.
            if (PageWerkzApp.readFile(new File(reader.bookDir, page.optString("file"))).toLowerCase().contains(words)) {
                rows.add(i);
                adapter.add(page.optString("title"));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PageWerkzApp.setTocActivity(this);
    }

    @Override
    protected void onStop() {
        PageWerkzApp.setTocActivity(null);
        super.onStop();
    }
}
