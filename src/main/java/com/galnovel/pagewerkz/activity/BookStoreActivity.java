/*
 * Lists the shared catalogue ReadingRoomFragment.catalougeBooks in a recycler view, each book in
 * the store state, and opens the detail screen for a tapped book. A static reference to the
 * showing instance lets other code call setAdapter after the catalogue changes, and onResume
 * rebuilds the list as well.
 */
package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The store: the catalogue (ReadingRoomFragment.catalougeBooks); a book opens its detail screen.
 */
public class BookStoreActivity extends AppCompatActivity {

    /** The store while it is showing, or null. */
    private static BookStoreActivity current;

    private ReadingRoomFragment.BooksAdapter adapter;
    private TextView txtEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);

        txtEmpty = findViewById(R.id.txtStoreEmpty);
        RecyclerView recyclerView = findViewById(R.id.rvStoreBooks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReadingRoomFragment.BooksAdapter(new ReadingRoomFragment.BooksAdapter.OnBookClickListener() {
            @Override
            public void onBookClick(int position, View view, JSONObject book, int state) {
                MyDetailActivity.launch(BookStoreActivity.this, position, view, book.toString());
            }
        });
        recyclerView.setAdapter(adapter);

        Button btnBack = findViewById(R.id.btnStoreBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set before setAdapter, which returns early while current is null.
        current = this;
        setAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this instance clears the reference, so a newer store stays registered.
        if (current == this) {
            current = null;
        }
    }

    /**
     * Shows the current catalogue; does nothing while the store is not showing.
     */
    public static void setAdapter() {
        if (current == null) {
            return;
        }
        List<JSONObject> books = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        // Entries that are not objects are skipped, so books and states stay the same length: a
        // catalogue of object, string, object gives two rows.
        for (int i = 0; i < ReadingRoomFragment.catalougeBooks.length(); i++) {
            JSONObject book = ReadingRoomFragment.catalougeBooks.optJSONObject(i);
            if (book != null) {
                books.add(book);
                states.add(ReadingRoomFragment.BooksAdapter.STATE_STORE);
            }
        }
        current.adapter.setBooks(books, states);
        // The empty message appears only when no book survives the loop.
        current.txtEmpty.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
