/*
 * Shows a checklist of privileges built from parallel name and description arrays, with every item
 * checked at the start. The check state lives in mChecked by position, not in the views, so a
 * recycled row is set again from it on each getView. Tapping the checkbox or the description text
 * changes mChecked. checkAll sets every entry, and getCheckedItems returns the names of checked
 * positions in array order.
 */
package com.weldalia.mykijunior.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrivilegeAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

  LayoutInflater inflater;
  Context context;

  private static final String TAG = "PrivilegeAdapter";
  private String[] privilegeNames;
  private String[] privilegeDescriptions;

  /**
   * The single source of check state, indexed by list position and sized from the name count.
   */
  private boolean[] mChecked;
  private CheckBox[] checkBoxArray;
  private RelativeLayout[] viewArray;

  public PrivilegeAdapter(Context context,
            String[] privilegeNames, String[] privilegeDescriptions) {
    super();

    this.context = context;
    this.privilegeNames = privilegeNames;
    this.privilegeDescriptions = privilegeDescriptions;

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Descriptions are indexed by the same position in getView, so that array must be at least as
    // long as the names array.
    mChecked = new boolean[this.privilegeNames.length];
    for (int i = 0; i < mChecked.length; i++)
      mChecked[i] = true;

    // checkAll and onCheckedChanged only act on entries that hold a CheckBox; checkAll skips null
    // entries, and a null entry never matches in onCheckedChanged.
    checkBoxArray = new CheckBox[mChecked.length];
    viewArray = new RelativeLayout[mChecked.length];
  }

    @Override
    public int getCount() {
      return privilegeNames.length;
    }

    @Override
    public String getItem(int i) {
      return privilegeNames[i];
    }


  private String getItemDescription(int i) {
    return privilegeDescriptions[i];
  }

  @Override
    public long getItemId(int i) {
      return 0;
    }

  /**
   * One shared listener serves every row by reading the row index from the button's tag instead of
   * capturing a position.
   */
  private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      mChecked[(Integer) buttonView.getTag()] = isChecked;
    }
  };


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    RelativeLayout view;

    // A row is inflated only when no recycled view is offered.
    if (convertView == null)
      view = (RelativeLayout) inflater.inflate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ? R.layout.item_privilege_selector : R.layout.item_privilege_selector_l21, parent, false);
    else
      view = (RelativeLayout) convertView;

    CheckBox cb = view.findViewById(R.id.checkBox1);

    // The tag must be set before setChecked: the listener from the earlier bind is still attached,
    // so the callback then writes mChecked[position] with its own value, a no-op, instead of
    // overwriting the old position's state.
    cb.setTag(position);
    cb.setChecked(mChecked[position]);
    cb.setOnCheckedChangeListener(mListener);

    TextView tv = view.findViewById(R.id.engName);
    tv.setText(getItemDescription(position));
    tv.setTag(position);
    // Tapping the label flips the stored state and notifyDataSetChanged redraws the rows, so the
    // checkbox catches up from mChecked.
    tv.setOnClickListener(v -> {
        int pos = (Integer) v.getTag();
        mChecked[pos] = !mChecked[pos];
        notifyDataSetChanged();
    });

    return view;
  }


  /**
   * Updates the stored state first, then any cached checkbox, then redraws so visible rows match.
   */
  public void checkAll(boolean state) {
    for (int i = 0; i < mChecked.length; i++) {
        mChecked[i] = state;
        if (checkBoxArray[i] != null)
            checkBoxArray[i].setChecked(state);
    }
    notifyDataSetChanged();
  }


  /**
   * Matches the button by identity against checkBoxArray; a button not in the array changes
   * nothing.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    for (int i = 0; i < mChecked.length; i++) {
      if (buttonView == checkBoxArray[i]) {
        mChecked[i] = isChecked;
      }
    }
  }


  private boolean itemIsChecked(int position) {
    return mChecked[position];
  }

    public List<String> getAllItems() {

      Utils.Loge(TAG, "getAllItems()");

        List<String> list = new ArrayList<>();
        // The names are copied into a new list, so callers can change it without touching the
        // array.
        Collections.addAll(list, privilegeNames);
    return list;

    }


  public List<String> getCheckedItems() {

      Utils.Loge(TAG, "getCheckedItems()");

    List<String> list = new ArrayList<>();

    // Walks names in array order, so the result keeps the list order of the checked items.
    for (int i=0; i<privilegeNames.length; i++) {
      if (itemIsChecked(i))
        list.add(privilegeNames[i]);
    }
    return list;
  }
}
