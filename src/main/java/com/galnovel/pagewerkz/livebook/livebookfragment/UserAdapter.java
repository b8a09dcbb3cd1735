/*
 * Lists a class's students as a grid of names, one per entry of the students JSON array. Tapping a
 * name opens the book in BookActivity for that student. The student and class are passed through
 * static fields set just before the launch, and only the book JSON travels as an intent extra.
 */
package com.galnovel.pagewerkz.livebook.livebookfragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The students of a class in LiveBookDetailActivity's grid; a student opens the book in the reader
 * for that student.
 */
public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final JSONArray students;
    private final String bookJson;
    /**
     * Stays null until setClassID is called; it is read when a name is tapped, not at bind time,
     * so it must be set before the first tap.
     */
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough; the
        // inflated item_student root is used directly as the name's TextView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final JSONObject student = students.optJSONObject(position);
        ((TextView) holder.itemView).setText(student.optString("Username"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen student's id, the live-book flag and the class go into static state
                // before the activity starts, so a later tap on another student overwrites them.
                PageWerkzApp.setSelectedUserID(student.optString("idUser"));
                BookActivity.isLiveBook = "true";
                BookActivity.idClass = classID;
                Intent intent = new Intent(context, BookActivity.class);
                intent.putExtra("book", bookJson);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return students.length();
    }
}
