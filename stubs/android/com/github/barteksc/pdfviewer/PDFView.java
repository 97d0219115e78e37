/*
 * Stand-in for the PDF viewer library (android-pdf-viewer), whose rendering needs the native
 * pdfium library. A plain view that reads the document with Apache PDFBox and keeps its pages.
 * Only the members that Controla2 calls; see README.md.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends RelativeLayout {
    private boolean swipeEnabled;
    private boolean doubletapEnabled;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwipe(boolean enableSwipe) {
        swipeEnabled = enableSwipe;
    }

    public void enableDoubletap(boolean enableDoubletap) {
        doubletapEnabled = enableDoubletap;
    }

    public float getOptimalPageWidth() {
        return getWidth();
    }

    public int getPageCount() {
        return pageCount;
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public class Configurator {
        private final InputStream stream;

        private Configurator(InputStream stream) {
            this.stream = stream;
        }

        /**
         * Counts pages synchronously and draws nothing, unlike the library, which decodes and
         * renders in the background.
         */
        public void load() {
            pageCount = 0;
            if (stream == null)
                return;
            try (PDDocument document = Loader.loadPDF(stream.readAllBytes())) {
                pageCount = document.getNumberOfPages();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
