/*
 * Stand-in for DayViewFacade of the material-calendarview 2.x library: only 1.4.x is served here,
 * and the app calls the 2.x API. Written from the app's calls. Collects what a decorator sets.
 */
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

public class DayViewFacade {

    Drawable backgroundDrawable;

    DayViewFacade() {
    }

    /** Drawn behind the day's number. */
    public void setBackgroundDrawable(Drawable drawable) {
        backgroundDrawable = drawable;
    }
}
