package com.galnovel.pagewerkz.utils;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.PagerActivity;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Extracts the copied main.zip into the library folder and stores its MD5; delivers whether the
 * extraction succeeded.
 */
public class ExtractAsyncTask extends AsyncTaskLoader<Boolean> {

    public ExtractAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        return extractLibrary();
    }

    /** Extracts the library dir's main.zip there and stores its MD5; true on success. */
    public static boolean extractLibrary() {
        File libraryDir = new File(PageWerkzApp.getLibraryDir());
        File zip = new File(libraryDir, "main.zip");
        boolean extracted = Utality.extract(zip, libraryDir);
        if (extracted) {
            try {
                PagerActivity.writeMD5ToLibrary(Utality.generateMD5forLib(zip));
            } catch (IOException e) {
                Timber.e(e, "Storing the library hash failed");
            }
        }
        return extracted;
    }
}
