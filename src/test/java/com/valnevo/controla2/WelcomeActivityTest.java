/*
 * Tests the first-run flow of WelcomeActivity under Robolectric in one ordered test, because each
 * step relies on state left by the step before it. Declining the privacy dialog opens
 * PrivativeActivity with the terms page. Accepting a fresh dialog stores the consent, shows a
 * toast and starts MainActivity. A second WelcomeActivity built afterwards reads that consent,
 * finishes and goes straight to MainActivity.
 */
package com.valnevo.controla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void termsOnFirstStartThenStraightToMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Publicidad y Privacidad", shadowOf(dialog).getTitle());

        // The negative button does not end the flow; it leads to the terms screen that is checked
        // below.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted on the main looper, so the started intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent terms = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PrivativeActivity.class.getName(), terms.getComponent().getClassName());
        PrivativeActivity privative = Robolectric.buildActivity(PrivativeActivity.class, terms).setup().get();
        WebView webView = privative.findViewById(R.id.webViewConditions);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/documentos/condiciones_de_uso_app_escenario_de_contaminacion.html"));
        assertEquals("Políticas y Condiciones", privative.getTitle());
        // The up arrow is handled only when the manifest names a parent to go back to.
        assertTrue(shadowOf(privative).clickMenuItem(android.R.id.home));

        welcome.buttonEnter.performClick();
        // Each press of the enter button builds a new dialog rather than reshowing the first one,
        // as the identity check below shows.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Consent is kept as the string "true" under the politicas key, not as a boolean, so the
        // test compares strings.
        assertEquals("true", welcome.getSharedPreferences(WelcomeActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("politicas", null));
        assertEquals("Bienvenido a Controla2", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Built in the same test, so it sees the preference saved above and skips the dialog.
        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
