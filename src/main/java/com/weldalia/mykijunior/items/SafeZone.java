/*
 * Models one safe zone, marked by a Wi-Fi MAC or SSID or by a circle of latitude, longitude and
 * radius, with speed, sound profile and on/volatile flags. It is built empty, from a type code
 * with a localised default name, or from a JSON object. toJSONObject writes it back under the same
 * keys, leaving out empty MAC/SSID, zero coordinates and zero speed. Speed is held in metres per
 * second: the setters differ in the unit they take, and getSpeed reports rounded km/h.
 */
package com.weldalia.mykijunior.items;

import android.content.Context;

import com.weldalia.mykijunior.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeZone {
    private String  name = "";
    private String mac = "";
    private String SSID = "";
    private double lat = 0;
    private double lon = 0;
    private int radius = 0;
    private int soundProfile = 0;
    private int speedIndex = 0;
    private float speed = 0;
    private boolean enabled = false;
    private boolean Volatile = false;

    int[] speeds = {10, 50, 70, 90, 100, 120};

    public SafeZone() {
    }

    /**
     * Types 3 and 2 take localised labels and 1 the fixed name "WiFi"; any other value leaves the
     * name empty. Every type gets radius 100.
     */
    public SafeZone(Context ctx, int type) {
        switch (type)
        {
            case 3:
                setName(ctx.getResources().getString(R.string.label_Safe_zone_2));
                break;
            case 2:
                setName(ctx.getResources().getString(R.string.label_Safe_zone_1));
                break;
            case 1:
                setName("WiFi");
                break;
        }
        setRadius(100);
    }

    public SafeZone(JSONObject jobj) {
        if (jobj!=null) {
            setName(jobj.optString("name", ""));
            setMac(jobj.optString("mac", ""));
            setSSID(jobj.optString("ssid", ""));
            // optDouble without a fallback gives NaN for a missing key, and toJSONObject then
            // leaves the coordinates and radius out.
            setLat(jobj.optDouble("lat"));
            setLon(jobj.optDouble("lon"));
            // The stored value is taken as metres per second, the same unit toJSONObject writes.
            setSpeed(jobj.optInt("speed", 0), true);
            // A missing radius defaults to 100, as in the type constructor.
            setRadius(jobj.optInt("radius", 100));
            setEnabled(jobj.optBoolean("on", false));
            setVolatile(jobj.optBoolean("volatile", false));
            setSoundProfile(jobj.optInt("soundProfile", 0));
        }
    }

    public int getSoundProfile() {
        return soundProfile;
    }

    public void setSoundProfile(int soundProfile) {
        this.soundProfile = soundProfile;
    }

    @Override
    public String toString() {
        return  this.toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("name", getName());
            if (getMac().length() > 0)
                result.put("mac", getMac());
            if (getSSID().length() > 0)
                result.put("ssid", getSSID());
            // lat, lon and radius are written only when neither coordinate is zero. NaN or zero
            // drop all three; negative values are kept.
            if ((Math.abs(getLat()) > 0) && (Math.abs(getLon()) > 0)) {
                result.put("lat", getLat());
                result.put("lon", getLon());
                result.put("radius", getRadius());
            }
            // Writes the raw m/s field, not getSpeed's km/h. Any positive speed passes, because
            // getSpeed rounds up to at least 10.
            if (getSpeed() > 0)
                result.put("speed", speed);
            result.put("on", isEnabled());
            if (isVolatile())
                result.put("volatile", isVolatile());
            else
                result.remove("volatile");
            result.put("soundProfile",getSoundProfile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isVolatile() {
        return Volatile;
    }

    public void setVolatile(boolean aVolatile) {
        Volatile = aVolatile;
    }

    public String getName() {
        return name;
    }
    /**
     * Returns false for both a null and an empty name.
     */
    public boolean hasName() {
        return name != null && name.length() >0;
    }

    public void setCenter(LatLng center) {
        setLat(center.latitude);
        setLon(center.longitude);
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Converts m/s to km/h and rounds up to the next multiple of 10: 5 m/s is 18 km/h, ceil(1.8)
     * is 2, so the result is 20.
     */
    public int getSpeed() {
        return (int)(10 * Math.ceil(speed * 3.6 / 10));
    }

    /**
     * Takes km/h, so 36 becomes 10 m/s. An int argument selects this overload, while a float
     * argument selects setSpeed(float), which stores the value as m/s unchanged.
     */
    public void setSpeed(int speed) {
        this.speed = speed / 3.6f;
    }
    /**
     * isInMS true stores the value as m/s; false divides it by 3.6 as km/h.
     */
    public void setSpeed(float speed, boolean isInMS) {
        this.speed = isInMS ? speed :  speed / 3.6f;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Kept on its own: it does not change speed and is neither read from nor written to JSON.
     */
    public void setSpeedIndex(int speedIndex) {
        this.speedIndex = speedIndex;
    }

    public int getSpeedIndex() {
        return speedIndex;
    }
}
