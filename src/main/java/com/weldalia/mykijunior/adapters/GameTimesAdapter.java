/*
 * Renders GameTimeItem rows, each showing the item's time and its day string. Every call inflates
 * a new item_game_time view and ignores convertView. The row is tagged with its position, and the
 * result is null if no inflater service is available.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.items.GameTimeItem;

import java.util.List;

public class GameTimesAdapter extends ArrayAdapter {

    public static final String TAG = "ContactsAdapter";
    private Context mContext;
    private List<GameTimeItem> gameTimes;

    public GameTimesAdapter(Context context, int resource, List<GameTimeItem> objects) {
        super(context, resource, objects);
        mContext = context;
        gameTimes = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {

            GameTimeItem gameTimeItem = gameTimes.get(position);
            view = layoutInflater.inflate(R.layout.item_game_time, parent, false);
            // The boxed position in the tag lets code holding only the row view map it back to its
            // item in gameTimes.
            view.setTag(Integer.valueOf(position));

            TextView timeView = view.findViewById(R.id.time);
            timeView.setText(gameTimeItem.getTime());

            TextView daysView = view.findViewById(R.id.days);
            // Unlike the time, the day text is built with the context passed in.
            daysView.setText(gameTimeItem.getDayString(mContext));

        }
        return view;
    }
}
