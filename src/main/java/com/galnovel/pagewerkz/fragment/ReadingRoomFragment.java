/*
 * Shows one list built from three book sources, PageWerkzApp.newBooks, updateBooks and
 * getLocalBooks(), with each entry tagged by a state, and opens the detail screen for a tapped
 * book. The shared state is static: current points at the fragment whose view exists, and
 * newBooksAdapter points at that view's adapter. This lets other screens call callChannels and
 * setAdapter without holding the fragment. callChannels asks the server for the account's
 * channels, starts downloads for covers missing on disk, and then rebuilds this list and the
 * store's. BooksAdapter draws the rows for both screens.
 */
package com.galnovel.pagewerkz.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookStoreActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.utils.Utality;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * The reading room: the account's new books, books with an update and books on the device, from
 * the server's channels and the user's database. A book opens its detail screen; "Store" opens the
 * catalogue.
 */
public class ReadingRoomFragment extends Fragment {

    /**
     * Scanned after each channels reply for thumbnails that are not yet on disk; ClearLibrary
     * replaces it with an empty array.
     */
    public static JSONArray catalougeBooks = new JSONArray();
    /**
     * Set in onCreateView and cleared together with current in onDestroyView, so static callers
     * must check it for null.
     */
    public static BooksAdapter newBooksAdapter;

    /** The fragment whose view is showing, or null. */
    private static ReadingRoomFragment current;

    /**
     * Made visible only when the merged list is empty.
     */
    private TextView txtEmpty;

