/*
 * Renders SystemMenuItem rows, each showing a label and a value. Whether the value text can be
 * selected comes from each item. Every call inflates a new row. If no inflater service is
 * available it falls back to ArrayAdapter's own view for the layout given to the constructor.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.items.SystemMenuItem;

import java.util.List;

public class SystemMenuAdapter extends ArrayAdapter {

    Context mContext;
    List<SystemMenuItem> items;

    public SystemMenuAdapter(Context context, int res, List<SystemMenuItem> items) {
        super(context, res, items);
        this.mContext = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view;
        if (layoutInflater != null) {
            SystemMenuItem item = items.get(position);
            view  = layoutInflater.inflate(R.layout.item_system_menu_item, parent, false);

            ((TextView) view.findViewById(R.id.tvLabel)).setText(item.getLabel());
            ((TextView) view.findViewById(R.id.tvValue)).setText(item.getValue());
            ((TextView) view.findViewById(R.id.tvValue)).setTextIsSelectable(item.isTextSelectable());

            // View.setOnClickListener also marks the view clickable, even with null, so the row
            // takes its own taps and does nothing with them.
            view.setOnClickListener(null);
        } else
            view = super.getView(position, convertView, parent);
        return view;
    }
}
