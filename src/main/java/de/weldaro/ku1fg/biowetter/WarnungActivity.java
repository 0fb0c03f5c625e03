/*
 * Fills the warning screen from the extras of the intent that started it. The district, headline,
 * description and instruction go straight into their views. The three time extras and the sender
 * are written only when present and not empty, so a district without a warning shows empty lines
 * there.
 */
package de.weldaro.ku1fg.biowetter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.weldaro.ku1fg.utility.Util;

/**
 * Shows the warning that StartActivity read for the tapped district; without a warning the
 * description holds the text that says so and the times stay empty.
 */
public class WarnungActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets ActivityRegistry.finishAll close this screen together with the others.
        ActivityRegistry.register(this);
        setContentView(R.layout.activity_warnung);

        Intent intent = getIntent();
        Util util = new Util();
        ((TextView) findViewById(R.id.lk)).setText(intent.getStringExtra("lk"));
        ((TextView) findViewById(R.id.headline)).setText(intent.getStringExtra("headline"));
        ((TextView) findViewById(R.id.description)).setText(intent.getStringExtra("description"));
        ((TextView) findViewById(R.id.instruction)).setText(intent.getStringExtra("instruction"));
        // One Util instance formats all three time lines; each line's string resource takes the
        // formatted value as its argument.
        showLine(R.id.gueltigvon, R.string.gueltigvon, intent.getStringExtra("gueltigvon"), util);
        showLine(R.id.gueltigbis, R.string.gueltigbis, intent.getStringExtra("gueltigbis"), util);
        showLine(R.id.ausgegeben, R.string.ausgegeben, intent.getStringExtra("ausgegeben"), util);
        String sender = intent.getStringExtra("sender");
        // The sender line follows the same rule as the time lines: with no sender, the view is
        // left unchanged.
        if (sender != null && sender.length() > 0) {
            ((TextView) findViewById(R.id.sender)).setText(getString(R.string.sender, sender));
        }
    }

    /**
     * Turns warndatum into readable form with Util.getWarnDatum and inserts it into the string
     * resource textId. A null or empty warndatum writes nothing, which is why an absent time shows
     * an empty line.
     */
    private void showLine(int viewId, int textId, String warndatum, Util util) {
        if (warndatum != null && warndatum.length() > 0) {
            ((TextView) findViewById(viewId)).setText(getString(textId, util.getWarnDatum(warndatum)));
        }
    }
}
