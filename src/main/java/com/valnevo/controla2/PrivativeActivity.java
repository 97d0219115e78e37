/*
 * Shows the usage conditions page in a WebView with an up arrow in the action bar; WelcomeActivity
 * opens it from its policy button.
 */
package com.valnevo.controla2;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class PrivativeActivity extends AppCompatActivity {

    private final String URL_CONDITIONS = "https://www.terms-host.example/documentos/condiciones_de_uso_app_escenario_de_contaminacion.html";
    private WebView webViewConditions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privative);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Políticas y Condiciones");

        webViewConditions = findViewById(R.id.webViewConditions);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webViewConditions.setWebViewClient(new WebViewClient());
        // JavaScript is enabled so the page's own scripts run when it loads.
        webViewConditions.getSettings().setJavaScriptEnabled(true);
        webViewConditions.getSettings().setAppCacheEnabled(true);
        webViewConditions.loadUrl(URL_CONDITIONS);
    }


}
