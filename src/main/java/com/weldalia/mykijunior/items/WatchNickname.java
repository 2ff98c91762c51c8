/*
 * Holds one watch's id, nickname, image, url and friend-request count, filled from a JSON object
 * by setData. A flag, set by imageIsLoaded, records whether the image has been loaded.
 */
package com.weldalia.mykijunior.items;

import org.json.JSONObject;

public class WatchNickname
{

    String id = "";
    String nickname = "";
    String image = "";
    String url = "";
    int friendRequests = 0;

    boolean imageLoaded = false;


    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    /**
     * jdata must not be null. Missing strings become empty via optString, and a missing
     * approveListSize becomes 0.
     */
    public void setData(String _id, JSONObject jdata)
    {
        id = _id;
        nickname = jdata.optString("name");
        // Appends the current time in whole seconds as a "_t" query value, so the image URL
        // differs from one second to the next. A missing image still gets the suffix.
        image = jdata.optString("image") + "?_t=" + String.valueOf(System.currentTimeMillis()/1000);
        url = jdata.optString("url");
        friendRequests = jdata.optInt("approveListSize", 0);
    }

    @Override
    public String toString()
    {
        // Joins the five fields with "|" in the order id, nickname, image, url, request count.
        return id + "|" + nickname + "|" + image + "|" + url + "|" +friendRequests;
    }

    public String getIcon()
    {
        return image;
    }

    public void imageIsLoaded()
    {
        imageLoaded = true;
    }

    public boolean isImageLoaded()
    {
        return imageLoaded;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public int getFriendRequests()
    {
        return friendRequests;
    }

    public void setFriendRequests(int friendRequests) {
        this.friendRequests = friendRequests;
    }
}
