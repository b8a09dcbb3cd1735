/*
 * Shows the versions of one book in a list dialog. The list starts empty, and a server request
 * started in onCreateDialog fills it when the response arrives. The tapped version string goes to
 * the hosting MyDetailActivity. A failed request shows a toast and closes the dialog.
 */
package com.galnovel.pagewerkz.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;

import cz.msebera.android.httpclient.Header;
import timber.log.Timber;

/**
 * Lists a book's versions from the server; the one tapped goes to
 * MyDetailActivity.onSpecificVersionDownload.
 */
public class BookVersionPickerDialog extends DialogFragment {

    /**
     * Only bookID is kept in the arguments; the title is not used by this method.
     */
    public static BookVersionPickerDialog newInstance(String title, String bookID) {
        Bundle args = new Bundle();
        args.putString("bookID", bookID);
        BookVersionPickerDialog dialog = new BookVersionPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Created empty and filled asynchronously; ArrayAdapter.add notifies the list by default,
        // so versions appear as they are added.
        final ArrayAdapter<String> versions = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        // onCreateDialog runs again when the dialog is recreated, for example after rotation, so
        // the request is sent again.
        PageWerkzApp.getBookVersions(requireArguments().getString("bookID"), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // The response must be a JSON array of objects, each with a "Version" string;
                    // on a parse error the versions added before it stay listed.
                    JSONArray list = new JSONArray(responseString);
                    for (int i = 0; i < list.length(); i++) {
                        versions.add(list.getJSONObject(i).getString("Version"));
                    }
                } catch (JSONException e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The application context is used because the fragment may no longer be attached
                // when the callback runs.
                Toast.makeText(PageWerkzApp.getAppContext(), R.string.str_versions_failed, Toast.LENGTH_SHORT).show();
                // Allows state loss because the response can arrive after the host has saved its
                // state, when a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        // Built at once with the still-empty adapter, so the dialog can show before the response
        // arrives.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.str_choose_version)
                .setAdapter(versions, new DialogInterface.OnClickListener() {
                    // The host activity must be a MyDetailActivity, or the cast throws; which
                    // indexes the adapter, so it is the version shown at that row.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MyDetailActivity) requireActivity()).onSpecificVersionDownload(versions.getItem(which));
                    }
                })
                .create();
    }
}
