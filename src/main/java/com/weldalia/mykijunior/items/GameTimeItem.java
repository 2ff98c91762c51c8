/*
 * Holds one time window as two "HH:MM" strings plus a seven-character day mask, read from and
 * written to a JSON object with keys from, to and days. The hour and minute getters and
 * getDayString parse the stored strings on each call, so a setter's change shows at once.
 */
package com.weldalia.mykijunior.items;

import android.content.Context;

import com.weldalia.mykijunior.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTimeItem {

    /**
     * In days, the character at index i is '1' when day i is on; the index order matches the
     * list_day_names_short resource.
     */
    String hourFrom,hourTo,days;

    public GameTimeItem(){

    }

    /**
     * Missing keys fall back to "00:00" and "0000000".
     */
    public GameTimeItem(JSONObject gameTimeObj){
        setHourFrom(gameTimeObj.optString("from","00:00"));
        setHourTo(gameTimeObj.optString("to", "00:00"));
        setDays(gameTimeObj.optString("days","0000000"));
    }

    public JSONObject toJSON(){
        JSONObject gameTimeObj = new JSONObject();
        try {
            gameTimeObj.put("from", getHourFrom()).put("to", getHourTo()).put("days", getDays());
        } catch (JSONException e) {
            // nothing
        }
        return gameTimeObj;
    }

    /**
     * Tests only the character at index day: for "0100000", day 1 gives true and day 0 false, and
     * an index out of range gives false.
     */
    public boolean isEnabledForDay(int day){
        return days.startsWith("1",day);
    }

    public String toString(){
        return toJSON().toString();
    }

    public String getTime(){
        return getHourFrom() + " - " + getHourTo();
    }

    /**
     * Splits on ':', so "07:30" gives 7 here and 30 from the minute getters; a non-numeric part
     * throws NumberFormatException.
     */
    public int getHourFromHour(){
        return Integer.parseInt(getHourFrom().split(":")[0]);
    }

    public int getHourFromMinute(){
        return Integer.parseInt(getHourFrom().split(":")[1]);
    }

    public int getHourToHour(){
        return Integer.parseInt(getHourTo().split(":")[0]);
    }

    public int getHourToMinute(){
        return Integer.parseInt(getHourTo().split(":")[1]);
    }

    /**
     * The all-ones and all-zeros masks get fixed labels; otherwise "1010000" yields short names 0
     * and 2 joined by ", ", with the trailing separator cut off.
     */
    public String getDayString(Context context){
        String dayString = "";
        if(getDays().equals("1111111"))
            return context.getResources().getString(R.string.label_Every_day);
        if(getDays().equals("0000000"))
            return context.getResources().getString(R.string.label_Once);
        String[] days = context.getResources().getString(R.string.list_day_names_short).split(",");
        for(int i=0;i<7;i++)
            if(this.days.startsWith("1",i))
                dayString+=days[i]+", ";
        if(dayString.endsWith(", "))
            dayString = dayString.substring(0,dayString.length()-2);
        return dayString;
    }

    public String getHourFrom() {
        return hourFrom;
    }

    public void setHourFrom(String hourFrom) {
        this.hourFrom = hourFrom;
    }

    public String getHourTo() {
        return hourTo;
    }

    public void setHourTo(String hourTo) {
        this.hourTo = hourTo;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }
}
