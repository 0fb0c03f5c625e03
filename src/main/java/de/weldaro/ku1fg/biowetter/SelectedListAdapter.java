package de.weldaro.ku1fg.biowetter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved districts; a row whose warn cell (compKFZ, in the order of the list) is among the
 * warn cells with an active heat warning (aktiveKFZ) is marked.
 */
public class SelectedListAdapter extends ArrayAdapter<String> {

    private String[] compKFZ;
    private ArrayList<String> aktiveKFZ;

    public SelectedListAdapter(Context context, int resource, List<String> items, String[] compKFZ, ArrayList<String> aktiveKFZ) {
        super(context, resource, items);
        this.compKFZ = compKFZ;
        this.aktiveKFZ = aktiveKFZ;
    }

    public boolean isGewarnt(int position) {
        // Rows beyond compKFZ, or with an empty warn cell, are never marked; aktiveKFZ must not be
        // null once compKFZ covers the position.
        return compKFZ != null && position < compKFZ.length && compKFZ[position].length() > 0
                && aktiveKFZ.contains(compKFZ[position]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        if (isGewarnt(position)) {
            row.setBackgroundColor(Color.rgb(255, 213, 79));
            row.setTextColor(Color.BLACK);
        } else {
            // Reset because a recycled row view may still carry the warning colour.
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        return row;
    }
}
