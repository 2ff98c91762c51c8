package com.weldalia.mykijunior.items;

/**
 * A display option paged through images: type 1 basic, 2 images (also the list's view type).
 * value is the selected page, saved under the watch-settings key held in preference.
 */
public class DisplaySetting {

    private int type = 0;
    private String name = "";
    private int[] images = new int[0];
    private int value = 0;
    private String preference = "";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A null name is hidden.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int[] getImages() {
        return images;
    }

    public void setImages(int[] images) {
        this.images = images;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getPreference() {
        return preference;
    }

    public void setPreference(String preference) {
        this.preference = preference;
    }
}
