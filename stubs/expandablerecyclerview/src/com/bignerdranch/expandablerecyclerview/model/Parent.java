/*
 * Stand-in for com.bignerdranch.expandablerecyclerview.model.Parent (expandable-recycler-view
 * 3.0.0-RC1 API), written for this project: the served library is built on the old support
 * library, which androidx code cannot use.
 */
package com.bignerdranch.expandablerecyclerview.model;

import java.util.List;

/** A row of an {@code ExpandableRecyclerAdapter} that expands to show its children. */
public interface Parent<C> {

    List<C> getChildList();

    boolean isInitiallyExpanded();
}
