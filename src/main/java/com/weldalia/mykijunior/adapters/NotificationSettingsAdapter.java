/*
 * Shows NotificationSettingItem rows, each with a label and a toggle for its enabled flag. Each
 * call inflates a new row, and hidden items are set to GONE. toString turns the enabled flags, in
 * list order, into a string of digits, inserting two fixed digits after the second item.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.items.NotificationSettingItem;

import java.util.ArrayList;

public class NotificationSettingsAdapter extends ArrayAdapter {

    Context mContext;
    ArrayList<NotificationSettingItem> settings;


    public NotificationSettingsAdapter(Context context, int resource, ArrayList<NotificationSettingItem> objects) {
        super(context, resource, objects);
        mContext = context;
        settings = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            NotificationSettingItem item = settings.get(position);
            view = layoutInflater.inflate(R.layout.item_notification_setting, parent, false);
            // The row and its toggle below both carry the boxed position, so a handler holding
            // either view can find the item.
            view.setTag(Integer.valueOf(position));

            ((TextView) view.findViewById(R.id.label)).setText(item.getLabel());
            ((ToggleButton) view.findViewById(R.id.enabled)).setChecked(item.isEnabled());
            view.findViewById(R.id.enabled).setTag(Integer.valueOf(position));

            // GONE collapses the row, but it still holds its adapter position and still counts in
            // toString.
            view.setVisibility(item.isHidden() ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    @Override
    public String toString() {

        // Example: flags on, off, on, on give "1", "0", then "11", then "1", "1", i.e. "101111".
        // With fewer than two items no "11" is added, so the length is the item count plus 2 only
        // from two items up.
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;

        for (NotificationSettingItem setting : settings) {
            stringBuilder.append(setting.isEnabled()?"1":"0");
            if (i == 1) {
                // two fixed "1" flags follow the second item
                stringBuilder.append("11");
            }
            i++;
        }
        return stringBuilder.toString();
    }
}
