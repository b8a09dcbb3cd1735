/*
 * Requests the live books from PageWerkzApp with this fragment as the callback, parses the reply
 * body as a JSON array into books, and shows each entry as a row whose state label is the class
 * name. Tapping a row opens LiveBookDetailActivity with the whole book JSON, its position, the
 * class id and the class name. The inner adapter reads the fragment's books field directly, so
 * replacing that array and notifying the adapter is all a refresh needs.
 */
package com.galnovel.pagewerkz.livebook.livebookfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.galnovel.pagewerkz.activity.LiveBookDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The live-book tab: the books of the teacher's classes, one row a book and class. A row opens
 * LiveBookDetailActivity for that class.
 */
public class LiveBookFragment extends Fragment implements CallBackAPI {

    /**
     * Starts empty so the adapter counts zero rows until the reply arrives; each successful parse
     * replaces it whole.
     */
    private JSONArray books = new JSONArray();
    private RecyclerView recyclerView;
    private TextView txtEmpty;

    public LiveBookFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_book, container, false);
        txtEmpty = rootView.findViewById(R.id.txtLiveBooksEmpty);
        recyclerView = rootView.findViewById(R.id.rvLiveBooks);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new LiveBooksAdapter());
        // A new request starts every time the view is created, and its reply may arrive after that
        // view is gone.
        PageWerkzApp.getLiveBooks(this);
        return rootView;
    }

    private void openBook(int position) throws JSONException {
        // getJSONObject and getString throw JSONException when the entry, idClass or ClassName is
        // missing, so no activity starts; the click handler logs the exception.
        JSONObject book = books.getJSONObject(position);
        Intent intent = new Intent(getActivity(), LiveBookDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", book.toString());
        // The position is sent as a string, for example "3".
        intent.putExtra("position", "" + position);
        intent.putExtra("CLASS_ID", book.getString("idClass"));
        intent.putExtra("className", book.getString("ClassName"));
        startActivity(intent);
    }

    @Override
    public void onSuccess(String msg, CallBackSource callBackSource) {
        try {
            // If the body is not a JSON array, books keeps its previous contents, and the list
            // below is still refreshed.
            books = new JSONArray(msg);
        } catch (JSONException e) {
            Timber.e(e);
        }
        // A reply that arrives with no view only updates the data, which the next view's adapter
        // reads.
        if (getView() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
            txtEmpty.setVisibility(books.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFailure(String msg, CallBackSource callBackSource) {
        // A failure is only logged, and the empty text is not shown.
        Timber.e("LIVE BOOKS FAILED " + msg);
    }

    @Override
    public void onStart(String msg, CallBackSource callBackSource) {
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

    private class LiveBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book, parent, false);
            // The holder is anonymous with no fields, so onBindViewHolder finds each view by id on
            // every bind.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            JSONObject book = books.optJSONObject(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.txtBookRowName)).setText(book.optString("Book"));
            ((TextView) row.findViewById(R.id.txtBookRowVersion)).setText(book.optString("Version"));
            ((TextView) row.findViewById(R.id.txtBookRowState)).setText(book.optString("ClassName"));
            ImageView cover = row.findViewById(R.id.imgBookCover);
            // Unlike the reading room, this always loads from URL_THUMBNAIL followed by the
            // thumbnail, even when Thumbnail is empty.
            Glide.with(cover).load(PageWerkzApp.URL_THUMBNAIL + book.optString("Thumbnail")).placeholder(R.drawable.cover_placeholder).into(cover);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If the position is NO_POSITION (-1), getJSONObject throws JSONException,
                        // which is caught and logged below.
                        openBook(holder.getBindingAdapterPosition());
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return books.length();
        }
    }
}
