/*
 * Read-only sample of step, active and run values stamped with an hour and minute, all set once in
 * the constructor.
 */
package com.weldalia.mykijunior.items;

public class HealthHistoryItem {

    private int steps, run, hour, min;
    private int active;

    /**
     * Argument order is steps, active, run, hour, minute, unlike the field order.
     */
    public HealthHistoryItem(int steps, int active, int run, int hour, int minute){
        this.steps = steps;
        this.active = active;
        this.run = run;
        this.hour = hour;
        this.min = minute;
    }

    public int getSteps(){
        return steps;
    }

    /**
     * Returns the stored int widened to double.
     */
    public double getActive(){
        return active;
    }

    public int getRun(){
        return run;
    }

    public int getHour(){
        return hour;
    }

    public int getMin(){
        return min;
    }
}
