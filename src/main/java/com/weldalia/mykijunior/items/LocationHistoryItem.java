/*
 * A plain holder with no parsing or checks: each setter stores its value as given, and every field
 * starts empty or 0.
 */
package com.weldalia.mykijunior.items;

/**
 * One fix of the watch's location history: type "gps", "wifi" or "gprs", time in epoch seconds,
 * accuracy in metres.
 */
public class LocationHistoryItem {

    private String type = "";
    private long time = 0;
    private int accuracy = 0;
    /**
     * Both default to 0, so an item that was never given a position reads as that point rather
     * than as missing.
     */
    private double latitude = 0;
    private double longitude = 0;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
