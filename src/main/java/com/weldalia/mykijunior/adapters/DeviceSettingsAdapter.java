/*
 * Lists device settings, each with an icon, a label, an optional on/off toggle, a count balloon
 * and a loading spinner, and inflates a fresh row for every position. getCount reads settingsList
 * directly, while getItem and getItemId return placeholders. Callers therefore work by position,
 * or by the icon resource that each row stores as its tag.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.items.DeviceSetting;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsAdapter extends ArrayAdapter {

    private List<DeviceSetting> settingsList;
    private Context mContext;


    public DeviceSettingsAdapter(Context context, int resource, ArrayList<DeviceSetting> mSettingsList) {
        super(context, resource, mSettingsList);
        this.settingsList = mSettingsList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return settingsList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            final DeviceSetting setting = settingsList.get(position);

            convertView = inflater.inflate(R.layout.item_device_setting, parent, false);

            convertView.setTag(setting.getIcon());

            //set icon
            ((ImageView) convertView.findViewById(R.id.sett_icon)).setImageResource(setting.getIcon());
            // While a setting is loading, its icon is drawn at half opacity (128 of 255) and the
            // spinner below is shown.
            if (setting.isLoading())
                ((ImageView) convertView.findViewById(R.id.sett_icon)).setAlpha(128);

            //set label
            ((TextView) convertView.findViewById(R.id.sett_label)).setText(setting.getTitle());

            //set enabled
            convertView.findViewById(R.id.iv_toggle).setVisibility(setting.isShowStatus() ? View.VISIBLE : View.GONE);
            ((ImageView) convertView.findViewById(R.id.iv_toggle)).setImageResource(setting.isEnabled() ? R.drawable.toggle_red : R.drawable.toggle_off);

            //balloon
            ((TextView) convertView.findViewById(R.id.frBalloon)).setText(String.valueOf(setting.getBalloonCount()));
            // A count of zero or less makes the balloon INVISIBLE rather than GONE, so it keeps
            // its space in the layout.
            convertView.findViewById(R.id.frBalloon).setVisibility(setting.getBalloonCount() > 0 ? View.VISIBLE : View.INVISIBLE);


            convertView.findViewById(R.id.pb_loading).setVisibility(setting.isLoading() ? View.VISIBLE : View.GONE);

        } else {
            // Without an inflater, no row is built and null is returned.
            convertView = null;
        }
        return convertView;
    }


}
