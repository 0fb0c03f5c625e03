/*
 * Lets the user pick a district either by typing a five-digit postcode or from the device
 * location, and looks up the district name and warn cell id in a background task built on GetData.
 * The name is then shown on a suggestion button. Tapping the suggestion registers the push token
 * with the server, sending the saved warn cell list and the notification interval. On status 200
 * or 202 the district and warn cell id are merged into this activity's preferences and
 * StartActivity opens. The fields warncellid and lkName and the two error flags carry results from
 * the lookup tasks to the click handlers and dialogs. Location updates start in gpsLocate and are
 * removed on the first fix, in the location task and in onPause.
 */
package de.weldaro.ku1fg.biowetter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import de.weldaro.ku1fg.utility.GetData;
import de.weldaro.ku1fg.utility.RegisterToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LandkreisSelectActivity extends AppCompatActivity implements LocationListener {
    private static final String TAG = LandkreisSelectActivity.class.getSimpleName();
    /**
     * District name from the last postcode lookup, returned by that task. When the input is not
     * five characters it keeps its previous value.
     */
    private String region = "";
    /**
     * Set by the postcode task and read in its onPostExecute to choose between showing the
     * suggestion and showing the error text.
     */
    private boolean unknownplz = false;
    /**
     * Set when registration returns 500, and cleared again once the error alert has been shown.
     */
    private boolean socketerror = false;
    /**
     * Set when registration returns 400, 401 or 404, and cleared together with socketerror after
     * the alert.
     */
    private boolean unknownerror = false;
    /**
     * Replaced by each getLkFromPLZ constructor, so it stays null until the first postcode lookup.
     */
    private AlertDialog alert;

    private Button buttonViewPLZ;
    private TextView textViewPLZ;
    private Button gpsStandort;
    private String postleitzahl;
    /**
     * Starts false and changes only through setMarker. When true, both save methods put every
     * stored preference value in front of the list before deduplicating.
     */
    private boolean marker = false;
    final String SETTING_LANDKREISE = "landkreise";
    final String SETTING_WARNCELLSELECTION = "warncellselection";
    final String SETTING_INTERVALL = "intervall";
    /**
     * Filled by whichever lookup ran last and appended to the saved warn cell list when the
     * suggestion is confirmed.
     */
    String warncellid = "";
    /**
     * Put directly in front of the district name when it is saved. It is "" unless setKenn is
     * called.
     */
    String kenn = "";
    String lkName = "";
    /**
     * Recomputed on every location tap and read later in gpsLocate to decide whether to ask for
     * the permission again.
     */
    boolean askPerm = false;
    private static final int PERMISSION_REQUEST_CODE = 1;
    String gpsLandkreis="";

    private String viewLandkreis = null;

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant starts locating straight away, so the user does not need to tap the
                    // location button a second time.
                    gpsLocate();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.gpsdenied), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * True from API 23 on (greater than LOLLIPOP_MR1, which is 22), where location permission is
     * granted at run time.
     */
    private boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.lkauswahl);
        }

        // The two-argument getDrawable taking a Theme exists from API 21, so older devices fall
        // back to the one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.actionbar, getApplicationContext().getTheme()));
            }
        } else {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
            }
        }

        setContentView(R.layout.activity_landkreis_select);


        // Kept in fields because the lookup tasks change these views' text and visibility later.
        textViewPLZ = findViewById(R.id.textViewPlz);
        final EditText plzedit = findViewById(R.id.editplz);
        buttonViewPLZ = findViewById(R.id.buttonViewplz);

        //      hides viewbutton at start.
        buttonViewPLZ.setVisibility(View.GONE);

        gpsStandort = findViewById(R.id.gpsStandort);
        gpsStandort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // gpsLocate runs even while the permission dialog is still open. Without the
                // permission the location calls throw, and gpsLocate's catch swallows that. A
                // grant then calls gpsLocate again from onRequestPermissionsResult.
                askPerm = shouldAskPermission();
                if (!checkPermission()) {
                    requestPermission();
                }
                gpsLocate();
            }
        });
        // sets handler if return is pressed on EditText view field
        plzedit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Send action triggers a lookup. Any other action returns false, which
                // leaves the keyboard's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    setPostleitzahl(plzedit.getText().toString());
                    sendMessage();
                    handled = true;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(plzedit.getWindowToken(), 0);
                    }
                }
                return handled;
            }
        });

        Button ok = findViewById(R.id.ok);
        // Runs the same lookup as the keyboard's Send action, but leaves the soft keyboard open.
        ok.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CommitPrefEdits")
            public void onClick(View v) {
                setPostleitzahl(plzedit.getText().toString());
                sendMessage();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the action bar shows only the up arrow handled
        // in onOptionsItemSelected.
        return true;
    }


    /**
     * Builds a new task on every call because an AsyncTask instance can execute only once. The
     * postcode stored by setPostleitzahl just before is the input.
     */
    private void sendMessage() {

        getLkFromPLZ getLKFromPLZ = new getLkFromPLZ(LandkreisSelectActivity.this);
        getLKFromPLZ.execute(getPostleitzahl());

    }



    /**
     * Registers this activity with the network provider and then the GPS provider, using 0 ms and
     * 0 m so that every update reaches onLocationChanged. It also takes each provider's cached
     * fix. A cached GPS fix overrides the network one: with a network fix present and the GPS fix
     * null, the network fix is used. Any cached fix is handed to onLocationChanged at once.
     */
    private void gpsLocate() {

        try {
            LocationManager mlocManager;
            Location location = null;

            mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mlocManager != null) {
                if (mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                    location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }

            if (mlocManager != null) {
                if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    Location gpsLocation = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) location = gpsLocation;
                }
            }


            if (location != null) {
                onLocationChanged(location);
            }

            // When neither provider is enabled, no fix can arrive, so the user is offered the
            // location settings instead.
            if (mlocManager != null) {
                if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // askPerm is only true on API 23 and later, so on older devices the permission
                    // is never requested here.
                    if (askPerm) {
                        if (!checkPermission()) {
                            requestPermission();
                        }
                    }
                } else {
                    // show gps alert dialog
                    showGPSDisabledAlertToUser();
                }
            }


        } catch (Exception e) {
            // Covers the SecurityException the location calls throw while the permission is
            // missing. No message is shown to the user in that case.
            e.printStackTrace();
        }


    }

    /**
     * The dialog cannot be cancelled by the back key or an outside tap, so the user has to choose
     * one of the two buttons.
     */
    private void showGPSDisabledAlertToUser() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(
                        "GPS und Drahtlosnetzwerke zur Standortbestimmung sind deaktiviert," +
                                " Wollen Sie es aktivieren?"
                )
                .setCancelable(false)
                .setPositiveButton("Hier geht es zum Aktivieren",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        }
                );
        alertDialogBuilder.setNegativeButton("Abbrechen",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        android.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Stops every location subscription when the screen leaves the foreground. After returning,
     * the user has to tap the location button again to get new fixes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mlocManager != null) {
            mlocManager.removeUpdates(this);
        }
    }


    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The first non-null fix starts one district lookup and unsubscribes, so later updates from
     * the zero-interval registration stop.
     */
    @Override
    public void onLocationChanged(Location location) {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (location != null) {
            getGPS getGPS = new getGPS(LandkreisSelectActivity.this);
            getGPS.execute(location);
            if (mlocManager != null) {
                mlocManager.removeUpdates(this);
            }
        }
    }


    /**
     * Looks up a postcode off the UI thread and then shows either the district as a suggestion or
     * an error text on the same button.
     */
    private class getLkFromPLZ extends AsyncTask<String, Integer, String> {

        private ProgressDialog dlg;

        /**
         * Each lookup builds a fresh network-error alert into the shared field. Its OK button only
         * closes it.
         */
        private getLkFromPLZ(Activity activity) {
            this.dlg = new ProgressDialog(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getResources().getString(R.string.networkerror));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            alert = builder.create();
        }


        @Override
        protected void onPreExecute() {
            dlg.setMessage(getResources().getString(R.string.starteanwendung));
            dlg.show();
        }


        @Override
        protected String doInBackground(String... params) {


            // Only exactly five characters are sent to GetData. For example, "1234" or "123456"
            // set unknownplz to true without a lookup, and lkName keeps its previous value.
            GetData requestPlz = new GetData();
            if (params[0].length() == 5) {
                region = requestPlz.getCityofZip(getResources(), params[0]);
                // The warn cell id is stored alongside the name so that a later tap on the
                // suggestion saves the matching cell.
                setWarncellid(requestPlz.getWarncellid());
                setLkName(region);
                setUnknownplz(requestPlz.isUnknownplz());
            } else {
                setUnknownplz(true);
            }
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            return region;
        }


        protected void onPostExecute(String result) {
            Button viewButton = findViewById(R.id.buttonViewplz);
            TextView statusText = findViewById(R.id.textViewPlz);


            // The suggestion appears only for a known postcode with a non-empty name. An unknown
            // or empty result falls through to the error text.
            if (!isUnknownplz() && (getLkName().length() >= 1)) {
                viewButton.setText(getLkName());
                buttonViewPLZ.setVisibility(View.VISIBLE);
                statusText.setText(R.string.vorschlag);
                statusText.setVisibility(View.VISIBLE);
                // sets handler when pressed view button to confirm or switch the region to servermessage
                buttonViewPLZ.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Registration, and the saving that registers again, run in the
                        // background; the result is shown on the UI thread. Status 200 or 202
                        // counts as success. Other codes outside the listed ones do nothing.
                        new AsyncTask<Void, Integer, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... params) {
                                int result = onTokenRefresh();
                                if ((result == 200) || (result == 202)) SaveSelections(getLkName());
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                if ((result == 200) || (result == 202)) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.konfig), Toast.LENGTH_LONG).show();
                                    Intent startMain = new Intent(LandkreisSelectActivity.this, StartActivity.class);
                                    startActivity(startMain);
                                    finish();

                                } else if (result == 500) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.registerfail), Toast.LENGTH_LONG).show();
                                    setSocketerror(true);
                                }
                                else if ((result == 400) || (result == 404) ||(result == 401)) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.registerfail), Toast.LENGTH_LONG).show();
                                    setUnknownerror(true);
                                }
                            }
                        }.execute();
                    }
                });
            } else {
                viewButton.setText(getResources().getString(R.string.regionerror));
                // Marks the error button as not activated, so it no longer looks like a selectable
                // district.
                viewButton.setActivated(false);
                // The error text is no suggestion: a tap on it registers nothing.
                buttonViewPLZ.setOnClickListener(null);
                buttonViewPLZ.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
            }
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            // The error flags are set only inside the click handlers. A failed registration is
            // shown by the next lookup's alert, once.
            if (isSocketerror() || isUnknownerror()) {
                alert.show();
                setSocketerror(false);
                setUnknownerror(false);
            }
        }
    }

    /**
     * Resolves a location to a district off the UI thread and offers it on the same suggestion
     * button as the postcode path.
     */
    private class getGPS extends AsyncTask<Location, Integer, String> {


        private ProgressDialog dlg;

        public getGPS(AppCompatActivity activity) {
            this.dlg = new ProgressDialog(activity);
        }


        @Override
        protected void onPreExecute() {

            dlg.setMessage(getResources().getString(R.string.gpsposition));
            dlg.show();
        }

        @Override
        protected String doInBackground(Location... params) {
            GetData locInfo = new GetData();

            // Uses only latitude and longitude, and also stores the warn cell id and lkName, so
            // postcode and location share the same state.
            gpsLandkreis = locInfo.getLKfromWebService(getResources(), params[0].getLatitude(), params[0].getLongitude());
            setWarncellid(locInfo.getWarncellid());
            setLkName(gpsLandkreis);
            LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mlocManager != null) {
                mlocManager.removeUpdates(LandkreisSelectActivity.this);
            }

            return getLkName();
        }

        /**
         * The district name returned by doInBackground is captured as final, so the click handler
         * saves this exact name even if lkName changes later.
         */
        protected void onPostExecute(final String viewLandkreis) {


            if (dlg.isShowing()) {
                // Catches the IllegalArgumentException that dismiss can throw once the activity's
                // window is gone.
                try {

                    dlg.dismiss();
                } catch (IllegalArgumentException ee) {

                    ee.printStackTrace();
                }
            }
            Button viewButton = findViewById(R.id.buttonViewplz);
            TextView statusText = findViewById(R.id.textViewPlz);

            // An empty name hides both the button and the status text. Unlike the postcode path,
            // no error text is shown here.
            if (viewLandkreis.length() < 1) {
                buttonViewPLZ.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);

            } else {

                viewButton.setText(viewLandkreis);
                statusText.setText(R.string.vorschlag);
                statusText.setVisibility(View.VISIBLE);
                buttonViewPLZ.setVisibility(View.VISIBLE);
                // sets handler when pressed view button to confirm or switch the region to servermessage
                buttonViewPLZ.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AsyncTask<Void, Integer, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... params) {
                                int result = onTokenRefresh();
                                // Saves the captured name rather than getLkName(), which a
                                // postcode lookup started in the meantime could have changed.
                                if ((result == 200) || (result == 202)) SaveSelections(viewLandkreis);
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                if ((result == 200) || (result == 202)) {

                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.konfig), Toast.LENGTH_LONG).show();
                                    Intent startMain = new Intent(LandkreisSelectActivity.this, StartActivity.class);
                                    startActivity(startMain);
                                    finish();

                                } else if (result == 500) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.registerfail), Toast.LENGTH_LONG).show();
                                    setSocketerror(true);
                                }
                                else if ((result == 400) || (result == 404) ||(result == 401)) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.registerfail), Toast.LENGTH_LONG).show();
                                    setUnknownerror(true);
                                }
                            }
                        }.execute();
                    }
                });

            }
            // The alert is built by a postcode lookup; without one there is none to show yet.
            if ((isSocketerror() || isUnknownerror()) && alert != null) {
                alert.show();
                setSocketerror(false);
                setUnknownerror(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    public boolean isUnknownplz() {
        return unknownplz;
    }

    public void setUnknownplz(boolean unknownplz) {
        this.unknownplz = unknownplz;
    }

    public String getPostleitzahl() {
        return postleitzahl;
    }

    public void setPostleitzahl(String postleitzahl) {
        this.postleitzahl = postleitzahl;
    }

    public boolean isSocketerror() {
        return socketerror;
    }

    public void setSocketerror(boolean socketerror) {
        this.socketerror = socketerror;
    }

    public boolean isUnknownerror() {
        return unknownerror;
    }

    public void setUnknownerror(boolean unknownerror) {
        this.unknownerror = unknownerror;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public String getWarncellid() {
        return warncellid;
    }

    public void setWarncellid(String warncellid) {
        this.warncellid = warncellid;
    }

    public String getKenn() {
        return kenn;
    }

    public void setKenn(String kenn) {
        this.kenn = kenn;
    }

    public String getLkName() {
        return lkName;
    }

    public void setLkName(String lkName) {
        this.lkName = lkName;
    }

    /**
     * Appends kenn plus the district to the stored comma list, optionally puts all stored
     * preference values in front, then deduplicates with a HashSet and sorts lexically. For
     * example, a stored "Berlin,Hamburg" plus "Bremen" gives "Berlin,Bremen,Hamburg", and a
     * repeated "Berlin" collapses to one entry. The result has no trailing comma. The warn cell
     * list is then saved with the same pattern.
     */
    private void SaveSelections(String lk) {

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String result = "";
        String savedMarker = "";
        if (isMarker()) {
            Map<String, ?> allEntries = settings.getAll();
            savedMarker = getAllData(allEntries);
        }
        String savedValue = getSavedItems();
        // A comma is added only when something is already stored, so the first entry never begins
        // with an empty item.
        if (savedValue.length() > 0)
            savedValue = savedValue + "," + getKenn() + lk;
        else
            savedValue = savedValue + getKenn() + lk;

        String sResult = savedMarker + savedValue;

        // sorts landkreis keys
        String[] splitResultID = sResult.split(",");
        Set<String> uniqueItems = new HashSet<>();
        for (String loopVar : splitResultID) {
            uniqueItems.add(loopVar);
        }
        String[] distinctItems = new String[uniqueItems.size()];
        distinctItems = uniqueItems.toArray(distinctItems);
        Arrays.sort(distinctItems);


        for (String akt : distinctItems) {
            if (result.length() > 0)
                result = result + "," + akt;
            else
                result = result + akt;
        }

        // apply updates the in-memory preferences at once and writes to disk later, so the
        // following reads already see the new list.
        editor.putString(SETTING_LANDKREISE, result);
        editor.apply();
        // and now we have to save the warncell selection
        SaveWarncellSelections();
    }

    private String getSavedItems() {
        SharedPreferences saveSettings = getPreferences(MODE_PRIVATE);
        if (saveSettings.contains(SETTING_LANDKREISE)) {
            return saveSettings.getString(SETTING_LANDKREISE, "");
        }
        return "";
    }


    /**
     * Appends every value's toString followed by a comma, in the map's iteration order. The
     * trailing comma lets the result be put directly in front of another list.
     */
    private String getAllData(Map<String, ?> allEntries) {
        String result = "";
        Iterator<?> values = allEntries.values().iterator();
        while (values.hasNext()) {
            result = result + values.next().toString() + ",";
        }
        return result;
    }

    /**
     * Returns the stored warn cell list, which ends with a comma after each id, or "" when nothing
     * is stored yet.
     */
    protected String LoadWarncellSelections() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings.contains(SETTING_WARNCELLSELECTION)) {
            return settings.getString(SETTING_WARNCELLSELECTION, "");
        }
        return "";

    }


    private void SaveWarncellSelections() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();


        String result = "";
        String savedMarker = "";

        if (isMarker()) {
            Map<String, ?> allEntries = settings.getAll();
            savedMarker = getAllData(allEntries);
        }
        String savedValue = LoadWarncellSelections();
        // No separator is needed because the stored list already ends with a comma. For example,
        // "A,B," plus "C" gives "A,B,C", and an empty id leaves "A,B," because split drops
        // trailing empty strings.
        savedValue = savedValue + getWarncellid();

        String sResult = savedMarker + savedValue;

        // sorts warnpolygon keys
        String[] splitResultID = sResult.split(",");

        Set<String> uniqueItems = new HashSet<>();
        for (String loopVar : splitResultID) {
            uniqueItems.add(loopVar);
        }
        String[] distinctItems = new String[uniqueItems.size()];
        distinctItems = uniqueItems.toArray(distinctItems);
        Arrays.sort(distinctItems);

        // Unlike the district list, every id is followed by a comma. For example, sorted A, B, C
        // is stored as "A,B,C,".
        for (String akt : distinctItems) {
            result = result + akt + ",";
        }

        System.err.println("SETTING_WARNCELLSELECTION " + result);
        editor.putString(SETTING_WARNCELLSELECTION, result);
        // commit writes synchronously. It runs on the click task's background thread, not on the
        // UI thread.
        editor.commit();
        // This second registration sends the updated list, but its status is discarded. The click
        // handlers act only on the registration made before saving.
        onTokenRefresh();
    }


    /**
     * Fetches the current instance token and registers it. The int returned is RegisterToken's
     * result, which the click handlers compare against 200, 202, 400, 401, 404 and 500.
     */
    public int onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Refreshed token");
        return sendRegistrationToServer(refreshedToken);
    }

    /**
     * Builds the registration string from the token, the interval and the stored warn cell list.
     * For example, token T, interval 3 and list "A,B," give "T&not=3&lk=A,B,".
     */
    public int sendRegistrationToServer(String token) {
        String warnid = LoadWarncellSelections();

        int intervall = loadIntervall();
        RegisterToken registerID = new RegisterToken();
        Log.i(TAG, "ZUORDNUNG " + warnid);
        return registerID.register(getApplicationContext(), token + "&not=" + intervall + "&lk=" + warnid);
    }

    /**
     * Reads from the preference file named "OptionsActivity", not from this activity's own
     * preferences, and returns 0 when no interval is stored.
     */
    private int loadIntervall() {
        SharedPreferences settings = getSharedPreferences("OptionsActivity", MODE_PRIVATE);
        if (settings.contains(SETTING_INTERVALL)) {
            return settings.getInt(SETTING_INTERVALL, 0);
        }
        return 0;
    }

}
