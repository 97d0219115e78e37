/*
 * Displays a PDF report in a swipeable viewer, reading it from a static stream that the caller
 * must assign before starting this activity.
 */
package com.valnevo.controla2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.InputStream;

public class ReportViewerActivity extends AppCompatActivity {
    private PDFView pdfViewReportViewer;
    /**
     * Shared static handoff: the opening code sets it, and onCreate reads it once when the viewer
     * loads.
     */
    public static InputStream inputStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_viewer);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(this.getResources().getString(R.string.hourReport));

        pdfViewReportViewer = findViewById(R.id.pdfViewReportViewer);
        pdfViewReportViewer.enableSwipe(true);
        pdfViewReportViewer.enableDoubletap(true);
        pdfViewReportViewer.setFitsSystemWindows(false);
        pdfViewReportViewer.getOptimalPageWidth();
        // The PDF is read from the stream here, using the swipe and double-tap settings made
        // above.
        pdfViewReportViewer.fromStream(inputStream).load();
    }
}
