/*
 * Before each test it starts a new Servers instance, points the app's configuration at it and
 * installs Host; after each test it stops the servers. Subclasses start StartActivity through
 * launch or startWith. These first save the warn cell selection in the LandkreisSelectActivity
 * preferences, then build and set up the activity. Host.settle then lets background work finish
 * before any assertion runs.
 */
package de.weldaro.ku1fg.biowetter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.weldaro.ku1fg.stubs.Host;
import de.weldaro.ku1fg.stubs.Servers;

/** Each test runs the app against fresh stand-in servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Warn cell ids the tests save and compare; the tests expect KOELN to come back as Stadt Köln
     * and BONN as Stadt Bonn.
     */
    static final String KOELN = "105315000";
    static final String BONN = "105314000";

    protected Servers servers;
    protected Application app;

    @Before
    public void startServers() throws Exception {
        servers = new Servers(0, 0);
        servers.pointConfigHere();
        Host.install();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    protected void serversUnreachable() {
        // Points both configured addresses at a host under the reserved .invalid domain, which
        // never resolves, so every request the app makes afterwards fails.
        Servers.pointConfigAt("https://unreachable.invalid", "https://unreachable.invalid");
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the app with these warn cells saved, and lets its startup download end. */
    protected StartActivity startWith(String warncells) {
        return launch(warncells).get();
    }

    protected ActivityController<StartActivity> launch(String warncells) {
        // commit writes synchronously, so the selection is stored before setup runs the activity's
        // lifecycle and reads it.
        prefs("LandkreisSelectActivity").edit().putString("warncellselection", warncells).commit();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        Host.settle();
        return controller;
    }
}
