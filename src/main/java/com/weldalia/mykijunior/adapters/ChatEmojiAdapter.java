/*
 * Feeds a grid of emoji images from Utils.emojiList, with one ImageView per entry. Recycled views
 * are reused and only their image changes. getItem and getItemId return placeholders, so callers
 * identify a tapped emoji by its position in the array.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weldalia.mykijunior.Utils;

public class ChatEmojiAdapter extends BaseAdapter {

    private Context mContext;

    private int[] mThumbIds = Utils.emojiList;

    public ChatEmojiAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView;
        // A new view gets full width, a height that follows the image's proportions, and 8dp of
        // padding converted to pixels. A recycled view keeps these settings and only its image is
        // swapped.
        if (convertView == null) {  // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            int p = (int) Utils.dp2px(mContext, 8.0F);
            imageView.setPadding(p, p, p, p);

        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(mThumbIds[position]);
        return imageView;
    }
}
