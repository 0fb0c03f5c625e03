/*
 * Tests the district selection screen. A postcode or a location fix leads to a suggestion button;
 * tapping it registers the selection with the registration server and saves it. Bad postcodes, an
 * unreachable registration server and a denied or switched-off location are reported to the user.
 * Helpers open the screen, type a postcode, take a GPS fix in Köln and confirm a suggestion. Each
 * action is followed by Host.settle, so background work ends before the assertions.
 */
package de.weldaro.ku1fg.biowetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import de.weldaro.ku1fg.stubs.Host;
import de.weldaro.ku1fg.utility.Config;

public class LandkreisSelectActivityTest extends AppTestBase {

    private LandkreisSelectActivity open() {
        return Robolectric.buildActivity(LandkreisSelectActivity.class).setup().get();
    }

    private static Button suggestion(LandkreisSelectActivity activity) {
        return (Button) activity.findViewById(R.id.buttonViewplz);
    }

    /**
     * Types the postcode and taps ok; after settling, the suggestion button shows either the
     * district name or the region error.
     */
    private void enterPostcode(LandkreisSelectActivity activity, String postcode) {
        ((EditText) activity.findViewById(R.id.editplz)).setText(postcode);
        activity.findViewById(R.id.ok).performClick();
        Host.settle();
    }

    /** Taps the suggestion; on success the district is saved and the start screen opened. */
    private void confirm(LandkreisSelectActivity activity) {
        suggestion(activity).performClick();
        // The registration runs off the main thread: the tap returns before it reaches the server.
        assertTrue(servers.registration.registrations.isEmpty());
        Host.settle();
        assertEquals(app.getString(R.string.konfig), ShadowToast.getTextOfLatestToast());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Stadt Köln", prefs("LandkreisSelectActivity").getString("landkreise", null));
        // The two saved forms differ: district names are joined without a trailing comma, while
        // the warn cell list ends with a comma, and the registration's lk parameter carries that
        // same comma-terminated list.
        assertEquals(KOELN + ",", prefs("LandkreisSelectActivity").getString("warncellselection", null));
        // Only the newest registration is checked, so any earlier one made during the test does
        // not affect the result.
        Map<String, String> last = servers.registration.registrations.get(servers.registration.registrations.size() - 1);
        assertEquals(KOELN + ",", last.get("lk"));
    }

    @Test
    public void postcodeSuggestsDistrictAndTapRegistersAndSavesIt() {
        LandkreisSelectActivity activity = open();
        enterPostcode(activity, "50667");

        assertEquals(View.VISIBLE, suggestion(activity).getVisibility());
        assertEquals("Stadt Köln", suggestion(activity).getText().toString());
        confirm(activity);

        // The start screen then lists the new district, marked for its heat warning.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Lets the new start screen's download finish before its list is read.
        Host.settle();
        ListView list = (ListView) start.findViewById(R.id.listview1);
        assertEquals("Stadt Köln", list.getItemAtPosition(0));
        // In the servers' data, Köln's warn cell has an active heat warning, so its row is marked.
        assertTrue(((SelectedListAdapter) list.getAdapter()).isGewarnt(0));
    }

    @Test
    public void postcodeNotFiveDigitsOrUnknownGivesRegionErrorThatRegistersNothing() {
        LandkreisSelectActivity activity = open();
        enterPostcode(activity, "50667");
        EditText plz = (EditText) activity.findViewById(R.id.editplz);
        // Four digits are sent through the keyboard's send action instead of the ok button, so
        // both input paths are checked for the region error.
        plz.setText("5066");
        plz.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Host.settle();
        assertEquals(app.getString(R.string.regionerror), suggestion(activity).getText().toString());

        // Five digits that match no district also give the region error.
        enterPostcode(activity, "99999");
        assertEquals(app.getString(R.string.regionerror), suggestion(activity).getText().toString());

        // Tapping the button while it shows the error must neither register nor save anything.
        suggestion(activity).performClick();
        Host.settle();
        assertTrue(servers.registration.registrations.isEmpty());
        assertNull(prefs("LandkreisSelectActivity").getString("landkreise", null));
    }

    @Test
    public void unreachableRegistrationServerGivesRegisterFail() {
        LandkreisSelectActivity activity = open();
        enterPostcode(activity, "50667");
        // The address is changed after the suggestion is already shown, so only the registration
        // request fails.
        Config.URL_REG_TOKEN = "https://unreachable.invalid/RegisterToken/registerGoogle.jsp";

        suggestion(activity).performClick();
        Host.settle();

        assertEquals(app.getString(R.string.registerfail), ShadowToast.getTextOfLatestToast());
        // A failed registration leaves the district names unsaved.
        assertNull(prefs("LandkreisSelectActivity").getString("landkreise", null));
    }

    /** Takes the location, a fix in Köln, with the GPS button. */
    private LandkreisSelectActivity locatedInKoeln() {
        // Permission, an enabled provider and a last known position are all set before the screen
        // opens, so the GPS button can read the Köln fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocation = shadowOf(locationManager);
        shadowLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location koeln = new Location(LocationManager.GPS_PROVIDER);
        // Coordinates inside Köln, so the suggestion should be Stadt Köln.
        koeln.setLatitude(50.94);
        koeln.setLongitude(6.96);
        shadowLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, koeln);
        LandkreisSelectActivity activity = open();

        activity.findViewById(R.id.gpsStandort).performClick();
        Host.settle();
        return activity;
    }

    @Test
    public void locationSuggestsItsDistrictAndTapRegistersAndSavesIt() {
        LandkreisSelectActivity activity = locatedInKoeln();
        assertEquals("Stadt Köln", suggestion(activity).getText().toString());
        confirm(activity);
    }

    @Test
    public void failedLocationRegistrationIsToldAndTheNextLocationIsSuggestedAgain() {
        LandkreisSelectActivity activity = locatedInKoeln();
        Config.URL_REG_TOKEN = "https://unreachable.invalid/RegisterToken/registerGoogle.jsp";
        suggestion(activity).performClick();
        Host.settle();
        assertEquals(app.getString(R.string.registerfail), ShadowToast.getTextOfLatestToast());

        // The old text is cleared, so the assertion below shows that the second fix fills the
        // button again after the failure.
        suggestion(activity).setText("");
        activity.findViewById(R.id.gpsStandort).performClick();
        Host.settle();
        assertEquals("Stadt Köln", suggestion(activity).getText().toString());
    }

    @Test
    public void locationDeniedOrProvidersOffIsTold() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the screen is expected to show the alert that asks for GPS and
        // wireless networks to be switched on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LandkreisSelectActivity activity = open();

        activity.findViewById(R.id.gpsStandort).performClick();
        // No permission has been granted, so the tap asks for fine location instead of reading a
        // position.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers the denial directly, as the system would after the user refuses.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.gpsdenied), ShadowToast.getTextOfLatestToast());

        // The alert about the disabled providers appears in addition to the denial toast.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("GPS und Drahtlosnetzwerke"));
    }
}
