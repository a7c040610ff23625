/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer). Its releases were on JCenter,
 * which is gone, and no registry this build reaches serves it. Written from the app's use in
 * PdfViewerActivity: PDFView.fromFile(file).pageFitPolicy(..).onError(..).onLoad(..).load(),
 * drawing the pages with the platform's android.graphics.pdf.PdfRenderer.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when the document cannot be opened.
 */
public interface OnErrorListener {
    void onError(Throwable t);
}
