// The start: launches the app in its host, Robolectric, through the manifest's launcher intent,
// against the stand-in servers, lets its startup download end and prints the start screen.
// -Dwarnzellen=ID,ID saves warn cells first, as a device that had districts saved would have.
package de.weldaro.ku1fg.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.weldaro.ku1fg.biowetter.R;
import de.weldaro.ku1fg.biowetter.SelectedListAdapter;

/**
 * The Robolectric runner supplies the Android framework that the app runs on inside this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Ports of 0 take free ports, so runs don't collide.
        Servers servers = new Servers(0, 0);
        servers.pointConfigHere();
        // Done before the activity is built, so the AsyncTasks it starts go to the paused executor
        // that settle drains.
        Host.install();
        Context context = RuntimeEnvironment.getApplication();
        String warnzellen = System.getProperty("warnzellen", "");
        if (!warnzellen.isEmpty()) {
            // commit writes synchronously, before launch. A comma is added at the end, so
            // -Dwarnzellen=A,B is stored as "A,B,".
            context.getSharedPreferences("LandkreisSelectActivity", Context.MODE_PRIVATE).edit()
                    .putString("warncellselection", warnzellen.replaceAll(",?$", ",")).commit();
        }

        // The activity comes from the manifest's launcher entry, whatever class that names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate and resume, then makes the activity visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the startup downloads and their main-thread callbacks to the end before the screen
        // is read.
        Host.settle();
        System.out.println(startScreen(activity));
        servers.stop();
    }

    /**
     * A list without an adapter adds no entries; warned entries get a marker.
     */
    static String startScreen(Activity activity) {
        StringBuilder screen = new StringBuilder("----- " + activity.getTitle() + " -----\n");
        screen.append(((TextView) activity.findViewById(R.id.status)).getText()).append('\n');
        screen.append(((TextView) activity.findViewById(R.id.aktual)).getText()).append('\n');
        screen.append(((TextView) activity.findViewById(R.id.starthinweistext)).getText()).append('\n');
        ListView list = (ListView) activity.findViewById(R.id.listview1);
        SelectedListAdapter adapter = (SelectedListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            screen.append(adapter.isGewarnt(i) ? "  [Hitzewarnung] " : "  ").append(adapter.getItem(i)).append('\n');
        }
        screen.append(((TextView) activity.findViewById(R.id.verweis)).getText()).append('\n');
        // Only the latest dialog is checked, and only if it is still showing.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            screen.append("Meldung: ").append(shadowOf(alert).getMessage()).append('\n');
        }
        return screen.toString();
    }
}
