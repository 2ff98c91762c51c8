package com.weldalia.mykijunior.items;

/**
 * A row of the app settings and system command lists. GENERAL rows show an icon and a title; the
 * icon resource also identifies the row when it is clicked.
 */
public class ApplicationSetting {

    public enum SettingType { GENERAL, LANGUAGE, MAP }

    private SettingType type;
    private int icon = 0;
    private String title = "";
    private String iconUrl = "";
    private int backgroundResource = 0;

    public ApplicationSetting(SettingType type) {
        this.type = type;
    }

    public ApplicationSetting(SettingType type, int icon, String title) {
        this.type = type;
        this.icon = icon;
        this.title = title;
    }

    public SettingType getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * A non-empty URL is loaded over the icon, which then serves as the placeholder.
     */
    public ApplicationSetting setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    /**
     * 0 keeps the row layout's own background.
     */
    public ApplicationSetting setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
        return this;
    }
}
