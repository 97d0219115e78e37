/*
 * Shows the login form. On a button press it checks that both fields are filled, shows loading
 * through the host MainActivity, hides the keyboard and posts the credentials. On success it saves
 * the returned token in AppSettings and notifies the host through OnLoginCompleteListener;
 * otherwise it hides loading and shows a single-button alert. The host is reached by casting
 * getActivity to MainActivity and, for completion, through the listener set in onAttach and
 * cleared in onDetach.
 */
package com.valnevo.controla2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valnevo.helpers.HTTPRequest;
import com.valnevo.helpers.OnHTTPRequestDoneListener;

import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    /**
     * Set only when the host implements the interface, and null after detach, in which case a
     * successful login saves the token without notifying anyone.
     */
    protected OnLoginCompleteListener loginCompleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        Button loginButton = view.findViewById(R.id.LoginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonPressed(v);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof OnLoginCompleteListener){
            loginCompleteListener = (OnLoginCompleteListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginCompleteListener = null;
    }

    public interface OnLoginCompleteListener{
        /**
         * Called after the token has been written, so the host can read it from AppSettings.
         */
        void onLoginComplete();
    }

    public void loginButtonPressed(View view){
        // The context is captured when the button is pressed so that the response callbacks can
        // still build alerts and save the token with it.
        final Context currentContext = getContext();

        TextView usernameTextView = getView().findViewById(R.id.TxtUsername);
        EditText passwordTextView = getView().findViewById(R.id.TxtPassword);

        // Both fields must be non-empty; spaces count as content.
        if(!usernameTextView.getText().toString().isEmpty() && !passwordTextView.getText().toString().isEmpty()){
            // The cast throws ClassCastException if the host activity is not MainActivity.
            final MainActivity mainActivity = (MainActivity)getActivity();

            // Show loading.
            mainActivity.showLoading();

            // Hide keyboard.
            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordTextView.getWindowToken(), 0);

            // Prepare data to send.
            HashMap<String, Object> params = new HashMap<>();
            params.put("login", usernameTextView.getText().toString());
            params.put("password", passwordTextView.getText().toString());
            params.put("device", "Android");

            OnHTTPRequestDoneListener listener = new OnHTTPRequestDoneListener() {
                @Override
                public void onTaskDone(JSONObject result) {
                    try {
                        if(result.getBoolean("success")){
                            // Get user token.
                            AppSettings.setToken(result.getString("token"), currentContext);

                            if(loginCompleteListener != null) {
                                loginCompleteListener.onLoginComplete();
                            }
                        }else{
                            // Hide loading
                            mainActivity.hideLoading();

                            // If the fragment has detached by the time the response arrives,
                            // getResources() throws; the catch below hides the spinner and no
                            // alert is shown.
                            String message = getResources().getString(R.string.invalidUsernameOrPassword);
                            showSingleAlert(currentContext, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply missing success or token only hides the spinner, and no alert is
                        // shown.
                        mainActivity.hideLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mainActivity.hideLoading();
                    }
                }

                @Override
                public void onError() {
                    mainActivity.hideLoading();
                    // getResources needs the fragment to be attached, so the alert is skipped once
                    // it has detached.
                    if (isAdded())
                        showSingleAlert(currentContext, getResources().getString(R.string.connectionError));
                }
            };

            try {
                HTTPRequest req = new HTTPRequest(Controla2Services.mobileLoginURL, HTTPRequest.MethodEnum.POST, params, listener);
                req.execute();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }else{
            // The empty-field alert needs no loading, so no spinner is shown or hidden on this
            // path.
            showSingleAlert(currentContext, getResources().getString(R.string.mustBeFillLoginAlertMessage));
        }
    }

    public void showSingleAlert(Context context, String message){
        // Uses the fragment's resources but the given context for the dialog, so the fragment must
        // be attached.
        String ok = getResources().getString(R.string.accept);
        new AlertDialog.Builder(context)
                .setTitle("Controla2")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    // The handler does nothing; pressing the positive button still closes the
                    // non-cancellable dialog, which is its only way out.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
