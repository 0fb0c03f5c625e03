package de.weldaro.ku1fg.biowetter;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the info text; ImpressumActivity shows its own text on the same page.
 */
public class InfoSeiteActivity extends AppCompatActivity {

    /**
     * Subclasses override this to show another string resource in the same layout and text view.
     */
    protected int getTextId() {
        return R.string.infotext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that leaving the start screen also closes this page.
        ActivityRegistry.register(this);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.text)).setText(getTextId());
    }
}
