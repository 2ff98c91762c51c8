/*
 * Binds each AlarmItem to an alarm row that shows its time, its days as text and an enabled
 * toggle. Clicks on the toggle go to the listener that the item itself supplies. Each call
 * inflates a new row, and recycled views are ignored.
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
import com.weldalia.mykijunior.items.AlarmItem;

import java.util.List;

public class AlarmsAdapter extends ArrayAdapter{

    public static final String TAG = "ContactsAdapter";

    private Context mContext;
    private List<AlarmItem> alarms;

    public AlarmsAdapter(Context context, int textViewResourceId, List<AlarmItem> c){

        super(context, textViewResourceId, c);
        this.mContext = context;
        this.alarms = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null){

            AlarmItem alarm = alarms.get(position);

            // convertView is never reused, so every call inflates a fresh row.
            convertView = inflater.inflate(R.layout.item_alarm, parent, false);
            convertView.setTag(position);

            ((TextView) convertView.findViewById(R.id.time)).setText(alarm.getTime());
            ((TextView) convertView.findViewById(R.id.days)).setText(alarm.getDayString(mContext));

            ((ToggleButton)convertView.findViewById(R.id.enabled)).setChecked(alarm.isEnabled());
            convertView.findViewById(R.id.enabled).setOnClickListener(alarm.getOnToggledListener());
        } else {
            // Without an inflater the method returns null.
            convertView = null;
        }

        return convertView;
    }
}