    public ReadingRoomFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reading_room, container, false);
        txtEmpty = rootView.findViewById(R.id.txtReadingRoomEmpty);
        Button btnStore = rootView.findViewById(R.id.btnStore);
        RecyclerView recyclerView = rootView.findViewById(R.id.rvReadingRoom);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        newBooksAdapter = new BooksAdapter(new BooksAdapter.OnBookClickListener() {
            @Override
            public void onBookClick(int position, View view, JSONObject book, int state) {
                if (state == BooksAdapter.STATE_UPDATE) {
                    // Update rows pass the extra "1" to the detail screen; new and local rows use
                    // the launch without it.
                    MyDetailActivity.launch(getActivity(), position, view, book.toString(), "1");
                } else {
                    MyDetailActivity.launch(getActivity(), position, view, book.toString());
                }
            }
        });
        recyclerView.setAdapter(newBooksAdapter);

        btnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BookStoreActivity.class));
            }
        });

        // current is set before the request so that setAdapter can fill this view when the reply
        // arrives. The reload starts only with a non-empty token and an available network;
        // otherwise the list comes only from the rebuild in onResume.
        current = this;
        if (!PageWerkzApp.getToken().equals("") && Utality.isNetworkAvailable()) {
            callChannels();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so books changed on other screens show up without a
        // server call.
        setAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the fragment that owns the static fields clears them, so a newer fragment that has
        // already taken over keeps its own.
        if (current == this) {
            current = null;
            newBooksAdapter = null;
        }
    }

    /**
     * Reloads the account's books from the server, shows them and fetches the covers not yet on
     * the device.
     */
    public static void callChannels() {
        // This one callback receives the channels reply and also every cover download started from
        // it; callBackSource tells them apart.
        PageWerkzApp.callChannels(new CallBackAPI() {
            @Override
            public void onStart(String msg, CallBackSource callBackSource) {
            }

            @Override
            public void onSuccess(String msg, CallBackSource callBackSource) {
                // A reply whose source is DOWNLOAD_COVER skips the scan, so a finished download
                // does not start the downloads again. For example, with three catalogue books
                // where one has an empty Thumbnail and one has its file on disk, only one download
                // starts.
                if (callBackSource != CallBackSource.DOWNLOAD_COVER) {
                    for (int i = 0; i < catalougeBooks.length(); i++) {
                        String thumbnail = catalougeBooks.optJSONObject(i).optString("Thumbnail");
                        // The path is the data directory joined directly to the thumbnail with no
                        // separator added, which is the same path onBindViewHolder checks.
                        if (!thumbnail.equals("") && !new File(PageWerkzApp.getDataDirectory() + thumbnail).exists()) {
                            PageWerkzApp.downloadCover(thumbnail, i, this);
                        }
                    }
                }
                // The lists are rebuilt on every success, including each cover reply; this list's
                // setAdapter returns at once when no view is showing.
                setAdapter();
                BookStoreActivity.setAdapter();
            }

            @Override
            public void onFailure(String msg, CallBackSource callBackSource) {
                // A failure is only logged, and the list keeps what it already showed.
                Timber.e("CHANNELS FAILED " + msg);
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
        });
    }

    /**
     * Rebuilds the shown list from newBooks, updateBooks and the books on the device; a book that
     * has an update is listed once, as an update. Does nothing while no view is showing.
     */
    public static void setAdapter() {
        if (current == null || current.getView() == null || newBooksAdapter == null) {
            return;
        }
        List<JSONObject> books = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        // Entries are keyed by idBook and the first source wins, in the order new, update, local.
        // A book that is both updated and on the device shows once as an update, and a book listed
        // as both new and updated shows as new. Books without an idBook all share the key "", so
        // only the first of them is kept.
        Set<String> listed = new HashSet<>();
        addBooks(PageWerkzApp.newBooks, BooksAdapter.STATE_NEW, books, states, listed);
        addBooks(PageWerkzApp.updateBooks, BooksAdapter.STATE_UPDATE, books, states, listed);
        addBooks(PageWerkzApp.getLocalBooks(), BooksAdapter.STATE_LOCAL, books, states, listed);
        newBooksAdapter.setBooks(books, states);
        // current is known to be non-null here because of the check at the top.
        current.txtEmpty.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static void addBooks(JSONArray source, int state, List<JSONObject> books, List<Integer> states, Set<String> listed) {
        if (source == null) {
            return;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject book = source.optJSONObject(i);
            // listed.add returns false for a key already seen, so duplicates are skipped; entries
            // that are not JSON objects come back as null and are skipped too.
            if (book != null && listed.add(book.optString("idBook"))) {
                books.add(book);
                states.add(state);
            }
        }
    }

    /**
     * Empties the cached book lists, e.g. on logout; needs no view.
     */
    public void ClearLibrary() {
        // The arrays are replaced rather than emptied, so any code still holding the old arrays
        // keeps their contents.
        catalougeBooks = new JSONArray();
        PageWerkzApp.myBooks = new JSONArray();
        PageWerkzApp.newBooks = new JSONArray();
        PageWerkzApp.updateBooks = new JSONArray();
        // getLocalBooks() is not cleared here, so the next setAdapter can list the device's books
        // again.
        if (newBooksAdapter != null) {
            newBooksAdapter.setBooks(new ArrayList<JSONObject>(), new ArrayList<Integer>());
        }
    }

    /**
     * Book rows (cover, name, version and state), shared by the reading room and the store. Each
     * row carries the transition name the detail screens expect.
     */
    public static class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookViewHolder> {

        /**
         * Each state is stored per row in states; STATE_STORE hides the state label, and each of
         * the other three selects its own label text.
         */
        public static final int STATE_STORE = 0;
        public static final int STATE_NEW = 1;
        public static final int STATE_UPDATE = 2;
        public static final int STATE_LOCAL = 3;

        public interface OnBookClickListener {
            void onBookClick(int position, View view, JSONObject book, int state);
        }

        private final OnBookClickListener listener;
        /**
         * Parallel to books: states.get(i) is the state of books.get(i). setBooks keeps the lists
         * exactly as passed, so callers must pass lists of equal length.
         */
        private List<JSONObject> books = new ArrayList<>();
        private List<Integer> states = new ArrayList<>();

        public BooksAdapter(OnBookClickListener listener) {
            this.listener = listener;
        }

        public void setBooks(List<JSONObject> books, List<Integer> states) {
            this.books = books;
            this.states = states;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book, parent, false);
            // Every row gets the same transition name, the app-name string.
            view.setTransitionName(parent.getContext().getString(R.string.str_app_name));
            return new BookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final BookViewHolder holder, int position) {
            final JSONObject book = books.get(position);
            final int state = states.get(position);
            holder.txtName.setText(book.optString("Book"));
            // Every '#' is removed from the version, so "#1.2" shows as "1.2".
            holder.txtVersion.setText(book.optString("Version").replace("#", ""));
            if (state == STATE_STORE) {
                holder.txtState.setVisibility(View.GONE);
            } else {
                holder.txtState.setVisibility(View.VISIBLE);
                holder.txtState.setText(state == STATE_NEW ? R.string.str_book_state_new
                        : state == STATE_UPDATE ? R.string.str_book_state_update : R.string.str_book_state_local);
            }

            String thumbnail = book.optString("Thumbnail");
            File cover = new File(PageWerkzApp.getDataDirectory() + thumbnail);
            // An empty thumbnail loads null, which leaves Glide showing the placeholder. A cover
            // found on disk loads from the file; otherwise it is fetched from URL_THUMBNAIL
            // followed by the thumbnail.
            Object image = thumbnail.equals("") ? null : cover.exists() ? cover : PageWerkzApp.URL_THUMBNAIL + thumbnail;
            Glide.with(holder.imgCover).load(image).placeholder(R.drawable.cover_placeholder).into(holder.imgCover);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time so that it matches the current lists;
                    // NO_POSITION is ignored.
                    int index = holder.getBindingAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        // listener comes from the constructor and is called without a null check,
                        // so it must not be null.
                        listener.onBookClick(index, v, books.get(index), states.get(index));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        public static class BookViewHolder extends RecyclerView.ViewHolder {
            final ImageView imgCover;
            final TextView txtName;
            final TextView txtVersion;
            final TextView txtState;

            BookViewHolder(View itemView) {
                super(itemView);
                imgCover = itemView.findViewById(R.id.imgBookCover);
                txtName = itemView.findViewById(R.id.txtBookRowName);
                txtVersion = itemView.findViewById(R.id.txtBookRowVersion);
                txtState = itemView.findViewById(R.id.txtBookRowState);
            }
        }
    }
}
