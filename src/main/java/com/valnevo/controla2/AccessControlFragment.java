/*
 * Records access actions (enter, pause, resume, exit) for a chosen customer. Each of the four
 * buttons posts its action to the server with the device's current coordinates, and a timer polls
 * the server every five seconds for the last recorded action. Both kinds of reply go through
 * swithActions, which shows only the buttons valid after that action and stores it in
 * currentLastAction, and through updateLastActionText, which writes a readable summary. Location
 * updates feed the latitude, longitude and accuracy fields that registerAction sends and that
 * centre the map. The map and location start only after both location permissions are granted, and
 * isActive gates the polling requests.
 */
package com.valnevo.controla2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.valnevo.dtos.Customers;
import com.valnevo.helpers.HTTPRequest;
import com.valnevo.helpers.OnHTTPRequestDoneListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessControlFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Label for each server action code: code n (1 Enter to 4 Exit) reads STATE[n - 1], so code 2
     * gives pause_text.
     */
    private static final int[] STATE = new int[]{R.string.enter_text, R.string.pause_text, R.string.resume_text,R.string.exit_text};
    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so
     * index 1 is sunday and index 7 saturday; element 0 is never reached by those values.
     */
    static final int[] DAY_OF_WEEK = new int[]{R.string.saturday, R.string.sunday, R.string.monday,
            R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };

    private long LOCATION_REFRESH_TIME = 60000; // Minimum 1 minute
    private long LOCATION_REFRESH_DISTANCE = 10; // Minimum 10 meters
    private LocationManager locationManager;
    private Location location = null;
    /**
     * Last known fix, left at 0.0 and 0 until a location arrives, so an action registered before
     * any fix reports coordinates 0,0.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private float accuracy = 0;

    private GoogleMap googleMap;
    private MapView mapView;
    private static final int PERMISSION_LOCATION_REQUEST_CODE = 174;
    /**
     * Action the buttons currently reflect. It starts at Exit, so a fresh view shows only the
     * enter button, and poll replies are compared with it to skip redundant button updates.
     */
    private ActionEnum currentLastAction = ActionEnum.Exit;
    private Timer timer;
    /**
     * Cleared in onPause and set in onResume. The timer keeps firing while paused, but
     * getLastActionFromServer sends nothing while this is false.
     */
    public boolean isActive = true;
    private boolean isFirstLoad = true;

    private Spinner spinnerCompany;
    private ArrayAdapter<String> adapterSpinner;
    /**
     * Parallel to the spinner entries: position i holds the id of the customer named at position i
     * of listCompanyValues.
     */
    private List<Integer> listCompanyIds = new ArrayList<>();
    private List<String> listCompanyValues = new ArrayList<>();

    // region Fragment Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_access_control, container, false);

        spinnerCompany = view.findViewById(R.id.spinnerCompany);
        fillSpinner();

        // A new Timer is created for each view, because a cancelled Timer cannot schedule again
        // and onDestroyView cancels this one.
        timer = new Timer();
        final Button enterButton = view.findViewById(R.id.enterButton);
        final Button pauseButton = view.findViewById(R.id.pauseButton);
        final Button resumeButton = view.findViewById(R.id.resumeButton);
        final Button exitButton = view.findViewById(R.id.exitButton);
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                enterButtonPressed(view);
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pauseButtonPressed(view);
            }
        });
        resumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resumeButtonPressed(view);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                exitButtonPressed(view);
            }
        });

        return view;
    }

    /**
     * Rebuilds both lists from AppSettings.getCustomers() in that list's order. The selection
     * listener relies on this order, because it indexes the same customer list with the spinner
     * position.
     */
    private void fillSpinner() {
        listCompanyIds = new ArrayList<>();
        listCompanyValues = new ArrayList<>();
        for (Customers customer : AppSettings.getCustomers()) {
            listCompanyIds.add(customer.getCompanyCustomerId());
            listCompanyValues.add(customer.getCompanyCustomerName());
        }

        adapterSpinner = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, listCompanyValues);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCompany.setAdapter(adapterSpinner);
        spinnerCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Customers customer = AppSettings.getCustomers().get(position);

                // This id is what registerAction sends as customerId.
                AppSettings.setCustomerIdSelected(customer.getCompanyCustomerId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = view.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls forwarded by hand. onCreate comes first, and
        // the other overrides forward resume, pause, destroy and low memory.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // Applies the initial Exit state before the first poll reply arrives.
        swithActions(currentLastAction);
        startLocation();
        // Polling starts here. The timer is cancelled through stopTimer when the view is destroyed.
        startTimer();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        isActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No further polls are scheduled once the view is gone, and the location listener stops
        // receiving fixes.
        stopTimer();
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    // endregion

    // region Location

    private final LocationListener locationListener = new LocationListener() {
        // Receives fixes from both providers registered in startLocation. Each fix overwrites the
        // stored coordinates and recentres the map once it is ready.
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();

            if (googleMap != null) {
                final LatLng latLng = new LatLng(latitude, longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
            }

            String debugLine = String.format("%1$.6f|%2$.6f|%3$.0f", latitude, longitude, accuracy);
            System.out.println(debugLine);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    private void startLocation() {
        if (checkLocationPermission(getActivity())) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                // Both providers feed the same listener, so whichever reports last sets the
                // fields. The refresh time and distance above are passed as the minimum interval
                // and movement between updates.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME,
                        LOCATION_REFRESH_DISTANCE, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME,
                        LOCATION_REFRESH_DISTANCE, locationListener);

                System.out.println("GPS Enabled");

                if (locationManager != null) {
                    // Seeds the fields from the GPS provider's cached fix, if there is one, so the
                    // map and the first registered action need not wait for a new update. The
                    // network provider's cache is not read.
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        accuracy = location.getAccuracy();

                        String debugLine = String.format("%1$.6f|%2$.6f|%3$.0f", latitude, longitude, accuracy);
                        System.out.println(debugLine);
                    }
                }
                // The map is loaded only on this granted path, and onMapReady then hides the
                // loading indicator.
                mapView.getMapAsync(this);
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
        else {
            // Both permissions are requested, and onRequestPermissionsResult retries only when both
            // were granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * True only when both fine and coarse location are granted; holding just one counts as
     * refused.
     */
    public boolean checkLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST_CODE: {
                // A refused or cancelled request ends the wait for the map, and the loading spinner
                // with it.
                if (checkLocationPermission(getActivity())) {
                    startLocation();
                } else {
                    ((MainActivity) getActivity()).hideLoading();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        if (checkLocationPermission(getContext())) {
            // Centres on whatever fix is stored. With no fix yet this is 0,0, until
            // onLocationChanged moves the camera.
            LatLng location = new LatLng(latitude, longitude);
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 18.0f));
        }

        ((MainActivity)getActivity()).hideLoading();
    }

    // endregion

    // region  Timer
    private void startTimer() {
        // The first poll fires at once (delay 0), then one fires every 5000 ms on the Timer's own
        // background thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getLastActionFromServer();
            }
        }, 0,5000);
    }

    private void stopTimer() {
        timer.cancel();
    }
    // endregion

    // region Private methods

    private void updateLastActionText(JSONObject lastAction) {
        // Fills the last-action line from the server's fields. While an action is open, it also
        // selects that action's customer in the spinner.
        if (lastAction != null) {
            try {
                Calendar calendar = Calendar.getInstance();

                String action = "...";
                // A JSON null reads back as the string "null" here, so both checks are needed. An
                // action of 0 or below keeps the "..." placeholder.
                if (lastAction.getString("Action") != null && !lastAction.getString("Action").equals("null")) {
                    int actionId = lastAction.getInt("Action");
                    if (actionId > 0)
                        action = getResources().getString(STATE[actionId - 1]);
                }

                String day = lastAction.getString("lastActionDay");
                // Empty date fields become "0" so parseInt does not throw. A non-numeric value
                // still throws, and the catch below swallows it, leaving the text unchanged.
                if (day.isEmpty())
                    day = "0";

                String hour = lastAction.getString("lastActionHour");
                if (hour.isEmpty())
                    hour = "0";

                String minute = lastAction.getString("lastActionMinute");
                if (minute.isEmpty())
                    minute = "0";

                String month = lastAction.getString("lastActionMonth");
                if (month.isEmpty())
                    month = "0";

                String year = lastAction.getString("lastActionYear");
                if (year.isEmpty())
                    year = "0";

                // Calendar months are zero-based, hence month - 1. The date is set only to compute
                // the weekday.
                calendar.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day) , Integer.parseInt(hour), Integer.parseInt(minute));

                // The raw strings are printed without padding. For example, action 1, hour "9" and
                // minute "5" give enter_text followed by "9:5", then the weekday name and
                // day/month/year.
                String text = String.format("%s %s:%s, %s %s/%s/%s", action, hour, minute, getResources().getString(DAY_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK)]), day, month, year);
                ((TextView)getView().findViewById(R.id.textViewLastAction)).setText(text);

                // The spinner is disabled in every state except Exit. So the customer of an open
                // entry is shown, while the user's own choice is left alone after an exit.
                if (spinnerCompany.isEnabled() == false) {
                    String customerId = lastAction.getString("CompanyCustomerId");
                    if (!(customerId == null || customerId.equals("null")))
                        selectSpinnerItemByValue(Integer.parseInt(customerId));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The customer id is matched against listCompanyIds, and the last match wins.
     */
    public void selectSpinnerItemByValue(int customerId){
        // With no match the current selection stays as it was.
        for (int i = 0; i < listCompanyIds.size(); i++) {
            if (customerId == (listCompanyIds.get(i))){
                spinnerCompany.setSelection(i);
            }
        }
    }

    private void getLastActionFromServer() {
        if (isActive) {
            OnHTTPRequestDoneListener listener = new OnHTTPRequestDoneListener() {
                @Override
                public void onTaskDone(JSONObject result) {
                    try {
                        boolean requestSucess = result.getBoolean("success");

                        if (requestSucess) {
                            JSONObject lastAction = result.getJSONObject("lastAction");

                            // Only a non-null action updates the buttons; a reply with a null
                            // action still refreshes the text.
                            if (lastAction.getString("Action") != null && !lastAction.getString("Action").equals("null")) {
                                int actionId = lastAction.getInt("Action");
                                // fromInt maps codes 1 to 4 onto the enum values.
                                ActionEnum action = ActionEnum.fromInt(actionId);

                                if (action != currentLastAction) {
                                    swithActions(action);
                                }
                                if (isFirstLoad)
                                    isFirstLoad = false;
                            }
                            updateLastActionText(lastAction);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {

                }
            };

            HashMap<String, Object> params = new HashMap<>();
            params.put("token", AppSettings.token);
            // The device token goes with the first poll that finds it available. The flag is set
            // at once, before the request completes, so later polls omit it.
            if (!MainActivity.TOKEN_IS_SAVED && MainActivity.TOKEN != null) {
                params.put("deviceToken", MainActivity.TOKEN);
                MainActivity.TOKEN_IS_SAVED = true;
            }
            try {
                HTTPRequest request = new HTTPRequest(Controla2Services.mobileGetLastActionURL, HTTPRequest.MethodEnum.POST, params, listener);
                request.execute();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public void enterButtonPressed(View view) {
        registerAction(ActionEnum.Enter);
    }

    public void pauseButtonPressed(View view) {
        registerAction(ActionEnum.Pause);
    }

    public void resumeButtonPressed(View view) {
        registerAction(ActionEnum.Resume);
    }

    public void exitButtonPressed(View view) {
        registerAction(ActionEnum.Exit);
    }

    /**
     * Posts the chosen action with the location and the selected customer. The buttons change only
     * when the server reports success, but the returned lastAction text is shown either way.
     */
    private void registerAction(final ActionEnum action) {

        OnHTTPRequestDoneListener listener = new OnHTTPRequestDoneListener() {
            @Override
            public void onTaskDone(JSONObject result) {
                try {
                    boolean requestSucess = result.getBoolean("success");

                    if (requestSucess) {
                        swithActions(action);
                    }

                    JSONObject lastAction = result.getJSONObject("lastAction");
                    updateLastActionText(lastAction);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError() {
            }
        };

        // For latitude 40.4168, longitude -3.7038 and accuracy 12.5, this yields
        // "40.416800|-3.703800|12.50".
        String location = String.format("%1$.6f|%2$.6f|%3$.2f", latitude, longitude, accuracy);

        HashMap<String, Object> params = new HashMap<>();
        params.put("token", AppSettings.token);
        params.put("origin", "Android");
        params.put("action", String.valueOf(action.getValue()));
        params.put("location", location);
        params.put("customerId", AppSettings.getCustomerIdSelected());
        try {
            HTTPRequest request = new HTTPRequest(Controla2Services.mobileSetAccessControlURL, HTTPRequest.MethodEnum.POST, params, listener);
            request.execute();
        }

        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the buttons that make sense after the given action: pause and exit after Enter or
     * Resume, resume after Pause, and enter after Exit. It also sets AlarmService.PAUSE_TIME to
     * the moment of a pause, and to null for every other action.
     */
    private void swithActions(ActionEnum action) {
        // A reply that arrives after the view is gone has no buttons to update.
        if (getView() == null)
            return;
        Button buttonEnter = getView().findViewById(R.id.enterButton);
        Button buttonPause = getView().findViewById(R.id.pauseButton);
        Button buttonResume = getView().findViewById(R.id.resumeButton);
        Button buttonExit = getView().findViewById(R.id.exitButton);
        // Locked here and unlocked only in the Exit case, so the customer cannot be changed while
        // an entry is open.
        spinnerCompany.setEnabled(false);

        switch (action) {
            case Enter:
                buttonEnter.setVisibility(View.GONE);
                buttonPause.setVisibility(View.VISIBLE);
                buttonResume.setVisibility(View.GONE);
                buttonExit.setVisibility(View.VISIBLE);
                AlarmService.PAUSE_TIME = null;
                break;
            case Pause:
                buttonEnter.setVisibility(View.GONE);
                buttonPause.setVisibility(View.GONE);
                buttonResume.setVisibility(View.VISIBLE);
                buttonExit.setVisibility(View.GONE);
                AlarmService.PAUSE_TIME = Calendar.getInstance();
                break;
            case Resume:
                buttonEnter.setVisibility(View.GONE);
                buttonPause.setVisibility(View.VISIBLE);
                buttonResume.setVisibility(View.GONE);
                buttonExit.setVisibility(View.VISIBLE);
                AlarmService.PAUSE_TIME = null;
                break;
            case Exit:
                buttonEnter.setVisibility(View.VISIBLE);
                buttonPause.setVisibility(View.GONE);
                buttonResume.setVisibility(View.GONE);
                buttonExit.setVisibility(View.GONE);
                spinnerCompany.setEnabled(true);
                AlarmService.PAUSE_TIME = null;
                break;
        }

        // The colour follows isEnabled, not the visibility set above.
        buttonEnter.setBackgroundResource(buttonEnter.isEnabled() ? R.color.colorButtonOn : R.color.colorButtonOff);
        buttonPause.setBackgroundResource(buttonPause.isEnabled() ? R.color.colorButtonOn : R.color.colorButtonOff);
        buttonResume.setBackgroundResource(buttonResume.isEnabled() ? R.color.colorButtonOn : R.color.colorButtonOff);
        buttonExit.setBackgroundResource(buttonExit.isEnabled() ? R.color.colorButtonOn : R.color.colorButtonOff);
        // Recorded after the views are updated; polling compares each reply against this value.
        currentLastAction = action;
    }

    // endregion
}
