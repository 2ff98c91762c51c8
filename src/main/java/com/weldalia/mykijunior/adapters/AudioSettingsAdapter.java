/*
 * Binds a list of AudioSetting items to list rows, picking one of two layouts for each item by its
 * type. An ordinary row shows a title, a ring tone name, a volume seek bar and a vibration toggle,
 * and each control is wired to listeners that the item itself supplies. The type-1 row instead
 * shows three profile icons and tints the one that matches the item's tag. Each call inflates a
 * fresh row and ignores the recycled view, so every row's state comes entirely from its item.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.items.AudioSetting;

import java.util.List;

public class AudioSettingsAdapter extends ArrayAdapter {

    /* constants*/
    public static final String TAG = "ContactsAdapter";

    /* incoming parameters */
    private Context mContext;
    /**
     * The same list that is passed to the superclass, so getView reads exactly the items that the
     * ArrayAdapter counts.
     */
    private List<AudioSetting> audioSettings;


    public AudioSettingsAdapter(Context context, int resource, List<AudioSetting> items) {
        super(context, resource, items);
        mContext = context;
        audioSettings = items;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // If the inflater service comes back null, nothing is built and the incoming convertView
        // is returned as it is, which may be null.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            AudioSetting setting = audioSettings.get(position);

            // type 1 is the audio profile row
            if (setting.getType() != 1) {
                convertView = inflater.inflate(R.layout.item_audio_setting, parent, false);

                // The row view keeps the setting's tag value, and getTag() can read it back later.
                convertView.setTag(setting.getTag());

                ((TextView) convertView.findViewById(R.id.title)).setText(setting.getTitle());
                ((TextView) convertView.findViewById(R.id.ring_tone_name)).setText(setting.getRingToneTitle());
                // The ring tone name and the arrow share one listener, so tapping either one
                // starts the same action.
                convertView.findViewById(R.id.ring_tone_name).setOnClickListener(setting.getOnClickListener());

                convertView.findViewById(R.id.arrow).setOnClickListener(setting.getOnClickListener());
                ((SeekBar) convertView.findViewById(R.id.seekBar)).setMax(setting.getMaxVolume());
                ((SeekBar) convertView.findViewById(R.id.seekBar)).setProgress(setting.getVolume());
                ((SeekBar) convertView.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(setting.getOnSeekBarChangeListener());


                // setChecked does not call an OnClickListener, so setting the initial toggle state
                // here does not fire the vibration listener.
                convertView.findViewById(R.id.rb_vibration).setOnClickListener(setting.getOnToggledListener());
                ((ToggleButton) convertView.findViewById(R.id.rb_vibration)).setChecked(setting.isVibrate());

            } else {
                convertView = inflater.inflate(R.layout.item_audio_profile, parent, false);
                // Clears any handler on the row itself; the actions are on the three icons below.
                convertView.setOnClickListener(null);

                // All three icons share the item's single listener, which receives the tapped icon
                // as its view argument and can tell the icons apart by id.
                convertView.findViewById(R.id.iGeneral).setOnClickListener(setting.getOnClickListener());
                convertView.findViewById(R.id.iVibrate).setOnClickListener(setting.getOnClickListener());
                convertView.findViewById(R.id.iSilence).setOnClickListener(setting.getOnClickListener());

                // The tag picks the active profile. For 0, 1 or 2 that icon gets the primary
                // colour and the other two get light gray; any other tag leaves all three
                // untinted.
                switch (setting.getTag()) {

                    case 0: //general
                        ((ImageView) convertView.findViewById(R.id.iGeneral)).setColorFilter(convertView.getResources().getColor(R.color.ColorPrimary));
                        ((ImageView) convertView.findViewById(R.id.iVibrate)).setColorFilter(convertView.getResources().getColor(R.color.grayLight));
                        ((ImageView) convertView.findViewById(R.id.iSilence)).setColorFilter(convertView.getResources().getColor(R.color.grayLight));
                        break;

                    case 1: //vibrate
                        ((ImageView) convertView.findViewById(R.id.iGeneral)).setColorFilter(convertView.getResources().getColor(R.color.grayLight));
                        ((ImageView) convertView.findViewById(R.id.iVibrate)).setColorFilter(convertView.getResources().getColor(R.color.ColorPrimary));
                        ((ImageView) convertView.findViewById(R.id.iSilence)).setColorFilter(convertView.getResources().getColor(R.color.grayLight));
                        break;

                    case 2://silent
                        ((ImageView) convertView.findViewById(R.id.iGeneral)).setColorFilter(convertView.getResources().getColor(R.color.grayLight));
                        ((ImageView) convertView.findViewById(R.id.iVibrate)).setColorFilter(convertView.getResources().getColor(R.color.grayLight));
                        ((ImageView) convertView.findViewById(R.id.iSilence)).setColorFilter(convertView.getResources().getColor(R.color.ColorPrimary));
                        break;
                }

            }

        }
        return convertView;
    }


}
