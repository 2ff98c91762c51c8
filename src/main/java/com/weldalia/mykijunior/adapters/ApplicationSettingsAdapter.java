/*
 * Builds settings rows according to each ApplicationSetting's type. A MAP row flips the
 * "mapSatView" preference and swaps the backgrounds of the two map images, a LANGUAGE row only
 * inflates its layout, and other types show an icon and a title. Each call inflates a new row.
 * getItem returns null and getItemId returns 0, so callers must work with positions.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.items.ApplicationSetting;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSettingsAdapter extends ArrayAdapter {

    private List<ApplicationSetting> settingsList;

    private Context mContext;

    private Resources mResources;

    public ApplicationSettingsAdapter(Context context, int textViewResourceId, ArrayList<ApplicationSetting> asList){

        super(context, textViewResourceId, asList);
        this.settingsList = asList;
        // The application context is used for inflating rows, reading resources and accessing
        // preferences.
        mContext = context.getApplicationContext();
        mResources = mContext.getResources();
    }

    @Override
    public int getCount() {

        return settingsList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ApplicationSetting settingItem = settingsList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (settingItem.getType()) {

                case MAP:
                    convertView = inflater.inflate(R.layout.setting_select_map_type, parent, false);

                    ImageView ivMapNormal = convertView.findViewById(R.id.iv_map_normal);
                    ImageView ivMapSatelite = convertView.findViewById(R.id.iv_map_satelite);

                    // false means the normal map. The chosen option gets the gray background.
                    boolean mapSatView = Preferences.getBoolean(mContext, "mapSatView", false);
                    ivMapNormal.setBackground(mResources.getDrawable(!mapSatView? R.drawable.round_shape_gray : R.drawable.round_shape_left_white));
                    ivMapSatelite.setBackground(mResources.getDrawable(!mapSatView? R.drawable.round_shape_right_white : R.drawable.round_shape_gray));

                    convertView.setOnClickListener(v -> {

                        // Each click reads the stored value and flips it, so the state comes from
                        // preferences and not from the value read when the row was built.
                        boolean mapSatView1 = !Preferences.getBoolean(mContext, "mapSatView", false);
                        Preferences.put(mContext, "mapSatView", mapSatView1);

                        ivMapNormal.setBackground(mResources.getDrawable(!mapSatView1? R.drawable.round_shape_gray : R.drawable.round_shape_left_white));
                        ivMapSatelite.setBackground(mResources.getDrawable(!mapSatView1? R.drawable.round_shape_right_white : R.drawable.round_shape_gray));
                    });
                    break;

                case LANGUAGE:
                    convertView = inflater.inflate(R.layout.item_app_setting_language, parent, false);

                    break;

                default:
                    convertView = inflater.inflate(R.layout.item_app_setting_general, parent, false);

                    ImageView ivIcon = convertView.findViewById(R.id.sett_icon);
                    TextView tvLabel = convertView.findViewById(R.id.sett_label);

                    // An empty URL shows the local icon resource. Otherwise Picasso loads the URL
                    // and uses that resource as the placeholder.
                    if(settingItem.getIconUrl().length() > 0) {

                        Picasso.get().load(settingItem.getIconUrl())
                                .placeholder(settingItem.getIcon())
                                .into(ivIcon);
                    }else{

                        ivIcon.setImageResource(settingItem.getIcon());
                    }
                    tvLabel.setText(settingItem.getTitle());
                    break;
            }

        // Tags the row with its icon resource id.
        convertView.setTag(settingItem.getIcon());

        // A background is set only when the resource id is positive.
        if(settingItem.getBackgroundResource() > 0) {

            convertView.setBackgroundResource(settingItem.getBackgroundResource());
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Always null, so list click handlers cannot get the setting from the adapter and must use
        // the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }
}
