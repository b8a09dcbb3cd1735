/*
 * Feeds Review parents and their submission JSON objects to the expandable list library, which
 * asks for parent or child holders as rows are expanded. Parent rows show the assignment's details
 * and its submission count. Each child row shows one submission, and a tap on it looks up the
 * assignment's book in PageWerkzApp.myBooks. It then starts MyDetailActivity with the book, its
 * index there and a contents object marked for review. The only shared state is the parent list
 * held by the library and the static book list read on each tap.
 */
package com.galnovel.pagewerkz.review;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MyDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import timber.log.Timber;

/**
 * The review list: an assignment row (activity, class, due and close dates, number of
 * submissions) that expands to one row per submission (student, date, base and score); a
 * submission opens in the detail screen's review mode.
 */
public class ReviewAdapter extends ExpandableRecyclerAdapter<Review, JSONObject, ReviewAdapter.AssignmentViewHolder, ReviewAdapter.SubmissionViewHolder> {

    private final Context context;

    public ReviewAdapter(Context context, List<Review> reviews) {
        super(reviews);
        this.context = context;
    }

    /**
     * Empties the list.
     */
    public void clear() {
        // Clears the parent list held by the library, which is the list handed to the constructor,
        // then asks the view to rebind.
        getParentList().clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AssignmentViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_review_parent, parentViewGroup, false);
        return new AssignmentViewHolder(view);
    }

    @NonNull
    @Override
    public SubmissionViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_review_child, childViewGroup, false);
        return new SubmissionViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(@NonNull AssignmentViewHolder holder, int parentPosition, @NonNull Review review) {
        holder.txtActivity.setText(review.getActivityName());
        holder.txtClass.setText(review.getClassName());
        holder.txtDueDate.setText(context.getString(R.string.str_review_due_date, review.getDueDate()));
        // A close date may be absent, giving an empty string, or stored as JSON null, which
        // optString returns as the text "null"; either way the line is hidden. It is set back to
        // VISIBLE otherwise because recycled holders may arrive with it hidden.
        if (review.getCloseDate().equals("") || review.getCloseDate().equals("null")) {
            holder.txtCloseDate.setVisibility(View.GONE);
        } else {
            holder.txtCloseDate.setVisibility(View.VISIBLE);
            holder.txtCloseDate.setText(context.getString(R.string.str_review_close_date, review.getCloseDate()));
        }
        // Shows the number of submissions in the parent's child list, e.g. "3" for three
        // submissions.
        holder.txtCount.setText(String.valueOf(review.getChildList().size()));
    }

    @Override
    public void onBindChildViewHolder(@NonNull SubmissionViewHolder holder, int parentPosition, int childPosition, @NonNull final JSONObject submission) {
        holder.txtStudent.setText(submission.optString("studentname"));
        holder.txtSubmitted.setText(submission.optString("submittedDate"));
        holder.txtBase.setText(context.getString(R.string.str_review_base, submission.optString("base")));
        holder.txtScore.setText(context.getString(R.string.str_review_score, submission.optString("score")));
        // The parent's assignment is taken at bind time and captured with the submission, so the
        // click handler needs no position lookup later.
        final JSONObject assignment = getParentList().get(parentPosition).getAssignment();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubmission(assignment, submission);
            }
        });
    }

    /**
     * Opens the submission's book in the detail screen's review mode; the book comes from the
     * account's books of the reading room.
     */
    private void openSubmission(JSONObject assignment, JSONObject submission) {
        // Linear search for the book whose idBook matches the assignment's; the first match wins.
        // If myBooks is null the loop does not run and the miss is logged below.
        JSONArray books = PageWerkzApp.myBooks;
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            // Ids are compared as strings from optString, so a missing idBook on both sides (""
            // equals "") would also match.
            if (book != null && book.optString("idBook").equals(assignment.optString("idBook"))) {
                try {
                    // getString throws if any key is missing, and the catch then skips the launch;
                    // the return below still ends the search, so nothing is tried on a later book.
                    JSONObject contents = new JSONObject()
                            .put("idSubmission", submission.getString("idSubmission"))
                            .put("idUser", submission.getString("idUser"))
                            .put("idBook", assignment.getString("idBook"))
                            .put("book_dir", assignment.getString("zip"))
                            .put("Activity", assignment.getString("idActivity"))
                            .put("isReview", "true")
                            .put("bookName", assignment.getString("bookname"));
                    Intent intent = new Intent(context, MyDetailActivity.class);
                    intent.putExtra("BOOK JSON OBJECT", book.toString());
                    // The index of the match in myBooks is passed as text, e.g. "4" for the fifth
                    // book.
                    intent.putExtra("position", Integer.toString(i));
                    intent.putExtra("bookContents", contents.toString());
                    context.startActivity(intent);
                } catch (JSONException e) {
                    Timber.e(e);
                }
                return;
            }
        }
        // Reached only when no book matched, including when the list is null or empty.
        Timber.e("Book " + assignment.optString("idBook") + " is not among the account's books");
    }

    /**
     * Holds the five text views of item_review_parent, found once per inflated row.
     */
    public static class AssignmentViewHolder extends ParentViewHolder<Review, JSONObject> {
        final TextView txtActivity;
        final TextView txtClass;
        final TextView txtDueDate;
        final TextView txtCloseDate;
        final TextView txtCount;

        AssignmentViewHolder(View itemView) {
            super(itemView);
            txtActivity = itemView.findViewById(R.id.txtReviewActivity);
            txtClass = itemView.findViewById(R.id.txtReviewClass);
            txtDueDate = itemView.findViewById(R.id.txtReviewDueDate);
            txtCloseDate = itemView.findViewById(R.id.txtReviewCloseDate);
            txtCount = itemView.findViewById(R.id.txtReviewCount);
        }
    }

    /**
     * Holds the four text views of item_review_child, found once per inflated row.
     */
    public static class SubmissionViewHolder extends ChildViewHolder<JSONObject> {
        final TextView txtStudent;
        final TextView txtSubmitted;
        final TextView txtBase;
        final TextView txtScore;

        SubmissionViewHolder(View itemView) {
            super(itemView);
            txtStudent = itemView.findViewById(R.id.txtSubmissionStudent);
            txtSubmitted = itemView.findViewById(R.id.txtSubmissionDate);
            txtBase = itemView.findViewById(R.id.txtSubmissionBase);
            txtScore = itemView.findViewById(R.id.txtSubmissionScore);
        }
    }
}
