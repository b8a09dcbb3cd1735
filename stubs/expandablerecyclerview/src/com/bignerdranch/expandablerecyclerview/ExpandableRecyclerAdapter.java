/*
 * Stand-in for com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
 * (expandable-recycler-view 3.0.0-RC1 API), written for this project: the served library is built
 * on the old support library, which androidx code cannot use. Only the members the app calls.
 */
package com.bignerdranch.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView adapter over a list of parents. The visible rows are the parents, each followed
 * by its children while it is expanded. The rows are rebuilt from the parent list whenever the
 * RecyclerView asks for the item count, so a caller may change that list and then call
 * {@link #notifyDataSetChanged()}.
 */
public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    public interface ExpandCollapseListener {
        void onParentExpanded(int parentPosition);

        void onParentCollapsed(int parentPosition);
    }

    /** One visible row: a parent (childPosition -1) or one of its children. */
    private static class Row {
        final int parentPosition;
        final int childPosition;

        Row(int parentPosition, int childPosition) {
            this.parentPosition = parentPosition;
            this.childPosition = childPosition;
        }
    }

    protected List<P> parentList;
    private final Map<P, Boolean> expansion = new IdentityHashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private ExpandCollapseListener expandCollapseListener;

    public ExpandableRecyclerAdapter(@NonNull List<P> parentList) {
        this.parentList = parentList;
        buildRows();
    }

    @NonNull
    public abstract PVH onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType);

    @NonNull
    public abstract CVH onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType);

    public abstract void onBindParentViewHolder(@NonNull PVH parentViewHolder, int parentPosition, @NonNull P parent);

    public abstract void onBindChildViewHolder(@NonNull CVH childViewHolder, int parentPosition, int childPosition, @NonNull C child);

    @NonNull
    public List<P> getParentList() {
        return parentList;
    }

    public void setExpandCollapseListener(ExpandCollapseListener listener) {
        expandCollapseListener = listener;
    }

    public boolean isExpanded(int parentPosition) {
        return isExpanded(parentList.get(parentPosition));
    }

    public void expandParent(int parentPosition) {
        P parent = parentList.get(parentPosition);
        if (isExpanded(parent)) {
            return;
        }
        buildRows();
        int flatPosition = getFlatPosition(parentPosition);
        expansion.put(parent, true);
        buildRows();
        notifyItemChanged(flatPosition);
        notifyItemRangeInserted(flatPosition + 1, childCount(parent));
        if (expandCollapseListener != null) {
            expandCollapseListener.onParentExpanded(parentPosition);
        }
    }

    public void collapseParent(int parentPosition) {
        P parent = parentList.get(parentPosition);
        if (!isExpanded(parent)) {
            return;
        }
        buildRows();
        int flatPosition = getFlatPosition(parentPosition);
        expansion.put(parent, false);
        buildRows();
        notifyItemChanged(flatPosition);
        notifyItemRangeRemoved(flatPosition + 1, childCount(parent));
        if (expandCollapseListener != null) {
            expandCollapseListener.onParentCollapsed(parentPosition);
        }
    }

    @Override
    public int getItemCount() {
        // Rebuilding here stands in for the library's notifyParentDataSetChanged. The library
        // keeps its flattened row list until a notifyParent call, so a plain notifyDataSetChanged
        // after editing the parent list leaves its rows stale there, while this stub follows the
        // edit.
        buildRows();
        return rows.size();
    }

    /**
     * Parents always get view type 0 and children 1 here. The library asks the overridable
     * getParentViewType and getChildViewType instead, so a subclass there can give rows more
     * types.
     */
    @Override
    public int getItemViewType(int flatPosition) {
        return rows.get(flatPosition).childPosition < 0 ? TYPE_PARENT : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(viewGroup, viewType);
            holder.adapter = this;
            return holder;
        }
        return onCreateChildViewHolder(viewGroup, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int flatPosition) {
        Row row = rows.get(flatPosition);
        P parent = parentList.get(row.parentPosition);
        if (row.childPosition < 0) {
            PVH parentHolder = (PVH) holder;
            parentHolder.adapter = this;
            parentHolder.parent = parent;
            parentHolder.expanded = isExpanded(parent);
            onBindParentViewHolder(parentHolder, row.parentPosition, parent);
        } else {
            CVH childHolder = (CVH) holder;
            C child = parent.getChildList().get(row.childPosition);
            childHolder.child = child;
            onBindChildViewHolder(childHolder, row.parentPosition, row.childPosition, child);
        }
    }

    int getParentPosition(int flatPosition) {
        return rows.get(flatPosition).parentPosition;
    }

    private int getFlatPosition(int parentPosition) {
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.parentPosition == parentPosition && row.childPosition < 0) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private boolean isExpanded(P parent) {
        Boolean expanded = expansion.get(parent);
        return expanded != null ? expanded : parent.isInitiallyExpanded();
    }

    private int childCount(P parent) {
        List<C> children = parent.getChildList();
        return children == null ? 0 : children.size();
    }

    private void buildRows() {
        Map<P, Boolean> kept = new IdentityHashMap<>();
        rows.clear();
        for (int i = 0; i < parentList.size(); i++) {
            P parent = parentList.get(i);
            if (expansion.containsKey(parent)) {
                kept.put(parent, expansion.get(parent));
            }
            rows.add(new Row(i, -1));
            if (isExpanded(parent)) {
                for (int j = 0; j < childCount(parent); j++) {
                    rows.add(new Row(i, j));
                }
            }
        }
        expansion.clear();
        expansion.putAll(kept);
    }
}
