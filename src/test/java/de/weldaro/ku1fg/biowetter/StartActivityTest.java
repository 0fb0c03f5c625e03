/*
 * Tests the start screen against the servers' data. On start it rebuilds the district names from
 * the saved warn cells, counts heat warnings in the status line and marks the warned rows. The
 * tests also cover a district the server drops, recreation, an unreachable server, returning from
 * district selection, pull to refresh, tapping a row to open its warning, and removing a district
 * with a long press. Most tests start through startWith or launch, which settle background work
 * before the assertions.
 */
package de.weldaro.ku1fg.biowetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import de.weldaro.ku1fg.stubs.Host;

public class StartActivityTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview1);
    }

    /** Saves the district names as an app that was started before, so init() keeps them. */
    private void installedWith(String landkreise) {
        prefs("Hitzeapp").edit().putInt("version_number", 1).commit();
        prefs("LandkreisSelectActivity").edit().putString("landkreise", landkreise).commit();
    }

    @Test
    public void startRebuildsTheListAndCountsAndMarksHeatWarnings() {
        // Two warn cells, comma-terminated, as the district screen saves them.
        StartActivity activity = startWith(BONN + "," + KOELN + ",");

        // Names are rebuilt from the servers' answer and saved joined by commas, with no trailing
        // comma.
        assertEquals("Stadt Bonn,Stadt Köln", prefs("LandkreisSelectActivity").getString("landkreise", null));
        // Only Köln has a heat warning, so the count is 1 and the singular wording is used; with
        // two warnings the text switches to Hitzewarnungen.
        assertEquals("1 Hitzewarnung für Ihre Landkreise", text(activity, R.id.status));
        assertTrue(text(activity, R.id.aktual).startsWith("Stand: "));
        ListView list = list(activity);
        assertEquals(2, list.getCount());
        assertEquals("Stadt Bonn", list.getItemAtPosition(0));
        // Bonn's row is Color.TRANSPARENT, whose value is 0; Köln's row gets the warning colour,
        // which is not 0.
        assertEquals(0, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        assertTrue(((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor() != 0);
    }

    @Test
    public void districtTheServerNoLongerKnowsIsDroppedAndTheRowsAfterItKeepTheirMarks() {
        // The saved names put Aachen first, but the warn cells hold only Köln, so the rebuilt list
        // has a single row and the mark must follow Köln to row 0.
        installedWith("Stadt Aachen,Stadt Köln");
        ListView list = list(startWith(KOELN + ","));

        assertEquals(1, list.getCount());
        assertEquals("Stadt Köln", list.getItemAtPosition(0));
        assertTrue(((SelectedListAdapter) list.getAdapter()).isGewarnt(0));
        assertEquals("Stadt Köln", prefs("LandkreisSelectActivity").getString("landkreise", null));
    }

    @Test
    public void recreatedScreenShowsItsDistrictsAgain() {
        ActivityController<StartActivity> controller = launch(BONN + "," + KOELN + ",");
        controller.get().findViewById(R.id.material_design_floating_action_menu_item4).performClick();

        // recreate destroys and rebuilds the activity, as a configuration change does; the new
        // instance must reload both districts and the status line.
        controller.recreate();
        Host.settle();

        StartActivity activity = controller.get();
        assertEquals(2, list(activity).getCount());
        assertEquals("1 Hitzewarnung für Ihre Landkreise", text(activity, R.id.status));
        assertTrue(text(activity, R.id.aktual).startsWith("Stand: "));
    }

    @Test
    public void unreachableServerGivesNetworkWarningAndAlertAndKeepsTheDistricts() {
        installedWith("Stadt Köln");
        // Applied after installedWith and before the start, so the startup download fails.
        serversUnreachable();
        StartActivity activity = startWith(KOELN + ",");

        // The saved names survive the failed download instead of being cleared.
        assertEquals("Stadt Köln", prefs("LandkreisSelectActivity").getString("landkreise", null));
        assertEquals("Stadt Köln", list(activity).getItemAtPosition(0));

        assertEquals(app.getString(R.string.networkwarning), text(activity, R.id.status));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.networkerror), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void returnFromDistrictSelectionShowsTheReloadedListAndPullToRefreshLoadsItAgain() throws Exception {
        ActivityController<StartActivity> controller = launch(KOELN + ",");
        StartActivity activity = controller.get();
        assertEquals("1 Hitzewarnung für Ihre Landkreise", text(activity, R.id.status));

        // Menu button 1; the district screen saves a second district and returns.
        activity.findViewById(R.id.material_design_floating_action_menu_item1).performClick();
        // Started for a result, so the start screen is told when the district screen returns.
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LandkreisSelectActivity.class.getName(), select.getComponent().getClassName());
        // Pause and resume surround receiveResult the way the lifecycle surrounds a returned
        // result on a device.
        controller.pause();
        // Saves the names the district screen would write; after resume the list and status must
        // reflect two districts.
        prefs("LandkreisSelectActivity").edit().putString("landkreise", "Stadt Düsseldorf,Stadt Köln").commit();
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, null);
        controller.resume();
        Host.settle();
        assertEquals(2, list(activity).getCount());
        assertEquals("2 Hitzewarnungen für Ihre Landkreise", text(activity, R.id.status));

        ((TextView) activity.findViewById(R.id.status)).setText("");
        ((TextView) activity.findViewById(R.id.aktual)).setText("");
        // Status and update time were cleared just above, so the assertions below show that the
        // refresh wrote them again. SwipeRefreshLayout has no public getter for its listener, so
        // reflection reads the private field mListener to call onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
        // Moves the main looper's clock 2.5 seconds ahead, so tasks the refresh posts with a delay
        // up to that run before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Host.settle();

        assertEquals("2 Hitzewarnungen für Ihre Landkreise", text(activity, R.id.status));
        assertTrue(text(activity, R.id.aktual).startsWith("Stand: "));
        assertEquals(2, list(activity).getCount());
    }

    @Test
    public void tapShowsTheStoredWarningOrThatThereIsNone() {
        StartActivity activity = startWith(BONN + "," + KOELN + ",");

        // Row 1 is Köln, in the order of the rebuilt list.
        shadowOf(list(activity)).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Stadt Köln", intent.getStringExtra("lk"));
        // The description keeps the line break between its sentences.
        assertEquals("Es tritt eine starke Wärmebelastung auf.\nNachts kühlt es kaum ab.", intent.getStringExtra("description"));
        WarnungActivity warnung = Robolectric.buildActivity(WarnungActivity.class, intent).setup().get();
        assertEquals("Amtliche WARNUNG vor HITZE", text(warnung, R.id.headline));
        assertEquals("Viel trinken.\nAnstrengungen in der Mittagszeit meiden.", text(warnung, R.id.instruction));
        // Util.getWarnDatum yields a weekday name, a two-digit day, month and year, and a full
        // hour; the pattern leaves the hour open.
        assertTrue(text(warnung, R.id.gueltigvon).matches("Gültig von: Mittwoch, 01\\.07\\.26 \\d\\d:00 Uhr"));
        assertEquals("Herausgeber: Zentrum für Medizin-Meteorologie", text(warnung, R.id.sender));

        // Bonn has a warning, but no heat warning.
        shadowOf(list(activity)).performItemClick(0);
        intent = shadowOf(activity).getNextStartedActivity();
        warnung = Robolectric.buildActivity(WarnungActivity.class, intent).setup().get();
        // Without a heat warning, the description holds the noactivewarning text and the validity
        // line stays empty, because showLine skips absent times.
        assertEquals(app.getString(R.string.noactivewarning), text(warnung, R.id.description));
        assertEquals("", text(warnung, R.id.gueltigvon));
    }

    @Test
    public void tapWhileServerIsUnreachableShowsToast() {
        StartActivity activity = startWith(KOELN + ",");
        // Made unreachable only after the start, so the list is already filled but the request
        // made on tapping fails.
        serversUnreachable();

        shadowOf(list(activity)).performItemClick(0);

        // No warning screen opens; the toast alone reports the failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.networkerror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressAndYesRemovesDistrictAndRegistersTheRest() {
        StartActivity activity = startWith(BONN + "," + KOELN + ",");
        ListView list = list(activity);

        // Long press on row 1, Köln, which opens the confirmation dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Confirms the removal with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertEquals(1, list.getCount());
        assertEquals("Stadt Bonn", list.getItemAtPosition(0));
        assertEquals("Stadt Bonn", prefs("LandkreisSelectActivity").getString("landkreise", null));
        // Both saved forms shrink to Bonn, and the newest registration sends the remaining warn
        // cell list.
        assertEquals(BONN + ",", prefs("LandkreisSelectActivity").getString("warncellselection", null));
        Map<String, String> last = servers.registration.registrations.get(servers.registration.registrations.size() - 1);
        assertEquals(BONN + ",", last.get("lk"));
        // The dialog must be closed once the removal is confirmed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
