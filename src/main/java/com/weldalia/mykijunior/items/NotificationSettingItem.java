/*
 * One labelled on/off setting row with a hidden flag and a click listener held for callers to
 * invoke. toggle flips the enabled state and returns the new value without calling the listener
 * itself.
 */
package com.weldalia.mykijunior.items;

import android.widget.AdapterView.OnItemClickListener;

public class NotificationSettingItem {

    String label;
    /**
     * hidden starts false, while enabled takes its value from the constructor.
     */
    boolean enabled, hidden = false;
    private OnItemClickListener mOnToggledListener;

    public NotificationSettingItem(String label, boolean isEnabled, OnItemClickListener onToggled){
        this.setEnabled(isEnabled);
        this.setLabel(label);
        this.setOnToggledListener(onToggled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String text) {
        this.label = text;
    }

    public OnItemClickListener getOnToggledListener() {
        return mOnToggledListener;
    }

    public void setOnToggledListener(OnItemClickListener onToggledListener) {
        this.mOnToggledListener = onToggledListener;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public NotificationSettingItem setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isHidden(){
        return hidden;
    }

    public boolean toggle() {
        enabled = !enabled;
        return enabled;
    }
}
