package com.galnovel.pagewerkz.livebook.livebookfragment;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

/**
 * The students of a class in LiveBookDetailActivity's grid; a student opens the book in the reader
 * for that student.
 */
public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final JSONArray students;
    private final String bookJson;
    private String classID;

    public UserAdapter(Context context, JSONArray students, String bookJson) {
        this.context = context;
        this.students = students;
        this.bookJson = bookJson;
    }

    public void setClassID(String classID) {
        this.classID = classID;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("job 24");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("job 24");
    }

    @Override
    public int getItemCount() {
        return students.length();
    }
}
