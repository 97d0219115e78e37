/*
 * Decides from the stored session token whether to show the login screen or fetch the user's
 * configuration from the server. The login fragment calls back through onLoginComplete. The
 * configuration request posts the token, and the Firebase device token only once, with a loading
 * dialog showing while it runs. A successful reply stores the report permission, customers and
 * templates in AppSettings and then starts AlarmService. The static Firebase fields are shared
 * with other activities: getInstanceFirebase fills TOKEN when its task completes and clears
 * TOKEN_IS_SAVED, and getUserConfiguration sends TOKEN and then marks it saved.
 */
package com.valnevo.controla2;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valnevo.dtos.Customers;
import com.valnevo.dtos.Template;
import com.valnevo.helpers.HTTPRequest;
import com.valnevo.helpers.OnHTTPRequestDoneListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LoginFragment.OnLoginCompleteListener {

    private static final String TAG = "MainActivity";
    protected LoginFragment loginFragment;
    protected AccessControlFragment accessControlFragment;
    protected ProgressDialog progressDialog;
    /**
     * Static guard so the instance-ID request starts only once while the class stays loaded,
     * although both this activity and WelcomeActivity call getInstanceFirebase. It is set only
     * after the listener is registered, so an exception while starting leaves it false and a later
     * call tries again.
     */
    private static boolean instanceFirebaseStared = false;
    /**
     * Latest Firebase token, null until the asynchronous task succeeds; TOKEN_IS_SAVED tells
     * whether it has already been put in a configuration request and is reset to false whenever a
     * new token arrives.
     */
    public static String TOKEN = null;
    public static boolean TOKEN_IS_SAVED = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        accessControlFragment = new AccessControlFragment();

        //clear all notification previous
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Drops every notification this app is still showing, so old alerts don't remain once the
        // app is opened.
        notificationManager.cancelAll();

        getInstanceFirebase("MainActivity");

        // An empty stored token means there is no session, so the action bar is hidden and only
        // the login fragment is shown; otherwise configuration is fetched straight away.
        if (AppSettings.getToken(getApplicationContext()).isEmpty()) {
            this.getSupportActionBar().hide();
            loginFragment = new LoginFragment();
            setFragment(loginFragment);
        } else
            getUserConfiguration();



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_right, menu);
        return true;
    }

    protected void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever the container already holds, or adds when it is empty, so the same
        // method serves both the first fragment and every later swap.
        if (fragmentManager.findFragmentById(R.id.FragmentContainer) != null)
            fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        else
            fragmentTransaction.add(R.id.FragmentContainer, fragment);
        // A reply that arrives after the activity has stopped still places its fragment.
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void removeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onLoginComplete() {
        // The login fragment is removed first; accessControlFragment is placed later, when the
        // configuration reply or error arrives.
        removeFragment(loginFragment);
        getUserConfiguration();
    }

    private void getUserConfiguration() {
        this.getSupportActionBar().show();
        showLoading();
        // Read here, before the request starts, so the listener can use it as the label of the
        // extra first customer entry.
        final String usualPlaceWork = this.getResources().getString(R.string.usualPlaceWork);


        OnHTTPRequestDoneListener onHTTPRequestDoneListener = new OnHTTPRequestDoneListener() {
            @Override
            public void onTaskDone(JSONObject result) {
                try {
                    // The access control screen is shown whatever the reply says; only the
                    // settings below depend on the success flag.
                    setFragment(accessControlFragment);
                    if (result.getBoolean("success") == true) {


                        Boolean allowGenerateReports = result.getBoolean("allowGenerateReports");
                        AppSettings.setAllowGenerateReports(allowGenerateReports);


                        // The stored list is emptied before parsing, so if parsing throws,
                        // AppSettings holds no customers rather than the previous ones.
                        AppSettings.setCustomers(new ArrayList<Customers>());
                        List<Customers> deserializedCustomers = new ArrayList<Customers>();
                        ObjectMapper objectMapper = new ObjectMapper();
                        String customers = result.getString("customers");
                        // The server sends capitalised keys; these literal replacements rename
                        // them to the lower-camel names Jackson maps onto Customers. They act on
                        // the whole JSON text, values included.
                        customers = customers.replaceAll("CompanyCustomerId", "companyCustomerId");
                        customers = customers.replaceAll("CompanyCustomerName", "companyCustomerName");
                        deserializedCustomers = objectMapper.readValue(customers, new TypeReference<List<Customers>>() {
                        });
                        // Adds an entry with id 0 at index 0, so a reply of [A, B] is stored as
                        // [usualPlaceWork, A, B] and that entry is always the first choice.
                        deserializedCustomers.add(0, new Customers(0, usualPlaceWork));
                        AppSettings.setCustomers(deserializedCustomers);

                        List<Template> deserializedTemplates = new ArrayList<Template>();
                        String templates = result.getString("template");


                        // org.json returns the text "null" when the field is JSON null, so that
                        // case is checked as a string and the stored templates are then left
                        // unchanged.
                        if (templates != null && !templates.equals("null")) {
                            templates = templates.replaceAll("TemplateId", "templateId");
                            templates = templates.replaceAll("Weekday", "weekday");
                            templates = templates.replaceAll("StartWorking", "startWorking");
                            templates = templates.replaceAll("Weekday", "weekday");
                            templates = templates.replaceAll("Weekday", "weekday");
                            templates = templates.replaceAll("WorkingDayTime", "workingDayTime");
                            templates = templates.replaceAll("timezone_type", "timezoneType");
                            templates = templates.replaceAll("PauseTime", "pauseTime");
                            templates = templates.replaceAll("PartTime", "partTime");


                            deserializedTemplates = objectMapper.readValue(templates, new TypeReference<List<Template>>() {
                            });

                            AppSettings.setTemplates(deserializedTemplates);
                        }
                        // The alarm service starts only after a successful reply has been stored.
                        startService(new Intent(MainActivity.this, AlarmService.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError() {
                setFragment(accessControlFragment);
                hideLoading();
                Toast.makeText(MainActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
            }
        };


        // The session token is always sent; the device token is added only when one has arrived
        // and has not been sent yet, and the flag is set as soon as it is added, before any reply.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", AppSettings.token);
        if (!TOKEN_IS_SAVED && TOKEN != null) {
            params.put("deviceToken", TOKEN);
            TOKEN_IS_SAVED = true;
        }

        HTTPRequest httpRequest = null;
        try {
            // execute starts the request, and the reply later reaches the listener above; a
            // malformed URL means nothing is sent and only a stack trace is printed.
            httpRequest = new HTTPRequest(Controla2Services.mobileGetUserConfigurationURL, HTTPRequest.MethodEnum.POST, params, onHTTPRequestDoneListener);
            httpRequest.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }



    public void showLoading() {
        // Returns early while a dialog exists, so repeated calls show only one spinner; it is not
        // cancelable, so the user cannot dismiss it.
        if (progressDialog != null)
            return;
        progressDialog = new ProgressDialog(this);
        String loadingMessage = this.getResources().getString(R.string.loading);
        progressDialog.setMessage(loadingMessage);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }


    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared after dismissing so the next showLoading builds a new dialog.
            progressDialog = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item opens the configuration table, since the item is not checked.
        startActivity(new Intent(this, ConfigurationTableActivity.class));
        return true;
    }


    /**
     * nameActivity is used only in log output; on success the token is stored and marked unsent,
     * on failure TOKEN keeps its old value and a warning is logged.
     */
    public static void getInstanceFirebase(final String nameActivity) {
        try {
            if (!instanceFirebaseStared) {
                Log.v("CONTROLA2", "INICIANDO FIREBASE *******************" + nameActivity);
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                Log.v("CONTROLA2", "INICIANDO FIREBASE *******************" + (task.isSuccessful() ? "task.isSuccessful() TRUE" : "task.isSuccessful() FALSE"));
                                if (!task.isSuccessful()) {
                                    Log.w(nameActivity, "getInstanceId failed", task.getException());
                                    return;
                                }
                                // Get new Instance ID token
                                String tokenFirebase = task.getResult().getToken();
                                Log.d(" ******************** TOKEN CONTROLA2 ", "token received");

                                TOKEN = tokenFirebase;
                                TOKEN_IS_SAVED = false;
                            }
                        });
                instanceFirebaseStared = true;
            }
        } catch (Exception error) {
            Log.d("ERROR", "No se puede cargar el servicio de FirebaseInstanceId");
        }
    }
}
