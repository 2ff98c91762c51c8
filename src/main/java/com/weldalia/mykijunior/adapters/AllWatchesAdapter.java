/*
 * Lists watches by nickname and gives a gray background to the row whose position equals
 * BaseTabsTopActivity.mSelectedWatchIndex; other rows are white. When a watch has pending friend
 * requests, the label is a formatted string with the nickname and the count. Each call inflates a
 * new row and clears the activity's current focus.
 */
package com.weldalia.mykijunior.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.items.WatchNickname;

import java.util.ArrayList;
import java.util.List;

public class AllWatchesAdapter extends ArrayAdapter {

    private static final String TAG = "AllWatchesAdapter";

    private Context mContext;

    private List<WatchNickname> watchList;

    public AllWatchesAdapter(Context context, int textViewResourceId, ArrayList<WatchNickname> watchList){

        super(context, textViewResourceId, watchList);
        this.mContext = context;
        this.watchList = watchList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // mContext must be an Activity, because it is cast here.
        View currentFocus = ((Activity) mContext).getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        WatchNickname watchItem = watchList.get(position);

        String sNickName = watchItem.getNickname();

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_device_menu, parent, false);
            // For example, with mSelectedWatchIndex 2, only the row at position 2 turns grayLight.
            convertView.setBackgroundColor(mContext.getResources().getColor(position == BaseTabsTopActivity.mSelectedWatchIndex ? R.color.grayLight : R.color.white));

            ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(watchItem.getFriendRequests() > 0 ? mContext.getResources()
                    .getString(R.string.label_Device_with_pending_requests, watchItem.getNickname(), watchItem.getFriendRequests()) : sNickName);

        return convertView;
    }
}
