/*
 * Stand-in for com.bignerdranch.expandablerecyclerview.ChildViewHolder (expandable-recycler-view
 * 3.0.0-RC1 API), written for this project: the served library is built on the old support
 * library, which androidx code cannot use.
 */
package com.bignerdranch.expandablerecyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** The view holder of a child row. */
public class ChildViewHolder<C> extends RecyclerView.ViewHolder {

    C child;

    public ChildViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public C getChild() {
        return child;
    }
}
