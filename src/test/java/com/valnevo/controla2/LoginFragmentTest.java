/*
 * Drives the login form on MainActivity against the server. With an empty field, a dialog shows
 * and no request is sent. With a wrong password, the refusal dialog shows. With the server out of
 * reach, the connection-error dialog shows. After a correct login, the token is stored and the
 * access-control screen with the action bar appears.
 */
package com.valnevo.controla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * The text of the last dialog's message view, or null when no dialog was shown.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void emptyFieldRefusedAndAcceptedLogin() throws Exception {
        // Starts the server; with no stored token, the activity opens on the login form.
        TestSupport.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The action bar stays hidden while the login form shows.
        assertFalse(activity.getSupportActionBar().isShowing());
        EditText username = activity.findViewById(R.id.TxtUsername);
        EditText password = activity.findViewById(R.id.TxtPassword);

        username.setText("ana");
        activity.findViewById(R.id.LoginButton).performClick();
        assertEquals(activity.getString(R.string.mustBeFillLoginAlertMessage), latestDialogMessage());
        // The empty password is refused before any request is sent.
        assertNull("no request, so no loading spinner", activity.progressDialog);

        password.setText("wrong");
        activity.findViewById(R.id.LoginButton).performClick();
        String refused = activity.getString(R.string.invalidUsernameOrPassword);
        TestSupport.await(() -> refused.equals(latestDialogMessage()));
        assertNull(activity.progressDialog);
        // A refused login stores no token.
        assertEquals("", AppSettings.getToken(activity));

        // The server out of reach: the spinner goes and a message says so.
        String loginURL = Controla2Services.mobileLoginURL;
        // A static address, swapped here and restored in finally so later requests reach the
        // server again.
        Controla2Services.mobileLoginURL = TestSupport.unreachable() + "/login";
        try {
            password.setText("ana1234");
            activity.findViewById(R.id.LoginButton).performClick();
            String unreachable = activity.getString(R.string.connectionError);
            TestSupport.await(() -> unreachable.equals(latestDialogMessage()));
            assertNull(activity.progressDialog);
        } finally {
            Controla2Services.mobileLoginURL = loginURL;
        }

        // The password is still "ana1234", and the address is reachable again.
        activity.findViewById(R.id.LoginButton).performClick();
        TestSupport.awaitAccessControl(activity);
        assertFalse(AppSettings.getToken(activity).isEmpty());
        // After login the action bar shows.
        assertTrue(activity.getSupportActionBar().isShowing());
        controller.pause().stop().destroy();
    }
}
