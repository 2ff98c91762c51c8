/*
 * Stand-in for DayViewDecorator of the material-calendarview 2.x library: only 1.4.x is served
 * here, and the app calls the 2.x API. Written from the app's calls.
 */
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {

    /** Whether this decorator applies to the given day. */
    boolean shouldDecorate(CalendarDay day);

    /** Sets the decoration on the facade; it is then applied to every day shouldDecorate accepts. */
    void decorate(DayViewFacade view);
}
