/*
 * Tests the start screen's floating menu, the push message service and the back key. Each menu
 * button is tapped, the recorded intent is checked, and the target activity is built from that
 * intent. One test follows the interval chosen in the options screen into the registrations sent
 * after a later district selection. Others check the info and imprint texts, the privacy link,
 * that a push message only writes log lines, and that back on the start screen also finishes the
 * options screen.
 */
package de.weldaro.ku1fg.biowetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.weldaro.ku1fg.stubs.Host;

public class MenuAndSystemTest extends AppTestBase {

    /** Taps a button of the start screen's menu and opens the screen it asks for. */
    private Activity openFromMenu(StartActivity start, int button, Class<? extends Activity> expected) {
        start.findViewById(button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Robolectric records started intents without launching them, so the target screen is
        // built from the recorded intent by hand.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void optionsIntervalIsSentWithTheNextRegistration() {
        StartActivity start = startWith("");
        Activity options = openFromMenu(start, R.id.material_design_floating_action_menu_item4, OptionsActivity.class);
        RadioGroup group = (RadioGroup) options.findViewById(R.id.intervall);
        // OptionsActivity creates its buttons in code with ids counted from 1, so the test finds
        // the wanted one by its label instead.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals("höchstens alle 6 Stunden")) button.performClick();
        }
        // The label's value, 6, is stored under intervall in the OptionsActivity preferences file,
        // the one OptionsActivity opens with getPreferences.
        assertEquals(6, prefs("OptionsActivity").getInt("intervall", 0));

        LandkreisSelectActivity select = Robolectric.buildActivity(LandkreisSelectActivity.class).setup().get();
        ((EditText) select.findViewById(R.id.editplz)).setText("53111");
        select.findViewById(R.id.ok).performClick();
        Host.settle();
        select.findViewById(R.id.buttonViewplz).performClick();
        Host.settle();

        // The first recorded registration must already send the interval 6 as parameter not, and
        // the second must send the Bonn warn cell list as lk.
        assertEquals("6", servers.registration.registrations.get(0).get("not"));
        assertEquals(BONN + ",", servers.registration.registrations.get(1).get("lk"));
    }

    @Test
    public void infoAndImprintShowTheirTexts() {
        StartActivity start = startWith("");
        Activity info = openFromMenu(start, R.id.material_design_floating_action_menu_item2, InfoSeiteActivity.class);
        assertEquals(app.getString(R.string.infotext), ((TextView) info.findViewById(R.id.text)).getText().toString());
        Activity imprint = openFromMenu(start, R.id.material_design_floating_action_menu_item3, ImpressumActivity.class);
        assertEquals(app.getString(R.string.impressumtext), ((TextView) imprint.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void privacyOpensTheAddress() {
        StartActivity start = startWith("");
        start.findViewById(R.id.material_design_floating_action_menu_item5).performClick();
        Intent view = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app.getString(R.string.datenschutz)), view.getData());
    }

    @Test
    public void pushMessageIsLoggedAndPostsNoNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data message with one lk entry plus a notification body, which the service is expected
        // to log line by line.
        service.onMessageReceived(new RemoteMessage("warnserver", Collections.singletonMap("lk", KOELN), "Hitzewarnung"));

        List<String> logged = new ArrayList<>();
        // Collects, in order, only the entries logged under the tag FCM Service.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FCM Service")) logged.add(item.msg);
        assertEquals("From: warnserver", logged.get(0));
        assertEquals("Message Data: {lk=" + KOELN + "}", logged.get(1));
        assertEquals("Notification Message Body: Hitzewarnung", logged.get(2));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Receiving the message must not post any notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void backOnTheStartScreenClosesEveryScreen() {
        StartActivity start = startWith("");
        Activity options = openFromMenu(start, R.id.material_design_floating_action_menu_item4, OptionsActivity.class);

        // Back on the start screen must also finish the options screen, which registered itself
        // with ActivityRegistry.
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(start.isFinishing());
        assertTrue(options.isFinishing());
    }
}
