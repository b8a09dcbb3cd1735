/*
 * Stand-in for com.bignerdranch.expandablerecyclerview.ParentViewHolder (expandable-recycler-view
 * 3.0.0-RC1 API), written for this project: the served library is built on the old support
 * library, which androidx code cannot use.
 */
package com.bignerdranch.expandablerecyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

/** The view holder of a parent row; a click on the row expands or collapses the parent. */
public class ParentViewHolder<P extends Parent<C>, C> extends RecyclerView.ViewHolder {

    ExpandableRecyclerAdapter adapter;
    P parent;
    boolean expanded;

    public ParentViewHolder(@NonNull View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int parentPosition = getParentAdapterPosition();
                if (parentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                if (adapter.isExpanded(parentPosition)) {
                    adapter.collapseParent(parentPosition);
                } else {
                    adapter.expandParent(parentPosition);
                }
            }
        });
    }

    public P getParent() {
        return parent;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** The index of this row's parent in the adapter's parent list, or NO_POSITION. */
    public int getParentAdapterPosition() {
        int flatPosition = getBindingAdapterPosition();
        if (adapter == null || flatPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        return adapter.getParentPosition(flatPosition);
    }
}
