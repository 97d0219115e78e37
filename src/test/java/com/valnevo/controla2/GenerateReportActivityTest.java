/*
 * Checks the monthly report screen against a server holding one entry for ana in the current
 * month. The spinners start on today's month and year, and generating the report opens
 * ReportViewerActivity with a one-page PDF. A year without records gives the invalid-data toast.
 * With reports not allowed, a toast shows and no viewer starts.
 */
package com.valnevo.controla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.github.barteksc.pdfviewer.PDFView;
import com.valnevo.backend.BackendServer;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GenerateReportActivityTest {

    @Test
    public void pdfForAMonthWithRecordsElseToasts() throws Exception {
        BackendServer server = TestSupport.server();
        BackendServer.User ana = server.user("ana");
        ana.records.clear();
        // The only record, in the current month, so only today's month and year have data.
        server.addAction(ana, BackendServer.ENTER, "40.416800|-3.703800|12.00", 7);
        AppSettings.setToken(server.login("ana", "ana1234"), RuntimeEnvironment.getApplication());
        AppSettings.setAllowGenerateReports(true);

        GenerateReportActivity activity = Robolectric.buildActivity(GenerateReportActivity.class).setup().get();
        Spinner month = activity.findViewById(R.id.spinnerMonth);
        Spinner year = activity.findViewById(R.id.spinnerYear);
        Calendar now = Calendar.getInstance();
        // Month positions count from 0, as Calendar.MONTH does.
        assertEquals(now.get(Calendar.MONTH), month.getSelectedItemPosition());
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), year.getSelectedItem().toString());

        activity.findViewById(R.id.buttonGenerateReport).performClick();
        Intent[] viewer = new Intent[1];
        // A one-element array lets the lambda store the intent it finds.
        TestSupport.await(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ReportViewerActivity.class.getName(), viewer[0].getComponent().getClassName());
        ReportViewerActivity report = Robolectric.buildActivity(ReportViewerActivity.class, viewer[0]).setup().get();
        // The PDF reaches the viewer through the static ReportViewerActivity.inputStream that
        // HTTPRequest fills.
        assertEquals(1, ((PDFView) report.findViewById(R.id.pdfViewReportViewer)).getPageCount());

        // The first year in the list has no records.
        year.setSelection(0);
        TestSupport.idleFor(0);
        activity.findViewById(R.id.buttonGenerateReport).performClick();
        String noData = activity.getString(R.string.invalidDataReport);
        TestSupport.await(() -> noData.equals(ShadowToast.getTextOfLatestToast()));

        AppSettings.setAllowGenerateReports(false);
        // The year list starts at 2020, so the position is the year minus 2020; 2024 is position
        // 4.
        year.setSelection(now.get(Calendar.YEAR) - 2020);
        activity.findViewById(R.id.buttonGenerateReport).performClick();
        // A fixed wait, because no reply is expected to wait for.
        TestSupport.idleFor(300);
        assertEquals(activity.getString(R.string.notAllowGenerateReports), ShadowToast.getTextOfLatestToast());
        // No viewer may start when reports are not allowed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
