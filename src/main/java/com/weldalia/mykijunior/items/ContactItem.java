/*
 * Holds one contact read from a phonebook map entry and writes it back with toJSON; the ID travels
 * separately from the JSON. The same class also stands for list section headers and friend
 * requests, and only two flags tell these apart. hasImage and the can* methods work out which
 * picture and actions a row can offer, each from whether one field is non-empty.
 */
package com.weldalia.mykijunior.items;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phonebook contact of the watch, or a section header in the contact list. The contact ID is
 * the key of the phonebook map and is not part of the contact's JSON:
 * {"name","msisdn","username","image":{"url","mtime"},"index","group","favourite"}.
 * Setters return this so calls can be chained.
 */
public class ContactItem {

    /**
     * Holds whatever the caller passed, or the clock value that generateContactID fills in.
     */
    private String contactID = "";
    private int index = 0;
    private String name = "";
    private String msisdn = "";
    private String username = "";
    private String group = "";
    private int favourite = 0;
    /**
     * An empty URL means no image, which is what hasImage checks; mtime is 0 when the image object
     * or its key is absent.
     */
    private String imageUrl = "";
    private long imageTime = 0;
    /**
     * Set only through the separator constructor or setIsFriendRequest. toJSON writes neither
     * flag, so they are lost on a round trip through JSON.
     */
    private boolean separator = false;
    private boolean friendRequest = false;

    public ContactItem() {
    }

    /**
     * A null data gives a contact that holds only its ID.
     */
    public ContactItem(String contactID, JSONObject data) {
        // The ID is stored even when data is null.
        setContactID(contactID);
        if (data != null) {
            // Missing keys fall back to empty text or 0, so a partial entry still builds. optInt
            // also returns 0 when index or favourite is present but not numeric.
            setName(data.optString("name", ""));
            setMsisdn(data.optString("msisdn", ""));
            setUsername(data.optString("username", ""));
            setIndex(data.optInt("index", 0));
            setGroup(data.optString("group", ""));
            setFavourite(data.optInt("favourite", 0));
            JSONObject image = data.optJSONObject("image");
            // Without an image object the URL stays "" and hasImage returns false.
            if (image != null) {
                setImageUrl(image.optString("url", ""));
                setImageTime(image.optLong("mtime", 0));
            }
        }
    }

    /**
     * A section header whose title is returned by getName().
     */
    public ContactItem(boolean separator, String title) {
        // Passing false gives a plain contact named title, not a header.
        this.separator = separator;
        setName(title);
    }

    /**
     * Always writes an image object, even with an empty URL and mtime 0. Reading it back yields
     * the same empty values, so a contact without an image keeps the same fields through a round
     * trip.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject image = new JSONObject();
        image.put("url", getImageUrl()).put("mtime", getImageTime());
        JSONObject json = new JSONObject();
        json.put("name", getName())
                .put("msisdn", getMsisdn())
                .put("username", getUsername())
                .put("image", image)
                .put("index", getIndex())
                .put("group", getGroup())
                .put("favourite", getFavourite());
        return json;
    }

    @Override
    public String toString() {
        try {
            // For example, ID "1700000000" prints as "1700000000: " followed by the JSON; the
            // catch falls back to the ID and name only.
            return getContactID() + ": " + toJSON().toString();
        } catch (JSONException e) {
            return getContactID() + ": " + getName();
        }
    }

    /**
     * New IDs are the current time in seconds, like the other contact IDs the app makes.
     */
    public void generateContactID() {
        // Whole seconds, e.g. 1700000000123 ms gives "1700000000"; two IDs made within the same
        // second are equal.
        setContactID(String.valueOf(System.currentTimeMillis() / 1000L));
    }

    public boolean hasImage() {
        return getImageUrl().length() > 0;
    }

    /**
     * Calling needs a number, while video calls and chat both need a username. No format is
     * checked, only that the field is non-empty.
     */
    public boolean canCall() {
        return getMsisdn().length() > 0;
    }

    public boolean canVideoCall() {
        return getUsername().length() > 0;
    }

    public boolean canChat() {
        return getUsername().length() > 0;
    }

    public boolean isSeparator() {
        return separator;
    }

    public boolean isFriendRequest() {
        return friendRequest;
    }

    public ContactItem setIsFriendRequest(boolean friendRequest) {
        this.friendRequest = friendRequest;
        return this;
    }

    public String getContactID() {
        return contactID;
    }

    public ContactItem setContactID(String contactID) {
        this.contactID = contactID;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public ContactItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getName() {
        return name;
    }

    public ContactItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public ContactItem setMsisdn(String msisdn) {
        this.msisdn = msisdn;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public ContactItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public ContactItem setGroup(String group) {
        this.group = group;
        return this;
    }

    public int getFavourite() {
        return favourite;
    }

    public ContactItem setFavourite(int favourite) {
        this.favourite = favourite;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ContactItem setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public long getImageTime() {
        return imageTime;
    }

    public ContactItem setImageTime(long imageTime) {
        this.imageTime = imageTime;
        return this;
    }
}
