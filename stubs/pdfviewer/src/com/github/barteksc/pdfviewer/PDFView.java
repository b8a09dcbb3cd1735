/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (AndroidPdfViewer), written for this project
 * because no registry here serves it. Only the members the app calls: it opens the document with
 * Android's PdfRenderer, reports the page count or the error, and shows the first page.
 */
package com.github.barteksc.pdfviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;

/** A view showing the first page of a PDF document. */
public class PDFView extends ImageView {

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    private ParcelFileDescriptor open(Uri uri) throws IOException {
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
        if (fd == null) {
            throw new IOException("Cannot open " + uri);
        }
        return fd;
    }

    private int render(Uri uri) throws IOException {
        ParcelFileDescriptor fd = open(uri);
        try (PdfRenderer renderer = new PdfRenderer(fd)) {
            int pageCount = renderer.getPageCount();
            if (pageCount > 0) {
                try (PdfRenderer.Page page = renderer.openPage(0)) {
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, page.getWidth()),
                            Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    setImageBitmap(bitmap);
                }
            } else {
                setImageBitmap(null);
            }
            return pageCount;
        } finally {
            fd.close();
        }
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
                pageCount = render(uri);
            } catch (Exception e) {
                setImageBitmap(null);
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }
}
