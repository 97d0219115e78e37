package com.valnevo.controla2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnevo.dtos.Template;

/**
 * Shows the user's schedule as a table and leads on to the monthly report and to log out.
 */
public class ConfigurationTableActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_table);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TableLayout table = findViewById(R.id.tableTemplates);
        // One row per template, in the order AppSettings returns them, added after any row the
        // layout already holds.
        for (Template template : AppSettings.getTemplates()) {
            TableRow row = new TableRow(this);
            // Template weekdays run from 0 (Sunday); the day names are indexed by Calendar's 1 to 7.
            String day = getResources().getString(AccessControlFragment.DAY_OF_WEEK[Integer.parseInt(template.getWeekday()) + 1]);
            // The cells are day, start, pause and working time, in that order; partTime is not
            // shown.
            for (String cell : new String[]{day, template.getStartWorking(), template.getPauseTime(), template.getWorkingDayTime()}) {
                TextView textView = new TextView(this);
                textView.setText(cell);
                row.addView(textView);
            }
            table.addView(row);
        }

        findViewById(R.id.buttonReports).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConfigurationTableActivity.this, GenerateReportActivity.class));
            }
        });
        findViewById(R.id.buttonLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings are cleared before MainActivity starts, so the new instance reads
                // an empty token.
                AppSettings.clear(ConfigurationTableActivity.this);
                // MainActivity is created anew and, with no stored token, shows the login.
                startActivity(new Intent(ConfigurationTableActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // Finishing this screen means back does not return to it after logout.
                finish();
            }
        });
    }
}
