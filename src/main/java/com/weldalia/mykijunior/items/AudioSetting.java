/*
 * Holds one row's values and the listeners that handle its clicks, toggles and volume drags.
 * Nothing is computed: each getter returns what was last set, or the field's default.
 */
package com.weldalia.mykijunior.items;

import android.view.View;
import android.widget.SeekBar;

/**
 * A row of the audio settings list. Type 1 is the audio profile row, whose tag holds the profile
 * (0 general, 1 vibrate, 2 silent); the other rows hold tone, vibration and volume, tagged 0 to 2.
 */
public class AudioSetting {

    /**
     * Defaults to 0, so a row whose type is never set is not treated as the profile row.
     */
    private int type = 0;
    /**
     * Defaults to 0, which reads as the general profile on the profile row and as the tone row on
     * the others.
     */
    private int tag = 0;
    private String title = "";
    private String ringToneTitle = "";
    private int ringtone = 0;
    private boolean vibrate = false;
    /**
     * Starts at 5, halfway up the maximum of 10; setVolume does not clamp, so a value outside 0 to
     * maxVolume is kept as given.
     */
    private int volume = 5;
    /**
     * There is no setter, so every row reports 10.
     */
    private int maxVolume = 10;
    /**
     * Each listener stays null until its setter is called, so callers check for null before
     * invoking it.
     */
    private View.OnClickListener onClickListener;
    private View.OnClickListener onToggledListener;
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRingToneTitle() {
        return ringToneTitle;
    }

    public void setRingToneTitle(String ringToneTitle) {
        this.ringToneTitle = ringToneTitle;
    }

    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public View.OnClickListener getOnToggledListener() {
        return onToggledListener;
    }

    public void setOnToggledListener(View.OnClickListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }

    public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return onSeekBarChangeListener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.onSeekBarChangeListener = onSeekBarChangeListener;
    }
}
