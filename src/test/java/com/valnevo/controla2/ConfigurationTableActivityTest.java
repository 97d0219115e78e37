/*
 * Opens the schedule screen from MainActivity's configuration menu item and checks ana's rows. It
 * then presses the reports button, which opens GenerateReportActivity, and the log-out button,
 * which clears the token, finishes the screen and leads back to the login fragment.
 */
package com.valnevo.controla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valnevo.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTableActivityTest {

    @Test
    public void menuOpensTheScheduleThenReportsAndLogOut() throws Exception {
        BackendServer server = TestSupport.server();
        AppSettings.setToken(server.login("ana", "ana1234"), RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.awaitAccessControl(main.get());

        // clickMenuItem is true only when the activity handled the item.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menuConfiguration));
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ConfigurationTableActivity.class.getName(), opened.getComponent().getClassName());
        ConfigurationTableActivity table = Robolectric.buildActivity(ConfigurationTableActivity.class, opened).setup().get();
        TableLayout templates = table.findViewById(R.id.tableTemplates);
        // A header row plus one row per template, seven weekdays in all.
        assertEquals(1 + 7, templates.getChildCount());
        // Row 0 is the header, row 1 is Sunday (weekday 0) and row 2 is Monday.
        TableRow monday = (TableRow) templates.getChildAt(2);
        String[] cells = {"lunes", "8:00", "0:30", "8:00"};
        for (int i = 0; i < cells.length; i++)
            assertEquals(cells[i], ((TextView) monday.getChildAt(i)).getText().toString());

        table.findViewById(R.id.buttonReports).performClick();
        assertEquals(GenerateReportActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        table.findViewById(R.id.buttonLogout).performClick();
        // A cleared token reads back as the empty string.
        assertEquals("", AppSettings.getToken(table));
        assertTrue(table.isFinishing());
        Intent back = shadowOf(table).getNextStartedActivity();
        // Built from the returned intent with no token, MainActivity shows the login.
        MainActivity login = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof LoginFragment);
        main.pause().stop().destroy();
    }
}
