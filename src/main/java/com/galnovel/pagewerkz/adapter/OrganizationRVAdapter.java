/*
 * Shows the "Organization" name of each login entry and passes taps to an optional listener by
 * index. The row and its logo share one click handler, so both report the same entry. The index is
 * read at click time, so it follows the row's current adapter position.
 */
package com.galnovel.pagewerkz.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.pagewerkz.R;

import org.json.JSONArray;

/**
 * One row per organization of a multi-organization login reply; a tap on the row or its logo
 * reports the entry's index.
 */
public class OrganizationRVAdapter extends RecyclerView.Adapter<OrganizationRVAdapter.OrganizationViewHolder> {

    /**
     * Receives the index, in loginEntries, of the tapped row.
     */
    public interface OnImageClickListener {
        void onClick(int index);
    }

    private final JSONArray loginEntries;
    /**
     * May stay null, in which case taps are ignored.
     */
    private OnImageClickListener listener;

    public OrganizationRVAdapter(JSONArray loginEntries) {
        this.loginEntries = loginEntries;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public OrganizationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization, parent, false);
        return new OrganizationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final OrganizationViewHolder holder, int position) {
        holder.txtName.setText(loginEntries.optJSONObject(position).optString("Organization"));
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read here rather than taken from the bind argument, so a row
                // that has moved reports its current index. NO_POSITION, meaning the row is being
                // removed or is not laid out yet, is dropped.
                int index = holder.getBindingAdapterPosition();
                if (listener != null && index != RecyclerView.NO_POSITION) {
                    listener.onClick(index);
                }
            }
        };
        holder.itemView.setOnClickListener(click);
        // The logo gets the same handler, so a tap that lands on it gives the same result as a tap
        // on the row.
        holder.imgLogo.setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return loginEntries.length();
    }

    public static class OrganizationViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final ImageView imgLogo;

        OrganizationViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtOrganizationName);
            imgLogo = itemView.findViewById(R.id.imgOrganizationLogo);
        }
    }
}
