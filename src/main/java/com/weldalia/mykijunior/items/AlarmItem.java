package com.weldalia.mykijunior.items;

import android.content.Context;
import android.view.View;

import com.weldalia.mykijunior.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One watch alarm from watchSettings.alarms: {"id":epoch seconds, "time":"HH:mm",
 * "dow":"1111100" (seven '0'/'1' flags, Monday first), "enabled":bool}. Other keys of the entry
 * are kept and written back by toJSON.
 */
public class AlarmItem {

    private JSONObject source = new JSONObject();
    private long id = 0;
    private int hour = 0;
    private int minute = 0;
    private String days = "0000000";
    private boolean enabled = false;
    private View.OnClickListener onToggledListener;

    public AlarmItem() {
    }

    /**
     * Missing keys fall back to id 0, "00:00", "0000000" and disabled. A time with no colon makes
     * the constructor throw.
     */
    public AlarmItem(JSONObject alarmObj) {
        if (alarmObj != null) {
            source = alarmObj;
            setId(alarmObj.optLong("id", 0));
            String[] time = alarmObj.optString("time", "00:00").split(":");
            setHour(Integer.parseInt(time[0].trim()));
            setMinute(Integer.parseInt(time[1].trim()));
            setDays(alarmObj.optString("dow", "0000000"));
            setEnabled(alarmObj.optBoolean("enabled", false));
        }
    }

    /**
     * A copy of the entry it was read from, with id, time, dow and enabled replaced.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject alarmObj = new JSONObject(source.toString());
        alarmObj.put("id", getId())
                .put("time", getTime())
                .put("dow", days)
                .put("enabled", isEnabled());
        return alarmObj;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return getTime() + " " + days;
        }
    }

    /**
     * day is 0 (Monday) to 6 (Sunday); an out-of-range day returns false.
     */
    public boolean isEnabledForDay(int day) {
        return days.startsWith("1", day);
    }

    public String getTime() {
        return String.format(Locale.US, "%02d:%02d", getHour(), getMinute());
    }

    /**
     * The all-ones and all-zeros masks map to fixed labels. Otherwise the short names of the set
     * days are joined with ", ", e.g. "1010000" gives "Mon, Wed".
     */
    public String getDayString(Context context) {
        String dayString = "";
        if (days.equals("1111111"))
            return context.getResources().getString(R.string.label_Every_day);
        if (days.equals("0000000"))
            return context.getResources().getString(R.string.label_Once);
        String[] names = context.getResources().getString(R.string.list_day_names_short).split(",");
        for (int i = 0; i < 7; i++)
            if (days.startsWith("1", i))
                dayString += names[i] + ", ";
        if (dayString.endsWith(", "))
            dayString = dayString.substring(0, dayString.length() - 2);
        return dayString;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public View.OnClickListener getOnToggledListener() {
        return onToggledListener;
    }

    public void setOnToggledListener(View.OnClickListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }
}
