package com.galnovel.pagewerkz.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.galnovel.pagewerkz.R;

import org.json.JSONObject;

import java.util.List;

/**
 * The review list: an assignment row (activity, class, due and close dates, number of
 * submissions) that expands to one row per submission (student, date, base and score).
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
        if (review.getCloseDate().equals("") || review.getCloseDate().equals("null")) {
            holder.txtCloseDate.setVisibility(View.GONE);
        } else {
            holder.txtCloseDate.setVisibility(View.VISIBLE);
            holder.txtCloseDate.setText(context.getString(R.string.str_review_close_date, review.getCloseDate()));
        }
        holder.txtCount.setText(String.valueOf(review.getChildList().size()));
    }

    @Override
    public void onBindChildViewHolder(@NonNull SubmissionViewHolder holder, int parentPosition, int childPosition, @NonNull JSONObject submission) {
        holder.txtStudent.setText(submission.optString("studentname"));
        holder.txtSubmitted.setText(submission.optString("submittedDate"));
        holder.txtBase.setText(context.getString(R.string.str_review_base, submission.optString("base")));
        holder.txtScore.setText(context.getString(R.string.str_review_score, submission.optString("score")));
    }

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
