/*
 * Shows the update dialog from four arguments: the version, the change log, the store URL and
 * whether the update is forced. The arguments are stored in a Bundle by getInstance, so they
 * survive recreation of the fragment. onCreate applies the forced flag to cancelability.
 * onCreateView then fills the texts and wires the buttons. A forced dialog stays on screen after
 * "Update" and has no way to close it.
 */
package com.galnovel.pagewerkz.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galnovel.pagewerkz.R;

import timber.log.Timber;

/**
 * Tells that a new app version exists, with its change log. "Update" opens the store page; a
 * forced update cannot be dismissed and has no "Later".
 */
public class UpdateCheckerFragment extends DialogFragment {

    private static final String ARG_VERSION = "latestVersion";
    private static final String ARG_CHANGE_LOG = "changeLog";
    private static final String ARG_URL = "playStoreUrl";
    private static final String ARG_FORCED = "forced";

    /**
     * Use this factory rather than the constructor, since the dialog reads everything from its
     * arguments.
     */
    public static UpdateCheckerFragment getInstance(String latestVersion, String changeLog, String playStoreUrl, boolean forced) {
        Bundle args = new Bundle();
        args.putString(ARG_VERSION, latestVersion);
        args.putString(ARG_CHANGE_LOG, changeLog);
        args.putString(ARG_URL, playStoreUrl);
        args.putBoolean(ARG_FORCED, forced);
        UpdateCheckerFragment fragment = new UpdateCheckerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; only the title bar is removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // When forced, the dialog cannot be cancelled by back or by touching outside it.
        setCancelable(!requireArguments().getBoolean(ARG_FORCED));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update_checker, container, false);
        final Bundle args = requireArguments();
        final boolean forced = args.getBoolean(ARG_FORCED);

        TextView txtVersion = view.findViewById(R.id.txtUpdateVersion);
        TextView txtChangeLog = view.findViewById(R.id.txtUpdateChangeLog);
        Button btnUpdate = view.findViewById(R.id.btnUpdateNow);
        Button btnLater = view.findViewById(R.id.btnUpdateLater);

        // The version is inserted into the str_update_new_version format string.
        txtVersion.setText(getString(R.string.str_update_new_version, args.getString(ARG_VERSION)));
        txtChangeLog.setText(args.getString(ARG_CHANGE_LOG));

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any app that can handle the URL may open it; if none can, the failure is
                    // only logged and the dialog behaves as after a successful launch.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(ARG_URL))));
                } catch (ActivityNotFoundException e) {
                    Timber.e(e, "No app opens " + args.getString(ARG_URL));
                }
                // A forced dialog is not dismissed, so it is still there when the user comes back
                // without updating.
                if (!forced) {
                    dismiss();
                }
            }
        });

        if (forced) {
            // Hidden rather than disabled, so a forced update shows only the update button.
            btnLater.setVisibility(View.GONE);
        } else {
            btnLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return view;
    }
}
