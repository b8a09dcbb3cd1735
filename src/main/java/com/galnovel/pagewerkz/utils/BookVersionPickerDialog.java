package com.galnovel.pagewerkz.utils;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Lets the user pick one of a book's versions for MyDetailActivity.onSpecificVersionDownload.
 */
public class BookVersionPickerDialog extends DialogFragment {

    public static BookVersionPickerDialog newInstance(String title, String bookID) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("bookID", bookID);
        BookVersionPickerDialog dialog = new BookVersionPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        throw new UnsupportedOperationException("job 20");
    }
}
