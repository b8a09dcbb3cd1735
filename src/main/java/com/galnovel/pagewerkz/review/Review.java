/*
 * Wraps one assignment JSON object and its submissions so the expandable list can show the
 * assignment as a parent row and each submission as a child row. Every getter reads a key with
 * optString, so a missing key yields an empty string instead of an exception.
 */
package com.galnovel.pagewerkz.review;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import org.json.JSONObject;

import java.util.List;

/**
 * One assignment of the review list; its children are the assignment's stored submissions.
 */
public class Review implements Parent<JSONObject> {

    private final JSONObject assignment;
    private final List<JSONObject> submissions;

    public Review(JSONObject assignment, List<JSONObject> submissions) {
        this.assignment = assignment;
        this.submissions = submissions;
    }

    public JSONObject getAssignment() {
        return assignment;
    }

    public String getActivityName() {
        return assignment.optString("activityName");
    }

    public String getClassName() {
        return assignment.optString("classname");
    }

    public String getDueDate() {
        return assignment.optString("dueDate");
    }

    public String getCloseDate() {
        return assignment.optString("closeDate");
    }

    @Override
    public List<JSONObject> getChildList() {
        // Returns the list given to the constructor, not a copy; its size is the submission count
        // shown on the parent row.
        return submissions;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Every assignment starts collapsed, showing only its parent row.
        return false;
    }
}
