/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener (AndroidPdfViewer), written
 * for this project because no registry here serves it.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
