/*
 * Shows a list of DisplaySetting rows in a RecyclerView. Each row has an optional name, a
 * ViewPager with one image page per choice, and increase/decrease arrows that step through the
 * pages. The outer adapter picks the row layout from the setting's type, and each bind gives the
 * row a new inner pager adapter over that same setting object. Selecting a page writes its index
 * back into the setting as its value and, when the host is DisplaySettingsActivity, shows the save
 * button. getSettings returns the same list, so the caller reads the edited values from it.
 */
package com.weldalia.mykijunior.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.activities.DisplaySettingsActivity;
import com.weldalia.mykijunior.items.DisplaySetting;

import java.util.ArrayList;
import java.util.List;

public class DisplaySettingsAdapter extends RecyclerView.Adapter<DisplaySettingsAdapter.DSViewHolder> {

    /**
     * Caches the row's four child views, looked up once per inflated row; the arrow click handling
     * is attached in onBindViewHolder, not here.
     */
    public class DSViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ViewPager pager;
        ImageView increase;
        ImageView decrease;

        public DSViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_name);
            pager = view.findViewById(R.id.pager);
            increase = view.findViewById(R.id.iv_increase);
            decrease = view.findViewById(R.id.iv_decrease);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private final Activity mActivity;
    /**
     * Held by reference, not copied: page changes mutate these elements in place, and getSettings
     * hands back this same list.
     */
    private final ArrayList<DisplaySetting> mSettings;

    public DisplaySettingsAdapter(Activity activity, ArrayList<DisplaySetting> settings) {
        mActivity = activity;
        mSettings = settings;
    }

    @Override
    public DSViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Type 1 gets item_setting_basic; every other value, including 2, falls through to
        // item_setting_images.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_setting_basic, parent, false);
                break;
            default: view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_setting_images, parent, false);
        }

        return new DSViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the setting's own type, so this switch and DSPagerAdapter's branches
        // key off the same number.
        return mSettings.get(position).getType();
    }

    @Override
    public void onBindViewHolder(final DSViewHolder holder, final int position) {

        final DisplaySetting setting = mSettings.get(position);

        String name = setting.getName();
        // A null name hides the label with GONE so it takes no space in the row.
        if (name != null) {
            holder.name.setText(setting.getName());
            holder.name.setVisibility(View.VISIBLE);
        } else
            holder.name.setVisibility(View.GONE);

        // Holders are recycled, so a listener left from an earlier binding would still fire and
        // write page indexes into another row's setting.
        holder.pager.clearOnPageChangeListeners();
        holder.pager.setAdapter(new DSPagerAdapter(mActivity, setting));
        // The stored value is restored before the listener is added below, so restoring it neither
        // calls showSaveButton nor rewrites the value.
        holder.pager.setCurrentItem(setting.getValue());

        holder.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                if (mActivity instanceof DisplaySettingsActivity) {
                    ((DisplaySettingsActivity) mActivity).showSaveButton();
                }
                setting.setValue(position);

                // Example: with 3 images the count is 3; at page 2 the increase arrow hides (2 >=
                // 2) and decrease shows, while at page 0 only increase shows. INVISIBLE keeps the
                // arrow's space so the pager does not shift.
                holder.increase.setVisibility(position >= holder.pager.getAdapter().getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
                holder.decrease.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        holder.increase.setOnClickListener(view -> {
            // The jump fires onPageSelected above, which stores the new value and updates both
            // arrows; arrows are hidden at the ends, so a tap cannot step past the first or last
            // page.
            holder.pager.setCurrentItem(holder.pager.getCurrentItem() + 1);
        });

        holder.decrease.setOnClickListener(view -> {
            holder.pager.setCurrentItem(holder.pager.getCurrentItem() - 1);
        });

        // No page-selected event reaches the listener for the restored page, so the arrows are set
        // here from the current item using the same end rules.
        holder.increase.setVisibility(
                holder.pager.getCurrentItem() >= holder.pager.getAdapter().getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        holder.decrease.setVisibility(
                holder.pager.getCurrentItem() <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(DSViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return mSettings.size();
    }

    public ArrayList<DisplaySetting> getSettings() {
        return mSettings;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * One page per image of a single setting. It is created fresh on each bind and reads the
     * setting's type and images array on every call.
     */
    private class DSPagerAdapter extends PagerAdapter {

        private static final String TAG = "DSPagerAdapter";

        private final Context context;
        private DisplaySetting setting;

        public DSPagerAdapter(Context context, DisplaySetting setting) {
            this.context = context;
            this.setting = setting;
        }


        @Override
        public int getCount() {
            // Only types 1 and 2 have pages: e.g. type 2 with 4 images gives 4, while any other
            // type gives 0 and the pager stays empty.
            return setting.getType() == 1
                ||
                setting.getType() == 2 ?
                setting.getImages().length : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
           // instantiateItem returns the page's root view itself as the key, so identity
           // comparison is enough.
           return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that instantiateItem added to the container.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

               LayoutInflater inflater = LayoutInflater.from(context);
               ViewGroup layout;

               // Type 1 uses the basic page layout and every other type uses the image page
               // layout; both set iv_image from the image resource at this position.
               if (setting.getType() != 1) {
                    layout = (ViewGroup) inflater.inflate(R.layout.item_setting_images_image, container, false);
                    ((ImageView) layout.findViewById(R.id.iv_image)).setImageResource(setting.getImages()[position]);
               } else {
                    layout = (ViewGroup) inflater.inflate(R.layout.item_setting_images_basic, container, false);
                    ((ImageView) layout.findViewById(R.id.iv_image)).setImageResource(setting.getImages()[position]);
               }

              // The view was inflated with attachToRoot false, so it must be added here or the
              // page would never appear.
              container.addView(layout);
              return layout;

        }


    }

}
