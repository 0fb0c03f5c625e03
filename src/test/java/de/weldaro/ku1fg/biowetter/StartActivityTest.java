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

    @Test
    public void startRebuildsTheListAndCountsAndMarksHeatWarnings() {
        StartActivity activity = startWith(BONN + "," + KOELN + ",");

        assertEquals("Stadt Bonn,Stadt Köln", prefs("LandkreisSelectActivity").getString("landkreise", null));
        assertEquals("1 Hitzewarnung für Ihre Landkreise", text(activity, R.id.status));
        assertTrue(text(activity, R.id.aktual).startsWith("Stand: "));
        ListView list = list(activity);
        assertEquals(2, list.getCount());
        assertEquals("Stadt Bonn", list.getItemAtPosition(0));
        assertEquals(0, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        assertTrue(((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor() != 0);
    }

    @Test
    public void unreachableServerGivesNetworkWarningAndAlert() {
        serversUnreachable();
        StartActivity activity = startWith(KOELN + ",");

        assertEquals(app.getString(R.string.networkwarning), text(activity, R.id.status));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.networkerror), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void pullToRefreshLoadsTheReloadedListAndCountsInPlural() throws Exception {
        StartActivity activity = startWith(KOELN + ",");
        assertEquals("1 Hitzewarnung für Ihre Landkreise", text(activity, R.id.status));

        // Menu button 1; the district screen saves a second district and returns.
        activity.findViewById(R.id.material_design_floating_action_menu_item1).performClick();
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LandkreisSelectActivity.class.getName(), select.getComponent().getClassName());
        prefs("LandkreisSelectActivity").edit().putString("landkreise", "Stadt Düsseldorf,Stadt Köln").commit();
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, null);

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Host.settle();

        assertEquals("2 Hitzewarnungen für Ihre Landkreise", text(activity, R.id.status));
        assertEquals(2, list(activity).getCount());
    }

    @Test
    public void tapShowsTheStoredWarningOrThatThereIsNone() {
        StartActivity activity = startWith(BONN + "," + KOELN + ",");

        shadowOf(list(activity)).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Stadt Köln", intent.getStringExtra("lk"));
        assertEquals("Es tritt eine starke Wärmebelastung auf.\nNachts kühlt es kaum ab.", intent.getStringExtra("description"));
        WarnungActivity warnung = Robolectric.buildActivity(WarnungActivity.class, intent).setup().get();
        assertEquals("Amtliche WARNUNG vor HITZE", text(warnung, R.id.headline));
        assertEquals("Viel trinken, Anstrengungen in der Mittagszeit meiden.", text(warnung, R.id.instruction));
        assertTrue(text(warnung, R.id.gueltigvon).matches("Gültig von: Mittwoch, 01\\.07\\.26 \\d\\d:00 Uhr"));
        assertEquals("Herausgeber: Zentrum für Medizin-Meteorologie", text(warnung, R.id.sender));

        // Bonn has a warning, but no heat warning.
        shadowOf(list(activity)).performItemClick(0);
        intent = shadowOf(activity).getNextStartedActivity();
        warnung = Robolectric.buildActivity(WarnungActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.noactivewarning), text(warnung, R.id.description));
        assertEquals("", text(warnung, R.id.gueltigvon));
    }

    @Test
    public void tapWhileServerIsUnreachableShowsToast() {
        StartActivity activity = startWith(KOELN + ",");
        serversUnreachable();

        shadowOf(list(activity)).performItemClick(0);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.networkerror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressAndYesRemovesDistrictAndRegistersTheRest() {
        StartActivity activity = startWith(BONN + "," + KOELN + ",");
        ListView list = list(activity);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertEquals(1, list.getCount());
        assertEquals("Stadt Bonn", list.getItemAtPosition(0));
        assertEquals("Stadt Bonn", prefs("LandkreisSelectActivity").getString("landkreise", null));
        assertEquals(BONN + ",", prefs("LandkreisSelectActivity").getString("warncellselection", null));
        Map<String, String> last = servers.registration.registrations.get(servers.registration.registrations.size() - 1);
        assertEquals(BONN + ",", last.get("lk"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
