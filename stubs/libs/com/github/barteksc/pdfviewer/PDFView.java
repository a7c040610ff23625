/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer). Its releases were on JCenter,
 * which is gone, and no registry this build reaches serves it. Written from the app's use in
 * PdfViewerActivity: PDFView.fromFile(file).pageFitPolicy(..).onError(..).onLoad(..).load(),
 * drawing the pages with the platform's android.graphics.pdf.PdfRenderer.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shows a PDF file as a vertical, scrollable column of pages, each scaled to the view's width.
 * Each page is an ImageView in a vertical LinearLayout inside a ScrollView. Only the pages within
 * about one screen of the visible area hold a rendered bitmap, so a long document does not run
 * out of memory; the others keep their size and are rendered again when scrolled near.
 */
public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    private final ScrollView scrollView;
    private final LinearLayout pagesLayout;
    private final int pageGap;

    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    // Page sizes in PDF points, and each page's top and height in pixels at the current width.
    private int[] pageWidths = new int[0];
    private int[] pageHeights = new int[0];
    private int[] pageTops = new int[0];
    private int[] pageHeightsPx = new int[0];
    private Bitmap[] pageBitmaps = new Bitmap[0];
    private int laidOutWidth;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageGap = Math.round(4 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.LTGRAY);

        scrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                renderVisiblePages();
            }
        };
        pagesLayout = new LinearLayout(context);
        pagesLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pagesLayout, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts describing the document to show; nothing happens until Configurator.load().
     */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Settings for one document, set with chained calls and applied by load().
     */
    public class Configurator {

        private final File file;
        private OnErrorListener onErrorListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /**
         * Opens the file and shows its pages in place of any earlier document. A file that cannot
         * be opened is reported to the error listener (or only logged without one), and the view
         * is left empty. The listeners are called before load() returns.
         */
        public void load() {
            PDFView.this.load(this);
        }
    }

    private void load(Configurator configurator) {
        closeDocument();
        // WIDTH is the only fit policy: pages are always scaled to the view's width.
        int pageCount;
        try {
            if (configurator.file == null) {
                throw new FileNotFoundException("No PDF file given");
            }
            fileDescriptor = ParcelFileDescriptor.open(configurator.file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
            pageCount = renderer.getPageCount();
            pageWidths = new int[pageCount];
            pageHeights = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                pageWidths[i] = page.getWidth();
                pageHeights[i] = page.getHeight();
                page.close();
            }
        } catch (IOException | SecurityException | IllegalArgumentException | IllegalStateException e) {
            closeDocument();
            if (configurator.onErrorListener != null) {
                configurator.onErrorListener.onError(e);
            } else {
                Log.e(TAG, "Cannot load PDF", e);
            }
            return;
        }

        pageBitmaps = new Bitmap[pageCount];
        pageTops = new int[pageCount];
        pageHeightsPx = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            ImageView pageView = new ImageView(getContext());
            pageView.setScaleType(ImageView.ScaleType.FIT_XY);
            pageView.setBackgroundColor(Color.WHITE);
            pagesLayout.addView(pageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
        scrollView.scrollTo(0, 0);
        laidOutWidth = 0;
        sizePages(getWidth());

        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(pageCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs during layout, so the page sizes are applied on the next pass.
        post(new Runnable() {
            @Override
            public void run() {
                sizePages(getWidth());
            }
        });
    }

    // Gives every page view its height at this width and renders the ones in view.
    private void sizePages(int width) {
        if (renderer == null || width <= 0) {
            return;
        }
        if (width != laidOutWidth) {
            laidOutWidth = width;
            int top = 0;
            for (int i = 0; i < pageWidths.length; i++) {
                int height = Math.max(1, Math.round((float) width * pageHeights[i] / Math.max(1, pageWidths[i])));
                pageTops[i] = top;
                pageHeightsPx[i] = height;
                top += height + pageGap;

                ImageView pageView = (ImageView) pagesLayout.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pageView.getLayoutParams();
                params.height = height;
                params.bottomMargin = pageGap;
                pageView.setLayoutParams(params);
                // A bitmap made for another width is dropped and rendered again.
                releasePage(i);
            }
        }
        renderVisiblePages();
    }

    // Keeps bitmaps for the pages from one screen above to one screen below the visible area.
    private void renderVisiblePages() {
        if (renderer == null || laidOutWidth <= 0) {
            return;
        }
        int viewport = Math.max(getHeight(), 1);
        int from = scrollView.getScrollY() - viewport;
        int to = scrollView.getScrollY() + 2 * viewport;
        for (int i = 0; i < pageBitmaps.length; i++) {
            boolean near = pageTops[i] < to && pageTops[i] + pageHeightsPx[i] > from;
            if (near && pageBitmaps[i] == null) {
                renderPage(i);
            } else if (!near && pageBitmaps[i] != null) {
                releasePage(i);
            }
        }
    }

    private void renderPage(int index) {
        Bitmap bitmap = Bitmap.createBitmap(laidOutWidth, pageHeightsPx[index], Bitmap.Config.ARGB_8888);
        // PdfRenderer leaves unpainted areas transparent.
        bitmap.eraseColor(Color.WHITE);
        PdfRenderer.Page page = renderer.openPage(index);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        pageBitmaps[index] = bitmap;
        ((ImageView) pagesLayout.getChildAt(index)).setImageBitmap(bitmap);
    }

    private void releasePage(int index) {
        if (pageBitmaps[index] != null) {
            ((ImageView) pagesLayout.getChildAt(index)).setImageDrawable(null);
            pageBitmaps[index] = null;
        }
    }

    private void closeDocument() {
        pagesLayout.removeAllViews();
        pageWidths = new int[0];
        pageHeights = new int[0];
        pageTops = new int[0];
        pageHeightsPx = new int[0];
        pageBitmaps = new Bitmap[0];
        laidOutWidth = 0;
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException ignored) {
            }
            fileDescriptor = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeDocument();
        super.onDetachedFromWindow();
    }
}
