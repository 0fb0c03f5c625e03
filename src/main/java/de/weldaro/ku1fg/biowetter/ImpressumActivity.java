/*
 * Supplies the imprint string resource that InfoSeiteActivity's onCreate puts into its text view
 * in place of the info text.
 */
package de.weldaro.ku1fg.biowetter;

/**
 * Shows the imprint.
 */
public class ImpressumActivity extends InfoSeiteActivity {

    @Override
    protected int getTextId() {
        return R.string.impressumtext;
    }
}
