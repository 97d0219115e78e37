/*
 * Robolectric tests for the clock-in screen in MainActivity, run against a BackendServer. They
 * press the enter, pause, resume and exit buttons and check what the server records, which buttons
 * show, the customer spinner and the last-action text. The first test goes through a whole working
 * day. It then checks that a change made on the server reaches the screen, and that destroying the
 * activity stops its polling Timer thread and its location updates. The second checks that
 * granting only coarse location does not lead to a second permission request.
 */
package com.valnevo.controla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnevo.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccessControlFragmentTest {
    /**
     * Order of the characters that shown() builds; for example, "0101" means only pause and exit
     * show.
     */
    private static final int[] BUTTONS = {R.id.enterButton, R.id.pauseButton, R.id.resumeButton, R.id.exitButton};
    private MainActivity activity;

    /**
     * Stamped with the current time so the fix is recent. The accuracy becomes the third field of
     * the stored location string.
     */
    private static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * java.util.Timer names its threads "Timer-N"; comparing snapshots taken before and after the
     * activity starts picks out the screen's polling thread.
     */
    private static List<Thread> timerThreads() {
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive())
                timers.add(thread);
        return timers;
    }

    /** Which of enter, pause, resume and exit show, as a string of 0 and 1. */
    private String shown() {
        StringBuilder shown = new StringBuilder();
        for (int id : BUTTONS)
            shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        return shown.toString();
    }

    /**
     * Waits for the buttons instead of checking them at once, because the server's reply arrives
     * asynchronously.
     */
    private void press(int button, String expectedShown) throws InterruptedException {
        activity.findViewById(button).performClick();
        TestSupport.await(() -> shown().equals(expectedShown));
    }

    @Test
    public void clockInPauseResumeAndOutFollowingTheServer() throws Exception {
        BackendServer server = TestSupport.server();
        BackendServer.User ana = server.user("ana");
        List<BackendServer.Record> records = ana.records;
        // Cleared so that indexes 0 (the entry) and 3 (the exit) count only this test's actions.
        records.clear();
        Application application = RuntimeEnvironment.getApplication();
        // With both permissions granted, the screen can read the location without asking.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = application.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(40.4168, -3.7038, 12f));
        AppSettings.setToken(server.login("ana", "ana1234"), application);
        // Taken before the activity starts, so the activity's own Timer thread can be told apart
        // later.
        List<Thread> timersBefore = timerThreads();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The map stand-in reports ready, which hides the loading spinner.
        TestSupport.await(() -> activity.findViewById(R.id.enterButton) != null && activity.progressDialog == null);
        assertEquals("1000", shown());
        Spinner spinner = activity.findViewById(R.id.spinnerCompany);
        assertTrue(spinner.isEnabled());
        // Position 2 is expected to send customer id 9; MainActivityTest expects ana's customers
        // as ids 0, 7 and 9 in that order.
        spinner.setSelection(2);
        // Lets the selection listener run before the entry is pressed.
        TestSupport.idleFor(0);

        press(R.id.enterButton, "0101");
        BackendServer.Record entered = records.get(0);
        assertEquals(BackendServer.ENTER, entered.action);
        // Stored as latitude|longitude|accuracy, with six, six and two decimals.
        assertEquals("40.416800|-3.703800|12.00", entered.location);
        assertEquals(9, entered.customerId);
        // The customer cannot change while the worker is clocked in.
        assertFalse(spinner.isEnabled());
        TextView lastAction = activity.findViewById(R.id.textViewLastAction);
        // Hour and minute are not padded, so 9:05 shows as "Entrada 9:5, ".
        assertTrue(lastAction.getText().toString().startsWith("Entrada " + entered.time.getHour() + ":" + entered.time.getMinute() + ", "));

        press(R.id.pauseButton, "0010");
        // Exit right after a pause is refused by the server: nothing recorded, buttons unchanged.
        activity.findViewById(R.id.exitButton).performClick();
        TestSupport.idleFor(500);
        // The entry and the pause only; the refused exit added no record.
        assertEquals(2, records.size());
        assertEquals("0010", shown());

        press(R.id.resumeButton, "0101");
        // A new fix; the exit below must carry it, which shows the screen follows location
        // updates.
        shadowOf(locationManager).simulateLocation(location(41.3874, 2.1686, 5f));
        TestSupport.idleFor(0);
        press(R.id.exitButton, "1000");
        assertEquals(BackendServer.EXIT, records.get(3).action);
        assertEquals("41.387400|2.168600|5.00", records.get(3).location);
        assertTrue(spinner.isEnabled());

        // A change made on the server shows after the next poll, customer included.
        server.addAction(ana, BackendServer.ENTER, "0|0|0", 7);
        TestSupport.await(() -> shown().equals("0101") && spinner.getSelectedItemPosition() == 1);
        assertFalse(spinner.isEnabled());

        // Leaving the screen with a clock-out under way: its reply is handled without the view,
        // polling stops and location updates are removed.
        List<Thread> polling = timerThreads();
        polling.removeAll(timersBefore);
        // Exactly one new Timer thread, the poller, which must end once the activity is destroyed.
        assertEquals(1, polling.size());
        activity.findViewById(R.id.exitButton).performClick();
        controller.pause().stop().destroy();
        // Enter, pause, resume, exit, the server-added enter and this exit make six.
        TestSupport.await(() -> records.size() == 6);
        // Gives the late reply time to be handled without the view.
        TestSupport.idleFor(300);
        polling.get(0).join(2000);
        assertFalse(polling.get(0).isAlive());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void coarseLocationAloneIsNotAskedForAgain() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppSettings.setToken(TestSupport.server().login("ana", "ana1234"), application);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.awaitAccessControl(activity);
        // The request made on start, kept so the check below can tell whether a new one follows.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Grants coarse location and denies every other permission that was asked for.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = asked.requestedPermissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        TestSupport.idleFor(0);
        // The same request object means no second request was made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull("the loading spinner goes", activity.progressDialog);
        controller.pause().stop().destroy();
    }
}
