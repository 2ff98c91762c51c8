/*
 * Stand-in for OnDateSelectedListener of the material-calendarview 2.x library: only 1.4.x is
 * served here, and the app calls the 2.x API. Written from the app's calls.
 */
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {

    /** Called when the user taps a day; selected is true for the tapped day. */
    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
