package de.weldaro.ku1fg.biowetter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user choose the notification interval. It is kept as int "intervall" in this
 * activity's preferences file "OptionsActivity", which every registration reads and sends.
 */
public class OptionsActivity extends AppCompatActivity {

    final String SETTING_INTERVALL = "intervall";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.register(this);
        setContentView(R.layout.activity_options);

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        final int[] werte = getResources().getIntArray(R.array.intervall_werte);
        String[] namen = getResources().getStringArray(R.array.intervall_namen);
        // With 0 as the default, no button starts checked unless intervall_werte holds 0.
        int intervall = settings.getInt(SETTING_INTERVALL, 0);

        RadioGroup gruppe = findViewById(R.id.intervall);
        for (int i = 0; i < werte.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1, since a RadioGroup takes -1 for "nothing checked".
            button.setId(i + 1);
            button.setText(namen[i]);
            gruppe.addView(button);
            if (werte[i] == intervall) gruppe.check(i + 1);
        }
        // The listener is set after the loop, so the check() calls above don't write the setting
        // back.
        gruppe.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button id i + 1 maps back to index i of werte.
                settings.edit().putInt(SETTING_INTERVALL, werte[checkedId - 1]).apply();
            }
        });
    }
}
