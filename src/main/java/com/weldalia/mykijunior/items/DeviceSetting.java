package com.weldalia.mykijunior.items;

/**
 * A row of the device settings list. index is one of DeviceSettingsFragment's SET_ITEM_* values;
 * showStatus shows the on/off toggle. Setters return this so calls can be chained.
 */
public class DeviceSetting {

    private int icon;
    private String title;
    private boolean showStatus;
    private int index;
    private boolean enabled = false;
    private boolean loading = false;
    private int balloonCount = 0;

    public DeviceSetting(int icon, String title, boolean showStatus, int index) {
        this.icon = icon;
        this.title = title;
        this.showStatus = showStatus;
        this.index = index;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowStatus() {
        return showStatus;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public DeviceSetting setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isLoading() {
        return loading;
    }

    public DeviceSetting setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public int getBalloonCount() {
        return balloonCount;
    }

    public DeviceSetting setBalloonCount(int balloonCount) {
        this.balloonCount = balloonCount;
        return this;
    }
}
