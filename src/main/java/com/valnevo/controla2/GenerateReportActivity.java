/*
 * Shows a screen where the user picks a month and year and asks the server to generate a report,
 * then opens ReportViewerActivity on success. The spinner listeners store the chosen month
 * position and parsed year. generatePdfFile first checks the in-memory report flag, then sends
 * month + 1, the year and the stored token as a GET request, and turns failures into toasts. When
 * the storage permission is granted, onRequestPermissionsResult calls generatePdfFile again.
 * showLoading and hideLoading keep at most one progress dialog.
 */
package com.valnevo.controla2;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnevo.helpers.HTTPRequest;
import com.valnevo.helpers.OnHTTPRequestDoneListener;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateReportActivity extends AppCompatActivity implements View.OnClickListener {
    protected ProgressDialog progressDialog;
    private Button buttonGenerateReport;
    private Spinner spinnerMonth, spinnerYear;
    /**
     * Zero-based spinner position; it is sent as position + 1, so the first entry is month 1.
     */
    private int selectMonth = 0;
    /**
     * Stays 0 until the year spinner reports a selection.
     */
    private int selectYear = 0;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 333;
    ArrayAdapter<CharSequence> adapterMonth;
    ArrayAdapter<CharSequence> adapterYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_report);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activityGenerateReportTitle));

        spinnerMonth = findViewById(R.id.spinnerMonth);
        spinnerYear = findViewById(R.id.spinnerYear);
        buttonGenerateReport = findViewById(R.id.buttonGenerateReport);
        buttonGenerateReport.setOnClickListener(this);

        adapterMonth = ArrayAdapter.createFromResource(this, R.array.month_list, android.R.layout.simple_spinner_item);
        adapterYear = ArrayAdapter.createFromResource(this, R.array.year_list, android.R.layout.simple_spinner_item);
        adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMonth.setAdapter(adapterMonth);
        spinnerYear.setAdapter(adapterYear);

        spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectMonth = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each entry in year_list must be an integer, or parseInt throws here.
                selectYear = Integer.parseInt(String.valueOf(adapterYear.getItem(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Calendar c = Calendar.getInstance();
        // The position is Calendar.MONTH, which is 0 for January, so the first entry in month_list
        // stands for January.
        spinnerMonth.setSelection(c.get(Calendar.MONTH));
        // The position is the current year minus the first listed year: if the list begins three
        // years before the current one, position 3 is selected.
        spinnerYear.setSelection(c.get(Calendar.YEAR) - Integer.parseInt(spinnerYear.getItemAtPosition(0).toString()));
    }

    @Override
    public void onClick(View v) {
        generatePdfFile();//este método ya tiene en cuenta si el usuario puede generar informes
    }

    private void requestWriteExternalStoragePermission() {
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A request is made only when no rationale is due; when the rationale flag is true,
        // nothing happens.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //pedir permiso por primera vez
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, as from a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "concedido", Toast.LENGTH_SHORT).show();
                generatePdfFile();
            } else {
                Toast.makeText(this, "denegado", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void generatePdfFile() {
        // Without the flag no request is sent; only a toast is shown.
        if (AppSettings.isAllowGenerateReports()) {
            HashMap<String, Object> params = new HashMap<>();
            // The token is read again from preferences instead of from the static cache.
            params.put("token", AppSettings.getToken(this));
            params.put("month", selectMonth + 1);
            params.put("year", selectYear);

            OnHTTPRequestDoneListener listener;
            listener = new OnHTTPRequestDoneListener() {
                @Override
                public void onTaskDone(JSONObject result) {
                    try {
                        if (result.getBoolean("Success")) {
                            Toast.makeText(GenerateReportActivity.this, "reporte generado", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(GenerateReportActivity.this, ReportViewerActivity.class);
                            startActivity(intent);
                        } else {
                            hideLoading();
                            String invalidDataReport = getResources().getString(R.string.invalidDataReport);
                            Toast.makeText(GenerateReportActivity.this, invalidDataReport, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without the key is shown as a failure.
                        hideLoading();
                        Toast.makeText(GenerateReportActivity.this, getResources().getString(R.string.invalidDataReport), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {
                    hideLoading();
                    Toast.makeText(GenerateReportActivity.this, getResources().getString(R.string.connectionError), Toast.LENGTH_SHORT).show();
                }
            };
            try {
                new HTTPRequest(Controla2Services.mobileGenerateReportURL, HTTPRequest.MethodEnum.GET, params, listener, true).execute();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.notAllowGenerateReports), Toast.LENGTH_LONG).show();
        }
    }

    public void showLoading() {
        // Returns early when a dialog exists, so repeated calls do not stack dialogs.
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        String message = getResources().getString(R.string.loading);
        progressDialog.setMessage(message);
        // Not cancellable, so only hideLoading closes it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next showLoading create a new dialog.
            progressDialog = null;
        }
    }
}
