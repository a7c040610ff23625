/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer). Its releases were on JCenter,
 * which is gone, and no registry this build reaches serves it. Written from the app's use in
 * PdfViewerActivity: PDFView.fromFile(file).pageFitPolicy(..).onError(..).onLoad(..).load(),
 * drawing the pages with the platform's android.graphics.pdf.PdfRenderer.
 */
package com.github.barteksc.pdfviewer.util;

/**
 * How a page is scaled into the view. The app only fits pages to the view's width.
 */
public enum FitPolicy {
    WIDTH
}
