/*
 * Stand-in for MaterialCalendarView of the material-calendarview 2.x library: only 1.4.x (java.util
 * Calendar/Date API) is served here, and the app calls the 2.x API built on threetenbp (LocalDate,
 * DayOfWeek). Written from the app's calls: a month grid of TextViews built in code, with arrows to
 * change the month, single selection, a maximum date and day decorators. It reads no XML attributes.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.WeekFields;

public class MaterialCalendarView extends LinearLayout {

    private static final int WEEKS_SHOWN = 6;
    private static final int SELECTED_COLOUR = Color.parseColor("#2A85C0");

    private State state;
    /** First day of the month on screen. */
    private LocalDate shownMonth = LocalDate.now().withDayOfMonth(1);
    private CalendarDay selectedDate;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private OnDateSelectedListener onDateSelectedListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        state = new State(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek(), null);
        rebuild();
    }

    /** Shows the month that holds date. */
    public void setCurrentDate(LocalDate date) {
        shownMonth = date.withDayOfMonth(1);
        rebuild();
    }

    /** Selects date without calling the OnDateSelectedListener. */
    public void setSelectedDate(LocalDate date) {
        selectedDate = CalendarDay.from(date);
        rebuild();
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /** Null until a State with a maximum date is committed. */
    public CalendarDay getMaximumDate() {
        return state.maximumDate;
    }

    public State state() {
        return state;
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        rebuild();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    private void commit(State newState) {
        state = newState;
        rebuild();
    }

    private void onDayClicked(CalendarDay day) {
        selectedDate = day;
        rebuild();
        if (onDateSelectedListener != null) onDateSelectedListener.onDateSelected(this, day, true);
    }

    private boolean isAfterMaximum(LocalDate date) {
        return state.maximumDate != null && date.isAfter(state.maximumDate.getDate());
    }

    /** Builds the header, the weekday names and six week rows for shownMonth. */
    private void rebuild() {
        // This stub rebuilds the whole grid on every change and shows one month with no swiping
        // between months, unlike the library's paged view.
        removeAllViews();

        LinearLayout header = addRow();
        TextView previous = addCell(header, "\u2039", 1);
        // The previous arrow is always active because this stub keeps no minimum date, unlike the
        // library's State, which also takes one and stops the arrow there.
        previous.setOnClickListener(v -> setCurrentDate(shownMonth.minusMonths(1)));
        addCell(header, shownMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())), 5);
        TextView next = addCell(header, "\u203A", 1);
        if (isAfterMaximum(shownMonth.plusMonths(1))) {
            next.setTextColor(Color.LTGRAY);
        } else {
            next.setOnClickListener(v -> setCurrentDate(shownMonth.plusMonths(1)));
        }

        LinearLayout names = addRow();
        for (int i = 0; i < 7; i++) {
            addCell(names, state.firstDayOfWeek.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()), 1);
        }

        // Each decorator fills its own facade once per build; the facade then applies to the days
        // the decorator accepts.
        List<DayViewFacade> facades = new ArrayList<>();
        for (DayViewDecorator decorator : decorators) {
            DayViewFacade facade = new DayViewFacade();
            decorator.decorate(facade);
            facades.add(facade);
        }

        int offset = (shownMonth.getDayOfWeek().getValue() - state.firstDayOfWeek.getValue() + 7) % 7;
        int length = shownMonth.lengthOfMonth();
        for (int week = 0; week < WEEKS_SHOWN; week++) {
            LinearLayout row = addRow();
            for (int column = 0; column < 7; column++) {
                int dayOfMonth = week * 7 + column - offset + 1;
                if (dayOfMonth < 1 || dayOfMonth > length) {
                    addCell(row, "", 1);
                    continue;
                }
                CalendarDay day = CalendarDay.from(shownMonth.withDayOfMonth(dayOfMonth));
                TextView cell = addCell(row, String.valueOf(dayOfMonth), 1);
                // This stub marks the selected day only with bold text in a fixed blue, unlike the
                // library, which draws a circle in the selection colour behind it.
                if (day.equals(selectedDate)) {
                    cell.setSelected(true);
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                    cell.setTextColor(SELECTED_COLOUR);
                }
                for (int i = 0; i < decorators.size(); i++) {
                    Drawable background = facades.get(i).backgroundDrawable;
                    if (background != null && decorators.get(i).shouldDecorate(day)) {
                        Drawable.ConstantState constantState = background.getConstantState();
                        cell.setBackground(constantState != null ? constantState.newDrawable(getResources()).mutate() : background);
                    }
                }
                if (isAfterMaximum(day.getDate())) {
                    cell.setEnabled(false);
                    cell.setTextColor(Color.LTGRAY);
                } else {
                    cell.setOnClickListener(v -> onDayClicked(day));
                }
            }
        }
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(40 * getResources().getDisplayMetrics().density)));
        return row;
    }

    private TextView addCell(LinearLayout row, String text, float weight) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.BLACK);
        cell.setText(text);
        row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
        return cell;
    }

    /** The calendar's settings; change them with edit() ... commit(). */
    public class State {
        final DayOfWeek firstDayOfWeek;
        final CalendarDay maximumDate;

        State(DayOfWeek firstDayOfWeek, CalendarDay maximumDate) {
            this.firstDayOfWeek = firstDayOfWeek;
            this.maximumDate = maximumDate;
        }

        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    /** Collects changes to a State; nothing changes on the calendar until commit(). */
    public class StateBuilder {
        private DayOfWeek firstDayOfWeek;
        private CalendarDay maximumDate;

        StateBuilder(State from) {
            firstDayOfWeek = from.firstDayOfWeek;
            maximumDate = from.maximumDate;
        }

        public StateBuilder setMaximumDate(LocalDate date) {
            maximumDate = CalendarDay.from(date);
            return this;
        }

        public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
            firstDayOfWeek = day;
            return this;
        }

        public void commit() {
            MaterialCalendarView.this.commit(new State(firstDayOfWeek, maximumDate));
        }
    }
}
