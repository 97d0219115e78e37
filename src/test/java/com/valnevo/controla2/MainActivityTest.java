/*
 * Checks what MainActivity does with the user configuration. It stores the customers, templates
 * and report permission, starts AlarmService and sends the device token once. It also covers a
 * user with no templates, an activity stopped while the reply is on its way, and a server out of
 * reach, which gives a toast instead of a dialog. The helper starts the activity and waits for the
 * access-control screen.
 */
package com.valnevo.controla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.valnevo.backend.BackendServer;
import com.valnevo.dtos.Customers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> startWithConfiguration() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.awaitAccessControl(controller.get());
        return controller;
    }

    @Test
    public void loadsConfigurationAndStartsAlarmService() throws Exception {
        BackendServer server = TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        // As WelcomeActivity leaves it: a device token not yet sent.
        MainActivity.getInstanceFirebase("test");
        TestSupport.idleFor(0);
        // The device token is obtained before any user logs in.
        assertNotNull(MainActivity.TOKEN);
        // Reset so that the token counts as not yet sent.
        MainActivity.TOKEN_IS_SAVED = false;
        List<String> deviceTokens = server.user("ana").deviceTokens;
        // Counted so that only the tokens sent by this run are compared.
        int sentBefore = deviceTokens.size();

        AppSettings.setToken(server.login("ana", "ana1234"), context);
        ActivityController<MainActivity> controller = startWithConfiguration();
        List<Integer> ids = new ArrayList<>();
        for (Customers customer : AppSettings.getCustomers())
            ids.add(customer.getCompanyCustomerId());
        // Three customers, with id 0 first; its name is the app's own usual-place string.
        assertEquals(List.of(0, 7, 9), ids);
        assertEquals(context.getString(R.string.usualPlaceWork), AppSettings.getCustomers().get(0).getCompanyCustomerName());
        assertEquals(7, AppSettings.getTemplates().size());
        // Index 1 is Monday, the weekday numbered 1.
        assertEquals("8:00", AppSettings.getTemplates().get(1).getStartWorking());
        assertTrue(AppSettings.isAllowGenerateReports());
        // AlarmService starts once the configuration has loaded.
        assertEquals(AlarmService.class.getName(), shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());
        // After a poll of the last action too, the device token has gone once.
        TextView lastAction = controller.get().findViewById(R.id.textViewLastAction);
        // "..." stays until the first poll of the last action is handled.
        TestSupport.await(() -> !lastAction.getText().toString().equals("..."));
        // Exactly one new token was sent.
        assertEquals(Collections.singletonList(MainActivity.TOKEN), deviceTokens.subList(sentBefore, deviceTokens.size()));
        controller.pause().stop().destroy();

        // A user with no templates ("template": null) leaves the stored ones as they were.
        AppSettings.setToken(server.login("luis", "luis1234"), context);
        controller = startWithConfiguration();
        // luis may not generate reports, so the flag turning false shows his configuration has
        // loaded.
        TestSupport.await(() -> !AppSettings.isAllowGenerateReports());
        // He has one customer; the seven templates from ana stay as they were.
        assertEquals(1, AppSettings.getCustomers().size());
        assertEquals(7, AppSettings.getTemplates().size());
        controller.pause().stop().destroy();

        // Left for another app while the configuration loads: it is still stored, and shown on return.
        AppSettings.setToken(server.login("ana", "ana1234"), context);
        synchronized (server) { // holds the reply back until the activity has stopped
            controller = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        }
        // Saved even though the activity was stopped when the reply came.
        TestSupport.await(AppSettings::isAllowGenerateReports);
        // Coming back shows the screen without another wait for the server.
        controller.restart().resume();
        TestSupport.awaitAccessControl(controller.get());
        controller.pause().stop().destroy();

        // The server out of reach: the spinner goes, a message says so and the screen still shows.
        String configurationURL = Controla2Services.mobileGetUserConfigurationURL;
        Controla2Services.mobileGetUserConfigurationURL = TestSupport.unreachable() + "/getUserConfiguration";
        try {
            controller = startWithConfiguration();
            String unreachable = context.getString(R.string.connectionError);
            // Here the connection error is a toast, not a dialog as in login.
            TestSupport.await(() -> unreachable.equals(ShadowToast.getTextOfLatestToast()));
            assertNull(controller.get().progressDialog);
        } finally {
            // Restored so later tests reach the server.
            Controla2Services.mobileGetUserConfigurationURL = configurationURL;
        }
        controller.pause().stop().destroy();
    }
}
