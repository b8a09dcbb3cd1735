/*
 * Binds a JSON array of device objects to rows showing each device's name, OS and last login, and
 * marks at most one row as selected. The owner sets the selected index with setSelected or clears
 * it with setFirstTime(true). Neither call notifies the RecyclerView, so the caller must refresh
 * the rows before the change shows. Rows that are not selected go back to their layout colors.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.pagewerkz.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's registered devices in the device-limit dialog: name, OS and last login; the row
 * picked for release is shown in blue with a check mark.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private final Context context;
    private final JSONArray devices;
    /**
     * -1 matches no position, so no row is marked.
     */
    private int selected = -1;

    public DeviceAdapter(Context context, JSONArray devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * The value is stored as given; an index outside 0 to getItemCount()-1 simply marks no row.
     */
    public void setSelected(int position) {
        selected = position;
    }

    /**
     * true clears the selection (no row picked yet).
     */
    public void setFirstTime(boolean firstTime) {
        // false leaves the current selection as it is.
        if (firstTime) {
            selected = -1;
        }
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        JSONObject device = devices.optJSONObject(position);
        holder.txtDeviceName.setText(device.optString("name"));
        // The resource string is formatted with the OS as its first argument and the last-login
        // text as its second; a key missing from the device object gives an empty string.
        holder.txtLoginDate.setText(context.getString(R.string.str_device_last_login,
                device.optString("os"), device.optString("lastLogin")));

        if (position == selected) {
            holder.txtDeviceName.setTextColor(Color.parseColor("#3878de"));
            holder.txtLoginDate.setTextColor(Color.parseColor("#3878de"));
            holder.ivCheck.setBackgroundResource(R.drawable.ic_checked);
        } else {
            // Restores the colors read from the layout when this holder was created, because a
            // recycled holder may still carry the blue of a previously selected row.
            holder.txtDeviceName.setTextColor(holder.nameColors);
            holder.txtLoginDate.setTextColor(holder.dateColors);
            // Resource id 0 removes the check drawable.
            holder.ivCheck.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return devices.length();
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDeviceName;
        final TextView txtLoginDate;
        final ImageView ivCheck;
        final ColorStateList nameColors;
        final ColorStateList dateColors;

        DeviceViewHolder(View itemView) {
            super(itemView);
            txtDeviceName = itemView.findViewById(R.id.txtDeviceName);
            txtLoginDate = itemView.findViewById(R.id.txtLoginDate);
            ivCheck = itemView.findViewById(R.id.iv_check_image);
            // Read once per holder, before any bind can recolor the text, so these stay the
            // layout's own colors.
            nameColors = txtDeviceName.getTextColors();
            dateColors = txtLoginDate.getTextColors();
        }
    }
}
