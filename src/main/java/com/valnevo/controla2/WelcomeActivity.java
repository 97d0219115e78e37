/*
 * Asks the user once to accept the usage conditions, records acceptance in shared preferences and
 * then moves to MainActivity; later launches skip the dialog and close this screen. It also starts
 * the Firebase token request early, so the token may already be set when MainActivity sends its
 * configuration request.
 */
package com.valnevo.controla2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
    public Button buttonEnter;
    /**
     * Name of the preferences file whose "politicas" key records acceptance.
     */
    public static final String MY_PREFS_NAME = "controla2Preferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        MainActivity.getInstanceFirebase("WelcomeActivity");
        validateConditions();
        buttonEnter = findViewById(R.id.buttonEnterWelcome);
        buttonEnter.setOnClickListener(this);

    }

    /**
     * Verifica si ya se aceptaron las condiciones anteriormente, en caso de no haber sido
     * aceptadas las muestra, de lo contrario redirecciona a la vista principal
     */
    private void validateConditions() {
        SharedPreferences prefs = this.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        // Any stored value counts as accepted; only a missing key, which reads as null, shows the
        // dialog.
        String conditionsUser = prefs.getString("politicas", null);

        if (conditionsUser == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Publicidad y Privacidad");
            // The dialog is cancelable, so dismissing it leaves the user here, and the Enter
            // button calls validateConditions to show it again.
            alertDialogBuilder
                    .setMessage("He leído y acepto las condiciones y políticas de uso ofrecidas por controla2")
                    .setCancelable(true)
                    .setPositiveButton("Acepto", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores "true" with apply, which writes in the background, then opens
                            // MainActivity; unlike the else branch, this activity is not finished
                            // here.
                            SharedPreferences.Editor editor = WelcomeActivity.this.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                            editor.putString("politicas", "true");
                            editor.apply();
                            Toast.makeText(WelcomeActivity.this, "Bienvenido a Controla2", Toast.LENGTH_SHORT).show();
                            WelcomeActivity.this.startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        }
                    }).setNegativeButton("Politicas de Uso", new DialogInterface.OnClickListener() {
                        // Opens the conditions page without recording acceptance, so the dialog
                        // appears again on the next check.
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(WelcomeActivity.this, PrivativeActivity.class);
                            WelcomeActivity.this.startActivity(intent);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            // Finished so that going back from MainActivity does not return to this screen.
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Re-runs the check: if acceptance is already stored it goes straight to MainActivity,
        // otherwise the dialog is shown again.
        validateConditions();
    }
}
