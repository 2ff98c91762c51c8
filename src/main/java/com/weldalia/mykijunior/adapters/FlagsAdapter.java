/*
 * Supplies flag images for a grid or list, one cell per entry of the phoneLanguageFlags typed
 * array. A flag is shown at half opacity when its string is missing from
 * phoneLanguageFlagsEnabled. The cell whose phoneLanguagesEnabled entry at the same index equals
 * the selected language gets a light gray background. setSelectedLanguage swaps that language and
 * redraws. The arrays are read by the same index, so their order must line up.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weldalia.mykijunior.R;

import java.util.Arrays;
import java.util.List;

public class FlagsAdapter extends BaseAdapter {

    private Context mContext;
    private TypedArray flags;
    private List<String> languageFlagsEnabled, languagesEnabled;
    private String selectedLanguage;


    public FlagsAdapter(Context context, String selectedLanguage) {
        mContext = context;
        flags = mContext.getResources().obtainTypedArray(R.array.phoneLanguageFlags);
        languageFlagsEnabled = Arrays.asList(mContext.getResources().getStringArray(R.array.phoneLanguageFlagsEnabled));
        languagesEnabled = Arrays.asList(mContext.getResources().getStringArray(R.array.phoneLanguagesEnabled));
        this.selectedLanguage = selectedLanguage;
    }

    public int getCount() {
        // The count comes from the flags array; languagesEnabled needs at least as many entries,
        // or get(position) in getView throws.
        return flags.length();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public void setSelectedLanguage(String selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        notifyDataSetChanged();
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            // The 250 px size is replaced just below by 50 dp, e.g. 100 px at a density of 2.0.
            imageView.setLayoutParams(new AbsListView.LayoutParams(250 , 250));
            // 50 dp
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
            imageView.getLayoutParams().height = size;
            imageView.getLayoutParams().width = size;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Padding is in raw pixels, not dp, so it looks relatively larger on low-density
            // screens.
            imageView.setPadding(18, 0, 18, 0);
        } else {
            // A recycled view keeps its old alpha, background and image; all three are set again
            // below for this position.
            imageView = (ImageView) convertView;
        }

        // The flag's string value is looked up in the enabled list; no match (index -1) dims it to
        // 128 of 255.
        if (languageFlagsEnabled.indexOf(flags.getString(position)) < 0)
            imageView.setImageAlpha(128);
        else
            imageView.setImageAlpha(255);

        if (languagesEnabled.get(position).equals(selectedLanguage)) {
            imageView.setBackgroundColor(mContext.getResources().getColor(R.color.grayLight));
        } else {
            imageView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }

        // A missing resource falls back to id 0.
        imageView.setImageResource(flags.getResourceId(position, 0));
        return imageView;
    }
}
