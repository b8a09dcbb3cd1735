/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (AndroidPdfViewer), written for this project
 * because no registry here serves it. A renderer is not rebuilt here: it renders nothing. Only the
 * members the app calls: it reads the page count from the file's page objects, reports it or the
 * error, and shows a plain grey placeholder in place of the pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A view standing for a PDF document's pages. */
public class PDFView extends ImageView {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** The number of page objects in the file; an IOException if it is missing or not a PDF. */
    private static int countPages(Uri uri) throws IOException {
        String text = new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF: " + uri);
        }
        int pageCount = 0;
        for (Matcher page = PAGE.matcher(text); page.find(); ) {
            pageCount++;
        }
        return pageCount;
    }

    /** Collects the listeners for one document; {@link #load()} opens it. */
    public class Configurator {

        private final Uri uri;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public void load() {
            int pageCount;
            try {
                pageCount = countPages(uri);
            } catch (Exception e) {
                setImageDrawable(null);
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            setImageDrawable(new ColorDrawable(Color.LTGRAY));
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }
}
