/*
 * Shows one day of activity data as a vertical timeline: a calendar picks the day, a swipeable
 * header shows two totals for the current page, and chart_constraint holds bars and icons placed
 * by minute of day. Picking a day, resuming, a "loadData" broadcast or the one-minute refresh all
 * lead to getHistoryForDate. It requests "getEventHistory", turns pedometer readings into step,
 * running, distance, active-time and calorie bars and zone events into icons, then calls
 * loadCallHistory, which chains "getPhoneBook" and "getAllCallHistory" into call icons. Each built
 * view goes into a per-page list, and its popup text goes into labels under the view's generated
 * id, so createChartViews can swap pages without a new request and showInfoOnClick can find its
 * text. selectedType picks the page and is stored under "lastHealthPage"; the refresh is only
 * rescheduled while today is selected.
 */
package com.weldalia.mykijunior.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.items.HealthHistoryItem;
import com.weldalia.mykijunior.items.SafeZone;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

public class HealthFragment extends Fragment {
    private static final String TAG = "HealthFragment";

    /**
     * Page indexes for selectedType. The arrow and swipe handlers cycle through them with EVENTS
     * as the last value, so a new page has to go after EVENTS or the wrap arithmetic must change.
     */
    private static final int STEPS = 0;
    private static final int DISTANCE = 1;
    private static final int TIME_ACTIVE = 2;
    private static final int CALORIES = 3;
    private static final int EVENTS = 4;

    private View mView;

    private MaterialCalendarView calendarView;

    private TextView label;
    private TextView subtitleLeft;
    private TextView valueLeft;
    private TextView subtitleRight;
    private TextView valueRight;
    private ConstraintLayout chartLayout;
    private ConstraintLayout constraintHealthLabels;
    /**
     * Static, so the chosen page is shared by every instance; onCreateView also reloads it from
     * the "lastHealthPage" preference, and each page change writes it back.
     */
    private static int selectedType = 0;

    /**
     * X of the finger at ACTION_DOWN and ACTION_UP on the header; their order decides whether a
     * swipe moves to the previous or the next page.
     */
    private float x1, x2;

    /**
     * daySteps first collects the largest step count of the day and is then reduced to walking
     * steps only, after dayTotalSteps has kept the full count.
     */
    private int daySteps = 0;
    private int dayRunSteps = 0;
    private int dayTotalSteps = 0;
    private int dayCaloriesBurnedTotal = 0;

    /**
     * Distances as returned by calculateDistance; the header divides them by 1000 for its km
     * readout.
     */
    private double dayTargetDistance = 0;
    private double dayDistanceTotal = 0;

    /**
     * Active calories come from the day's steps; passive calories come from body data and the part
     * of the day counted.
     */
    private int dayCaloriesBurnedActive = 0;
    private int dayCaloriesBurnedPasive = 0;

    /**
     * totalActiveTime is in seconds and activeTimeTarget in minutes, which is why every comparison
     * multiplies the target by 60.
     */
    private long totalActiveTime = 0;
    private long activeTimeTarget = 0;

    /**
     * Static counter for the ids given to generated views. labels and callerIcons are keyed by
     * these ids, and it only ever grows, so ids from an earlier load never clash with new ones.
     */
    private static int idGen;
    /**
     * One list per chart page, rebuilt on each load. stepViews holds both walking and running
     * bars, and EVENTS shows eventsViews together with callViews.
     */
    private ArrayList<View> stepViews;
    private ArrayList<View> distanceViews;
    private ArrayList<View> timeViews;
    private ArrayList<View> caloriesViews;
    private ArrayList<ImageView> eventsViews;
    private ArrayList<ImageView> callViews;
    /**
     * Popup text per generated view id, either plain text or HTML containing "<br/>"; callerIcons
     * holds a contact image URL for call icons that have one.
     */
    private TreeMap<Integer, String> labels;
    private TreeMap<Integer, String> callerIcons;

    /**
     * Multipliers for running and walking step counts in calculateDistance and
     * calculateActiveCalories.
     */
    private static final double METRIC_RUNNING_FACTOR = 1.028;
    private static final double METRIC_WALKING_FACTOR = 0.708;

    /**
     * Pedometer readings of the selected day in the order the response lists them; each one
     * becomes one segment of the timeline.
     */
    private List<HealthHistoryItem> rawData = new ArrayList<>();
    /**
     * The 23 hour labels, where index n is health_time_(n+1); one may be hidden when the
     * current-time label would overlap it.
     */
    List<TextView> hourViews;
    /**
     * Marker for the goal, shown only on the DISTANCE and TIME_ACTIVE pages at the goal's share of
     * the chart width.
     */
    private View targetLine;
    /**
     * Width in pixels that a bar at 100% of its scale takes, which is 88% of the screen width.
     */
    private int maxChartWidth;

    /**
     * The icon currently enlarged by showInfoOnClick, or null; hideDialogContainer shrinks it
     * back.
     */
    private View poppedUpView;

    private ScrollView scrollView;

    private Context mContext;

    /**
     * Raw screen coordinates saved on ACTION_DOWN and used on ACTION_UP to place the popup near
     * the finger.
     */
    private int cTouchX;
    private int cTouchY;

    /**
     * One shared instance, so that removeCallbacks can cancel the exact runnable that postDelayed
     * scheduled.
     */
    private Runnable refreshDataRunnable = ()-> showSelectedDayInfo();
    /**
     * Bound to the looper of the thread that creates the fragment; it runs the delayed refreshes.
     */
    private Handler mHandler = new Handler();

    /**
     * Popup of the last tapped view; kept so hideDialogContainer can dismiss it.
     */
    private Dialog dialogContainer;

    /**
     * Handles commands sent by other parts of the app: "loadData" shows the loading indicator and
     * reloads the selected day, "stopUpdating" cancels a pending refresh, and other commands are
     * ignored.
     */
    private BroadcastReceiver broadcastCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("what");
            Utils.Loge(TAG, "Received command to " + command);
            switch (command){
                case "loadData":{
                    Utils.showLoading(getActivity());
                    showSelectedDayInfo();
                    break;
                }
                case "stopUpdating":{
                    try {
                        mHandler.removeCallbacks(refreshDataRunnable);
                    }catch (Exception e){
                    }
                    break;
                }
            }

        }
    };

    /**
     * Delay in milliseconds before the selected day is reloaded while it is today, so 60000 gives
     * one reload a minute.
     */
    private long refreshPeriod = 60000;
    /**
     * The "contacts" object of the last phone book response, keyed by contact id; findContact
     * searches it.
     */
    private JSONObject phoneBook;

    public static HealthFragment newInstance() {
        return new HealthFragment();
    }

    @Override
    public void onAttach(Context context) {
        // Kept for registering the receiver, building dialogs and sending requests; onDetach sets
        // it back to null.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.Loge(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Cancels the pending refresh so no reload runs while the fragment is paused; onResume
        // starts one again.
        super.onPause();
        try {
            mHandler.removeCallbacks(refreshDataRunnable);
        }catch (Exception e){
        }
    }

    @Override
    public void onResume() {
        // If the fragment stayed alive past midnight, the calendar would still end at yesterday,
        // so the maximum date and the selection move to the new today.
        if(!calendarView.getMaximumDate().equals(CalendarDay.today())){
            Utils.Loge(TAG, "MaxDate != Today!!!!!!!!!!!");
            calendarView.state().edit()
                    .setMaximumDate(LocalDate.now())
                    .commit();
            calendarView.setCurrentDate(LocalDate.now());
            calendarView.setSelectedDate(LocalDate.now());
        }
        // A reload runs only when the activity's mTabPosition is 2; otherwise the data stays as it
        // was until a command or a date selection asks for it.
        if(BaseTabsTopActivity.mTabPosition == 2){
            refreshDataRunnable.run();
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.Loge(TAG, "onCreateView()");

        // Commands arrive as broadcasts with action "aHealthFragment", and the command is in the
        // "what" extra. Not exported, so only this app's broadcasts reach it.
        ContextCompat.registerReceiver(mContext, broadcastCommandReceiver, new IntentFilter("aHealthFragment"), ContextCompat.RECEIVER_NOT_EXPORTED);

        mView = inflater.inflate(R.layout.fragment_health, container, false);
        // Taken from the system display metrics, so the chart scale follows the full screen width
        // and not the container's width.
        maxChartWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.88);

        calendarView = mView.findViewById(R.id.cvCalendar);
        chartLayout = mView.findViewById(R.id.chart_constraint);
        constraintHealthLabels = mView.findViewById(R.id.constraint_health);
        label = mView.findViewById(R.id.health_label);
        subtitleLeft = mView.findViewById(R.id.health_left_sublabel);
        valueLeft = mView.findViewById(R.id.health_left_value);
        subtitleRight = mView.findViewById(R.id.health_right_sublabel);
        valueRight = mView.findViewById(R.id.health_right_value);

        targetLine = mView.findViewById(R.id.health_line_target);

        // Restores the last page shown; STEPS is used when no page has been stored.
        selectedType = Preferences.getInt(getActivity().getApplicationContext(), "lastHealthPage", STEPS);

        calendarView.setCurrentDate(LocalDate.now());
        calendarView.setSelectedDate(LocalDate.now());
        // A maximum date of today keeps future days from being selected, and the week starts on
        // Monday.
        calendarView.state().edit()
                .setMaximumDate(LocalDate.now())
                .setFirstDayOfWeek(DayOfWeek.MONDAY)
        .commit();

        scrollView = mView.findViewById(R.id.health_scroll);

        // Any touch on the chart closes an open popup. Returning false leaves the event to the
        // views inside, so bars and icons still get their own touches.
        mView.findViewById(R.id.chart_constraint).setOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                hideDialogContainer();
            }
            return false;
        });


        // Gives today's cell an oval background so today stands out from the selected day.
        DayViewDecorator todayDecorator = new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return day.equals(CalendarDay.today());
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_oval_red_transparent));
            }
        };
        calendarView.addDecorator(todayDecorator);

        // Only a selection loads data; a deselection just closes the popup.
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            hideDialogContainer();
            if (selected) {
                getHistoryForDate(date);
            }
        });

        // Steps back one page and wraps from STEPS to EVENTS, then stores the page, updates the
        // header texts and swaps the chart views to the new page's list.
        mView.findViewById(R.id.health_left_arrow).setOnClickListener(view -> {
            selectedType--;
            if (selectedType < STEPS) {
                selectedType = EVENTS;
            }
            Preferences.put(getActivity().getApplicationContext(), "lastHealthPage", selectedType);
            refreshBarTexts();
            createChartViews();
            hideDialogContainer();
        });

        mView.findViewById(R.id.health_right_arrow).setOnClickListener(view -> {
            // Steps forward one page with wrap-around: from EVENTS (4), (4 + 1) % 5 gives STEPS
            // (0).
            selectedType = (selectedType + 1) % (EVENTS + 1);
            Preferences.put(getActivity().getApplicationContext(), "lastHealthPage", selectedType);
            refreshBarTexts();
            createChartViews();
            hideDialogContainer();
        });

        mView.findViewById(R.id.health_right_sublabel).setOnClickListener(view->{
            hideDialogContainer();

            // On these two pages the right value is the daily goal, so a tap asks the tabs
            // activity to open its goals dialog; on other pages the tap only closes the popup.
            if(selectedType == DISTANCE || selectedType == TIME_ACTIVE) {
                hideDialogContainer();
                Utils.tellBaseTabsActivityTo(mContext, "showDailyGoalsDialog");
            }
        });

        mView.findViewById(R.id.health_right_value).setOnClickListener(view->{
            // Forwards the tap to the sublabel so both parts of the goal act the same.
            mView.findViewById(R.id.health_right_sublabel).performClick();
        });

        // Handles a swipe on the header. The view pager is locked on ACTION_DOWN so the gesture
        // does not switch tabs, and unlocked on ACTION_UP. A finger that ends to the left goes one
        // page back, one that ends to the right goes one page forward, and equal X changes
        // nothing. Returning true keeps the stream of events coming to this listener.
        constraintHealthLabels.setOnTouchListener((view, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:{
                    ((BaseTabsTopActivity)getActivity()).lockViewPager();
                    x1 = event.getX();
                    hideDialogContainer();
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    ((BaseTabsTopActivity)getActivity()).unlockViewPager();
                    x2 = event.getX();
                    if(x1 > x2){
                        selectedType--;
                        if (selectedType < STEPS) {
                            selectedType = EVENTS;
                        }
                        Preferences.put(getActivity().getApplicationContext(), "lastHealthPage", selectedType);
                        refreshBarTexts();
                        createChartViews();
                    }else if(x2 > x1){
                        selectedType = (selectedType + 1) % (EVENTS + 1);
                        Preferences.put(getActivity().getApplicationContext(), "lastHealthPage", selectedType);
                        refreshBarTexts();
                        createChartViews();
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        });


        // Listed in hour order so that an index computed from the current hour finds the matching
        // label.
        hourViews = Arrays.asList(
                mView.findViewById(R.id.health_time_1),
                mView.findViewById(R.id.health_time_2),
                mView.findViewById(R.id.health_time_3),
                mView.findViewById(R.id.health_time_4),
                mView.findViewById(R.id.health_time_5),
                mView.findViewById(R.id.health_time_6),
                mView.findViewById(R.id.health_time_7),
                mView.findViewById(R.id.health_time_8),
                mView.findViewById(R.id.health_time_9),
                mView.findViewById(R.id.health_time_10),
                mView.findViewById(R.id.health_time_11),
                mView.findViewById(R.id.health_time_12),
                mView.findViewById(R.id.health_time_13),
                mView.findViewById(R.id.health_time_14),
                mView.findViewById(R.id.health_time_15),
                mView.findViewById(R.id.health_time_16),
                mView.findViewById(R.id.health_time_17),
                mView.findViewById(R.id.health_time_18),
                mView.findViewById(R.id.health_time_19),
                mView.findViewById(R.id.health_time_20),
                mView.findViewById(R.id.health_time_21),
                mView.findViewById(R.id.health_time_22),
                mView.findViewById(R.id.health_time_23)
        );

        return mView;
    }

    /**
     * With no selected day, today is selected and no request is sent from here; with a selection,
     * that day is reloaded.
     */
    private void showSelectedDayInfo() {
        if(calendarView == null){
            return;
        }
        if(calendarView.getSelectedDate() == null){
            calendarView.setSelectedDate(LocalDate.now());
            calendarView.setCurrentDate(LocalDate.now());
        }else{
            getHistoryForDate(calendarView.getSelectedDate());
        }
    }

    private void clearViewsFromChart(ArrayList<View> views){
        // Each view is removed on its own so that one failure is printed and the others are still
        // removed.
        if(views != null && views.size() > 0) {
            for (View stepView : views) {
                try {
                    chartLayout.removeView(stepView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as clearViewsFromChart, for the ImageView lists, which cannot be passed as
     * ArrayList<View>.
     */
    private void clearEventsFromChart(ArrayList<ImageView> views){
        if(views != null && views.size() > 0) {
            for (ImageView stepView : views) {
                try {
                    chartLayout.removeView(stepView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the views of every page, so that only one page's views are in the layout after the
     * next add.
     */
    private void clearChartViews(){
        clearEventsFromChart(eventsViews);
        clearEventsFromChart(callViews);
        clearViewsFromChart(distanceViews);
        clearViewsFromChart(stepViews);
        clearViewsFromChart(timeViews);
        clearViewsFromChart(caloriesViews);
    }

    /**
     * Shows only the views of selectedType. The views are built by getHistoryForDate and
     * loadCallHistory, and each case clears the chart first, because adding a view that is still
     * attached to chartLayout throws and would only be printed.
     */
    private void createChartViews() {
        switch (selectedType){
            case STEPS:
                targetLine.setVisibility(View.GONE);
                clearChartViews();
                if (stepViews != null) {
                    for (View stepView : stepViews) {
                        try {
                            chartLayout.addView(stepView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case DISTANCE:
            {
                targetLine.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) targetLine.getLayoutParams();
                // Goal above the total puts the line at the right edge, since bars are then scaled
                // to the goal. Otherwise the line sits at goal / total of the width: goal 3000,
                // total 6000 and width 900 give 450 px. With both at 0 the division gives NaN,
                // which the int cast turns into 0.
                if (dayTargetDistance > dayDistanceTotal) {
                    params.setMarginStart( maxChartWidth );
                } else {
                    params.setMarginStart( (int) (dayTargetDistance / dayDistanceTotal * maxChartWidth) );
                }
                targetLine.setLayoutParams(params);
                clearChartViews();

                if (distanceViews != null) {
                    for (View distanceView : distanceViews) {
                        try {
                            chartLayout.addView(distanceView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            case TIME_ACTIVE:
            {
                targetLine.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) targetLine.getLayoutParams();
                // The goal is in minutes and the total in seconds. A goal of 60 minutes is 3600 s;
                // with 7200 s active on a 900 px chart the line sits at 450 px.
                if (activeTimeTarget * 60d > totalActiveTime) {
                    params.setMarginStart( maxChartWidth );
                } else {
                    params.setMarginStart( (int) (activeTimeTarget*60d / totalActiveTime * maxChartWidth) );
                }
                targetLine.setLayoutParams(params);
                clearChartViews();

                if (timeViews != null) {
                    for (View timeView : timeViews) {
                        try {
                            chartLayout.addView(timeView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            case CALORIES:
                targetLine.setVisibility(View.GONE);
                clearChartViews();

                if(caloriesViews != null){
                    for (View caloriesView : caloriesViews) {
                        try{
                            chartLayout.addView(caloriesView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case EVENTS:
                targetLine.setVisibility(View.GONE);
                clearChartViews();

                // Call icons are added after zone icons, so where they overlap a call icon is
                // drawn on top.
                if(eventsViews != null && eventsViews.size() > 0){
                    for (ImageView imageView : eventsViews) {
                        try {
                            chartLayout.addView(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(callViews != null) {
                    for (ImageView callView : callViews) {
                        try {
                            chartLayout.addView(callView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    private void refreshBarTexts() {
        // Distances are shown with three decimals, so 2345 m reads "2.345"; the decimal separator
        // follows the default locale.
        NumberFormat largeNumberFormatting = new DecimalFormat("0.000");
        switch (selectedType){
            case STEPS:{
                label.setText(R.string.total_steps);
                subtitleLeft.setText(R.string.label_steps);
                valueLeft.setText(String.valueOf(daySteps));
                subtitleRight.setText(R.string.label_running);
                valueRight.setText(String.valueOf(dayRunSteps));
                break;
            }
            case DISTANCE:{
                label.setText(R.string.chart_distance);
                subtitleLeft.setText(R.string.chart_km);
                valueLeft.setText(largeNumberFormatting.format(dayDistanceTotal/1000d));
                subtitleRight.setText(R.string.chart_goal);
                valueRight.setText(largeNumberFormatting.format(dayTargetDistance/1000d));
                break;
            }
            case TIME_ACTIVE:{
                label.setText(R.string.chart_acive_time);
                subtitleLeft.setText(R.string.chat_hours);
                // Seconds are shown as hours and zero-padded minutes: 3725 s gives 3725 / 3600 = 1
                // and 3725 / 60 % 60 = 2, so "1:02". The goal is already in minutes, so 90 gives
                // "1:30".
                valueLeft.setText(String.valueOf(totalActiveTime/60/60) + ":" + (totalActiveTime/60%60 < 10 ? "0" : "") + (totalActiveTime/60%60));
                subtitleRight.setText(R.string.chart_goal);
                valueRight.setText(String.valueOf(activeTimeTarget/60) + ":" + (activeTimeTarget%60 < 10 ? "0" : "") + (activeTimeTarget%60));
                break;
            }
            case CALORIES:{
                label.setText(R.string.chart_calories);
                subtitleLeft.setText(R.string.chart_active);
                valueLeft.setText(String.valueOf(dayCaloriesBurnedActive));
                subtitleRight.setText(R.string.chart_inactive);
                valueRight.setText(String.valueOf(dayCaloriesBurnedPasive));
                break;
            }
            case EVENTS:{
                label.setText(R.string.chart_event_history);
                subtitleLeft.setText(R.string.total_steps);
                // The EVENTS page shows the day's totals, because it has no bars of its own.
                valueLeft.setText(String.valueOf(dayTotalSteps));
                subtitleRight.setText(R.string.chart_calories);
                valueRight.setText(String.valueOf(dayCaloriesBurnedTotal));
                break;
            }
        }

    }

    @Override
    public void onDetach() {
        // The receiver may already be gone, since onDestroy also unregisters it; the exception of
        // a second unregister is ignored.
        try{
            mContext.unregisterReceiver(broadcastCommandReceiver);
        }catch (Exception e){
        }
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Unregisters here as well, because onDestroy runs before onDetach; the later call in
        // onDetach then fails quietly.
        try{
            mContext.unregisterReceiver(broadcastCommandReceiver);
        }catch (Exception e){
        }
        super.onDestroy();
    }

    private void getHistoryForDate(CalendarDay day) {
        try {
            // Cancels any pending refresh first, so only the refresh scheduled at the end of this
            // load stays pending.
            mHandler.removeCallbacks(refreshDataRunnable);
        }catch (Exception e){
        }

        hideDialogContainer();

        // Without the "track" permission nothing is requested and the current chart stays as it
        // is; only the loading indicator is closed.
        if(!Utils.hasPermission("track")){
            Utils.Loge(TAG, "NO PERMISSION TO TRACK FOR HEALTH!!");
            Utils.hideLoading();
            return;
        }

        int year = day.getYear();
        // The calendar day counts months from 1, while java.util.Calendar counts from 0.
        int month = day.getMonth() - 1;
        int dayOfMonth = day.getDay();
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        // from and to are the same Calendar object, so the start of the range must be stored
        // before c.add moves it forward by one day.
        final Calendar from = c;
        Utils.setEventHistoryDateFrom(Utils.getUTC(from));
        // Event history takes its bounds in the form Utils.getUTC gives, call history in Unix
        // seconds; both are set before the requests are sent.
        Utils.setCallHistoryDateFrom(from.getTimeInMillis()/1000);

        c.add(Calendar.DATE, 1);

        final Calendar to = c;
        Utils.setEventHistoryDateTo(Utils.getUTC(to));
        Utils.setCallHistoryDateTo(to.getTimeInMillis()/1000);

        Utils.Loge(TAG, "Loading history ("+ day +") from " + Utils.getEventHistoryDateFrom() + " to " + Utils.getEventHistoryDateTo());

        try {
            // The success handler rebuilds all day totals and chart views from the response and
            // then starts the call-history chain; the error handler only closes the loading
            // indicator.
            VolleySingleton.getInstance(mContext).sendRequest("getEventHistory", new VolleyResponse() {
                @Override
                public void run() {
                    try{
                        labels = new TreeMap<>();
                        // Every total is reset so a day without readings shows zeros and not the
                        // values of the day loaded before.
                        daySteps = 0; dayRunSteps = 0; dayTotalSteps = 0; dayCaloriesBurnedTotal = 0;
                        dayTargetDistance = 0; dayDistanceTotal = 0; dayCaloriesBurnedActive = 0; dayCaloriesBurnedPasive = 0;
                        totalActiveTime = 0; activeTimeTarget = 0;
                        // The views of the previous load are taken out of the layout before their
                        // lists are replaced, since views left only in the layout could no longer
                        // be reached and cleared.
                        try{
                            if(distanceViews != null) {
                                for (View distanceView : distanceViews) {
                                    try {
                                        chartLayout.removeView(distanceView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        distanceViews = new ArrayList<>();
                        try{
                            if(eventsViews != null) {
                                for (ImageView eventView : eventsViews) {
                                    try {
                                        chartLayout.removeView(eventView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        eventsViews = new ArrayList<>();

                        try{
                            if(timeViews != null) {
                                for (View timeView : timeViews) {
                                    try {
                                        chartLayout.removeView(timeView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        timeViews = new ArrayList<>();

                        try{
                            if(stepViews != null) {
                                for (View stepView : stepViews) {
                                    try {
                                        chartLayout.removeView(stepView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        stepViews = new ArrayList<>();

                        try{
                            if(caloriesViews != null) {
                                for (View caloriesView : caloriesViews) {
                                    try {
                                        chartLayout.removeView(caloriesView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        caloriesViews = new ArrayList<>();

                        try{
                            if(callViews != null) {
                                for (ImageView callView : callViews) {
                                    chartLayout.removeView(callView);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        callViews = new ArrayList<>();

                        // Readings are collected from scratch; the loop below fills rawData in the
                        // order of the "events" array.
                        rawData = new ArrayList<>();
                        JSONObject history = new JSONObject(getResponse());
                        Utils.Loge(TAG, "history: " + history.toString(2));

                        // A response without "events" skips the loop, so only the passive-calorie
                        // bar is built.
                        JSONArray events = history.optJSONArray("events");
                        int lastRun = 0, lastSteps = 0;
                        int maxStepsDiff = 0, maxRunningDiff = 0;

                        Calendar eventTime = Calendar.getInstance();

                        for (int i = 0; events != null && i < events.length(); i++) {
                            JSONObject event = events.optJSONObject(i);

                            // Pedometer values are read as running totals for the day. The maxima
                            // become the day totals, and the gap between one reading and the one
                            // before gives the largest increase: readings of 100, 400 and 450
                            // steps give daySteps 450 and maxStepsDiff 300.
                            if(event.optString("type","").equals("pedo")){
                                // Times arrive in Unix seconds and are shown in the device's local
                                // time zone.
                                eventTime.setTimeInMillis(event.optLong("time", 0) * 1000);
                                Date date = new Date(eventTime.getTimeInMillis());

                                // Readings whose local day of the month differs from the selected
                                // day are skipped, so times near the range edges do not stretch
                                // the chart.
                                if(date.getDate() != dayOfMonth){
                                    continue;
                                }

                                int run = event.optInt("run", 0);
                                int activeTime = event.optInt("active", 0);
                                int steps = event.optInt("steps", 0);

                                daySteps = (daySteps < steps ? steps : daySteps);
                                dayRunSteps = (dayRunSteps < run ? run : dayRunSteps);

                                totalActiveTime = (totalActiveTime < activeTime ? activeTime : totalActiveTime);
                                maxStepsDiff = (maxStepsDiff < steps-lastSteps ? steps-lastSteps : maxStepsDiff);
                                maxRunningDiff = (maxRunningDiff < run-lastRun ? run-lastRun : maxRunningDiff);

                                // Hour and minute are kept so the loop below can place each
                                // reading on the timeline.
                                rawData.add(new HealthHistoryItem(steps, activeTime, run, eventTime.get(Calendar.HOUR_OF_DAY), eventTime.get(Calendar.MINUTE)));
                                lastRun = run;
                                lastSteps = steps;
                            }else if(event.optString("type","").equals("sz")){
                                SafeZone sz;
                                eventTime.setTimeInMillis(event.optLong("time", 1) * 1000);

                                ImageView eventView = new ImageView(mView.getContext());
                                // The icon gets the next id, and its label is stored under that
                                // same idGen value below.
                                eventView.setId(++idGen);

                                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(dpToPix(30), dpToPix(30));
                                params.startToStart = R.id.health_line_1;
                                params.topToTop = R.id.chart_constraint;
                                params.topMargin = dpToPix(resizeHour(eventTime.get(Calendar.HOUR_OF_DAY) * 60 + eventTime.get(Calendar.MINUTE)) + 5 - 30);

                                // An "enter" key gives a zone-entry icon, an "exit" of 4 is shown
                                // as the speed-limit event using the speed of
                                // Utils.getSafeZone(4), and any other "exit" gives a zone-exit
                                // icon. Each label ends with the time as zero-padded HH:MM:SS.
                                if(event.has("enter")){
                                    sz = Utils.getSafeZone(event.optInt("enter", 0), mContext);
                                    labels.put(idGen, getResources().getString(R.string.label_In_safe_zone) + "\n" + sz.getName() + "\n" +
                                            (eventTime.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") +
                                            eventTime.get(Calendar.HOUR_OF_DAY) + (eventTime.get(Calendar.MINUTE) < 10 ? ":0" : ":") +
                                            eventTime.get(Calendar.MINUTE) + (eventTime.get(Calendar.SECOND) < 10 ? ":0" : ":") +
                                            eventTime.get(Calendar.SECOND)
                                    );
                                    eventView.setImageResource(R.drawable.zone_in_event);
                                } else if(event.optInt("exit", 0) == 4){
                                    sz = Utils.getSafeZone(4, mContext);
                                    labels.put(idGen, getResources().getString(R.string.label_Speed_limit_passed) + "\n" +
                                            getString(R.string.label_Speed_km_h, sz.getSpeed()) + "\n" +
                                            (eventTime.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") +
                                            eventTime.get(Calendar.HOUR_OF_DAY) + (eventTime.get(Calendar.MINUTE) < 10 ? ":0" : ":") +
                                            eventTime.get(Calendar.MINUTE) + (eventTime.get(Calendar.SECOND) < 10 ? ":0" : ":") +
                                            eventTime.get(Calendar.SECOND)
                                    );
                                    eventView.setImageResource(R.drawable.speed_zone);
                                } else if(event.has("exit")){
                                    sz = Utils.getSafeZone(event.optInt("exit", 0), mContext);
                                    labels.put(idGen, getResources().getString(R.string.label_Left_safe_zone) + "\n" + sz.getName() + "\n" +
                                            (eventTime.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") +
                                            eventTime.get(Calendar.HOUR_OF_DAY) + (eventTime.get(Calendar.MINUTE) < 10 ? ":0" : ":") +
                                            eventTime.get(Calendar.MINUTE) + (eventTime.get(Calendar.SECOND) < 10 ? ":0" : ":") +
                                            eventTime.get(Calendar.SECOND)
                                    );
                                    eventView.setImageResource(R.drawable.zone_out_event);
                                }

                                // When the icon would start less than 30 dp below the previous
                                // zone icon, it is placed 30 dp to the right of that icon, so
                                // close events form a row instead of covering each other.
                                if(eventsViews.size() > 0){
                                    if(params.topMargin - ((ConstraintLayout.LayoutParams)eventsViews.get(eventsViews.size()-1).getLayoutParams()).topMargin < dpToPix(30)){
                                        params.setMarginStart(((ConstraintLayout.LayoutParams)eventsViews.get(eventsViews.size()-1).getLayoutParams()).getMarginStart() + dpToPix(30));
                                    }
                                }

                                eventView.setLayoutParams(params);
                                // ACTION_DOWN returns true so this view also gets the ACTION_UP.
                                // The popup is placed 50 px up and left of where the finger went
                                // down; other actions fall through to performClick.
                                eventView.setOnTouchListener((imgView, motionEvent) -> {
                                    switch(motionEvent.getAction()){
                                        case MotionEvent.ACTION_DOWN:{
                                            cTouchX = (int) motionEvent.getRawX();
                                            cTouchY = (int) motionEvent.getRawY();
                                            return true;
                                        }
                                        case MotionEvent.ACTION_UP:{
                                            showInfoOnClick(imgView, cTouchX - 50, cTouchY - 50);
                                            return true;
                                        }
                                        default:{
                                            imgView.performClick();
                                            break;
                                        }
                                    }
                                    return false;
                                });
                                eventsViews.add(eventView);
                            }
                        }

                        // Goals come from the watch settings: the distance goal is compared with
                        // the distance totals, and the time goal is in minutes.
                        dayTargetDistance = Utils.getWatchSettings().optInt("distance_goal", 0);
                        activeTimeTarget = Utils.getWatchSettings().optInt("time_goal", 0);

                        dayCaloriesBurnedPasive = calculatePassiveCalories(dayOfMonth, month, year);

                        // Keeps the full step count, then removes running steps so daySteps is
                        // walking only: 8000 steps with 1500 running leave 6500.
                        dayTotalSteps = daySteps;
                        daySteps -= dayRunSteps;

                        // calculateActiveCalories takes the full count and removes running steps
                        // by itself, while calculateDistance expects walking steps already
                        // separated.
                        dayCaloriesBurnedActive = (int) Math.round(calculateActiveCalories(dayTotalSteps, dayRunSteps));
                        dayCaloriesBurnedTotal = dayCaloriesBurnedActive + dayCaloriesBurnedPasive;
                        dayDistanceTotal = calculateDistance(daySteps, dayRunSteps);

                        // like the step baseline, the running baseline starts at 0
                        int lastSToTake = 0, lastRToTake = 0;

                        ConstraintLayout.LayoutParams params;
                        View stepView;
                        View runView;
                        View activeView;
                        View timeView;
                        View distanceView;
                        NumberFormat largeNumberFormatting;

                        int it = 0;
                        // Fixed before the loop, so the loop can tell when it has reached the last
                        // reading.
                        int sizeToIterate = rawData.size();
                        Calendar now = Calendar.getInstance();

                        TextView todayTime = mView.findViewById(R.id.health_time_today);
                        View todayLine = mView.findViewById(R.id.health_line_today);
                        int dayHeight;

                        // For today the chart ends at the current minute and shows a time label
                        // and line there; a past day fills all 24 hours.
                        if(dayOfMonth == now.get(Calendar.DAY_OF_MONTH) && year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH)){
                            int hr = now.get(Calendar.HOUR_OF_DAY);
                            int min = now.get(Calendar.MINUTE);
                            int sec = now.get(Calendar.SECOND);
                            todayTime.setVisibility(View.VISIBLE);
                            todayTime.setText(((hr < 10) ? "0" : "") + String.valueOf(hr) +
                                ((min < 10) ? ":0" : ":") + String.valueOf(min) +
                                ((sec < 10) ? ":0" : ":") + String.valueOf(sec)
                            );
                            ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) todayTime.getLayoutParams();
                            // The label sits 2 dp above the current minute's position on the
                            // timeline.
                            p.topMargin = dpToPix(resizeHour(hr*60+min) - 2);
                            todayLine.setVisibility(View.VISIBLE);
                            // scroll to 150 minutes before now
                            scrollView.scrollTo(0, dpToPix(resizeHour(hr*60+min - 150)));

                            // At 14:30, 870 minutes give resizeHour 435, so the day's bars span
                            // 435 dp.
                            dayHeight = dpToPix(resizeHour(hr*60+min));

                            // Picks the hour label nearest the current time: 14:50 rounds up to n
                            // = 14, the 15:00 label, and 14:10 gives n = 13, the 14:00 label.
                            // Between 21 and 40 minutes past the hour no label is hidden.
                            int n = hr + ((min > 40) ? 1 : 0) - 1;

                            for (TextView hourView : hourViews) {
                                hourView.setVisibility(View.VISIBLE);
                            }
                            // hide the hour label overlapped by the current time label
                            if(n >= 0 && n < 23 && ((min > 40) || min <= 20)) {
                                hourViews.get(n).setVisibility(View.INVISIBLE);
                            }
                        }else{
                            todayTime.setVisibility(View.GONE);
                            todayLine.setVisibility(View.GONE);

                            for (TextView hourView : hourViews) {
                                hourView.setVisibility(View.VISIBLE);
                            }

                            // The full 1440 minutes become 720 on the chart, converted to pixels.
                            dayHeight = resizeHour(dpToPix(24*60));
                        }

                        int maxWidthToTake;
                        // Both calorie kinds share one scale based on whichever is larger, the
                        // passive total or the largest step increase turned into calories. With
                        // passive 1200 and a largest increase of 30 kcal the passive bar takes the
                        // full width; with the increase larger, the passive bar is shrunk to
                        // passive / active of it.
                        if(calculateActiveCalories(maxStepsDiff, maxRunningDiff) > calculatePassiveCalories(dayOfMonth, month, year)) {
                            maxWidthToTake = (int) (calculatePassiveCalories(dayOfMonth, month, year)*1d / calculateActiveCalories(maxStepsDiff, maxRunningDiff) * maxChartWidth);
                        }else{
                            maxWidthToTake = maxChartWidth;
                        }
                        // The passive-calorie bar runs down the whole charted part of the day
                        // behind the active bars.
                        params = new ConstraintLayout.LayoutParams(maxWidthToTake, dayHeight);
                        View calView = new View(mView.getContext());
                        params.topToTop = R.id.chart_constraint;
                        params.startToStart = R.id.health_line_1;
                        params.topMargin = dpToPix(4);

                        calView.setLayoutParams(params);
                        calView.setBackgroundColor(getResources().getColor(R.color.chartInactiveCaloriesColor));
                        calView.setId(++idGen);
                        // Shows the popup at the finger's raw position on ACTION_UP and returns
                        // false, so the touch still reaches other handlers.
                        calView.setOnTouchListener((view1, motionEvent) -> {
                            if(MotionEvent.ACTION_UP == motionEvent.getAction()) {
                                showInfoOnClick(view1, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                            }
                            view1.performClick();
                            return false;
                        });
                        labels.put(idGen, String.valueOf(dayCaloriesBurnedPasive) + " " + getResources().getString(R.string.chart_inactive_calories));

                        caloriesViews.add(calView);

                        int hToShow = 0;
                        int mToShow = 0;

                        int barWidthFactor;
                        // Step bars are drawn twice as wide when the largest increase stays below
                        // half the day's total minus one: 8000 steps with a largest increase of
                        // 1000 gives 1000 < 3999 and a factor of 2.
                        if(maxStepsDiff < dayTotalSteps/2 -1){
                            barWidthFactor = 2;
                        }else{
                            barWidthFactor = 1;
                        }

                        //===== ITERATORS =====

                        while (it < sizeToIterate) {
                            HealthHistoryItem item = rawData.get(it);
                            int sToAdd = 0, rToAdd = 0;
                            int h = item.getHour(), m = item.getMin();

                            // On a past day the last reading's time and distance bars stretch to
                            // 24:00. Step, running and calorie bars keep the reading's own time
                            // because they use item.getHour() and item.getMin().
                            if(it == sizeToIterate-1){
                                Calendar today = Calendar.getInstance();
                                if(!(dayOfMonth == today.get(Calendar.DAY_OF_MONTH) && year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH))){
                                    h = 24;
                                    m = 0;
                                }
                            }

                            //--- TIME ---
                            if(item.getActive() != 0) {
                                timeView = new View(mView.getContext());
                                int maxTimeWidth;
                                if(totalActiveTime < activeTimeTarget * 60){
                                    maxTimeWidth = (int) ((double) item.getActive() / (double) (activeTimeTarget*60) * maxChartWidth);
                                }else{
                                    maxTimeWidth = (int) ((double) item.getActive() / totalActiveTime * maxChartWidth);
                                }
                                params = new ConstraintLayout.LayoutParams(maxTimeWidth, dpToPix(resizeHour((h - hToShow) * 60 + m - mToShow)));
                                params.topToTop = R.id.chart_constraint;
                                params.startToStart = R.id.health_line_1;
                                params.topMargin = dpToPix(resizeHour(hToShow * 60 + mToShow) + 6);

                                timeView.setLayoutParams(params);
                                timeView.setBackgroundColor(getResources().getColor(R.color.chartTimeColor));
                                timeView.setId(++idGen);
                                timeView.setOnTouchListener((timeViewv, motionEvent) -> {
                                     switch(motionEvent.getAction()){
                                        case MotionEvent.ACTION_DOWN:{
                                            cTouchX = (int) motionEvent.getRawX();
                                            cTouchY = (int) motionEvent.getRawY();
                                            return true;
                                        }
                                        case MotionEvent.ACTION_UP:{
                                            showInfoOnClick(timeViewv, cTouchX - 50, cTouchY - 50);
                                            return true;
                                        }
                                        default:{
                                            timeViewv.performClick();
                                            break;
                                        }
                                    }
                                    return false;
                                });
                                // Seconds are rounded to whole minutes, so 1800 s reads "30".
                                labels.put(idGen, Math.round((double)item.getActive()/60d) + " " + getResources().getString(R.string.chart_minutes));

                                // A bar of 0 px is left out of the chart, though its label is
                                // still stored.
                                if(maxTimeWidth > 0) {
                                    timeViews.add(timeView);
                                }
                            }
                            //=====================================

                            // DISTANCE
                            int sToTake = item.getSteps(), rToTake = item.getRun();

                            if(sToTake != 0) {
                                int maxDistanceWidth;
                                largeNumberFormatting = new DecimalFormat("0.000");
                                distanceView = new View(mView.getContext());
                                // Bars are scaled to the goal while it is not reached and to the
                                // day's total after it, so the widest bar fits the chart and
                                // matches targetLine.
                                if(dayDistanceTotal < dayTargetDistance) {
                                    maxDistanceWidth = (int) (calculateDistance(item.getSteps()-item.getRun(), item.getRun()) / dayTargetDistance * maxChartWidth);
                                }else{
                                    maxDistanceWidth = (int) (calculateDistance(item.getSteps()-item.getRun(), item.getRun()) / dayDistanceTotal * maxChartWidth);
                                }
                                params = new ConstraintLayout.LayoutParams(maxDistanceWidth, dpToPix(resizeHour((h - hToShow) * 60 + m - mToShow)));
                                params.topToTop = R.id.chart_constraint;
                                params.startToStart = R.id.health_line_1;
                                params.topMargin = dpToPix(resizeHour(hToShow * 60 + mToShow) + 6);

                                distanceView.setLayoutParams(params);
                                distanceView.setBackgroundColor(getResources().getColor(R.color.chartDistanceColor));
                                distanceView.setId(++idGen);
                                distanceView.setOnTouchListener((distanceViewv, motionEvent) -> {
                                     switch(motionEvent.getAction()){
                                        case MotionEvent.ACTION_DOWN:{
                                            cTouchX = (int) motionEvent.getRawX();
                                            cTouchY = (int) motionEvent.getRawY();
                                            return true;
                                        }
                                        case MotionEvent.ACTION_UP:{
                                            showInfoOnClick(distanceViewv, cTouchX - 50, cTouchY - 50);
                                            return true;
                                        }
                                        default:{
                                            distanceViewv.performClick();
                                            break;
                                        }
                                    }
                                    return false;
                                });
                                labels.put(idGen, largeNumberFormatting.format(calculateDistance((item.getSteps()-item.getRun()), item.getRun())/1000d) + " " + getResources().getString(R.string.chart_km));

                                if(maxDistanceWidth > 0) {
                                    distanceViews.add(distanceView);
                                }
                            }

                            //==========================================================

                            if(sToTake - lastSToTake != 0) {
                                sToAdd = sToTake - lastSToTake;
                                lastSToTake = sToTake;

                                stepView = new View(mView.getContext());
                                // Width is the increase as a share of the day's walking steps,
                                // times barWidthFactor. For example, 500 of 5000 steps on a 900 px
                                // chart with factor 2 gives 180 px.
                                int maxStepWidth = (int) (((double)sToAdd / daySteps * maxChartWidth)*barWidthFactor);
                                params = new ConstraintLayout.LayoutParams(maxStepWidth, dpToPix(resizeHour(((item.getHour() - hToShow) * 60 + item.getMin() - mToShow))));
                                params.topToTop = R.id.chart_constraint;
                                params.startToStart = R.id.health_line_1;
                                params.topMargin = dpToPix(resizeHour(hToShow * 60 + mToShow) + 6);

                                stepView.setLayoutParams(params);
                                stepView.setBackgroundColor(getResources().getColor(R.color.chartStepsColor));
                                stepView.setId(++idGen);
                                stepView.setOnTouchListener((stepviewv, motionEvent) -> {
                                    switch(motionEvent.getAction()){
                                        case MotionEvent.ACTION_DOWN:{
                                            cTouchX = (int) motionEvent.getRawX();
                                            cTouchY = (int) motionEvent.getRawY();
                                            return true;
                                        }
                                        case MotionEvent.ACTION_UP:{
                                            showInfoOnClick(stepviewv, cTouchX - 50, cTouchY - 50);
                                            return true;
                                        }
                                        default:{
                                            stepviewv.performClick();
                                            break;
                                        }
                                    }
                                    return false;
                                });
                                labels.put(idGen, sToAdd + " " + getResources().getString(R.string.chart_walk_steps));

                                if(maxStepWidth > 0) {
                                    stepViews.add(stepView);
                                }
                            }

                            // Running bars go into stepViews too and start at the same line as
                            // walking bars; being added later, they are drawn over the walking
                            // bars of the same span.
                            if(rToTake - lastRToTake != 0) {
                                rToAdd = rToTake - lastRToTake;
                                lastRToTake = rToTake;

                                runView = new View(mView.getContext());
                                int maxRunWidth = (int) (((double)rToAdd / daySteps * maxChartWidth)*barWidthFactor);
                                params = new ConstraintLayout.LayoutParams(maxRunWidth, dpToPix(resizeHour(((item.getHour() - hToShow) * 60 + item.getMin() - mToShow))));
                                params.topToTop = R.id.chart_constraint;
                                params.startToStart = R.id.health_line_1;
                                params.topMargin = dpToPix(resizeHour(hToShow * 60 + mToShow) + 6);

                                runView.setLayoutParams(params);
                                runView.setBackgroundColor(getResources().getColor(R.color.chartRunningColor));
                                runView.setId(++idGen);
                                // Uses a click listener, so the popup is placed at the bar's
                                // top-left on screen instead of at the finger.
                                runView.setOnClickListener(runViewv -> {showInfoOnClick(runViewv);});
                                labels.put(idGen, rToAdd + " " + getResources().getString(R.string.chart_run_steps));

                                if(maxRunWidth > 0) {
                                    stepViews.add(runView);
                                }
                            }

                            //-- ACTIVE CALORIES --
                            if(rToAdd != 0 || sToAdd != 0) {
                                int maxWidthC;
                                if(calculateActiveCalories(maxStepsDiff, maxRunningDiff) > calculatePassiveCalories(dayOfMonth, month, year)) {
                                    maxWidthC = (int) (calculateActiveCalories(sToAdd, rToAdd) / calculateActiveCalories(maxStepsDiff, maxRunningDiff) * maxChartWidth);
                                }else{
                                    maxWidthC = (int) (calculateActiveCalories(sToAdd, rToAdd) / calculatePassiveCalories(dayOfMonth, month, year) * maxChartWidth);
                                }
                                activeView = new View(mView.getContext());
                                // Here dp are converted first and then halved, which gives the
                                // same height as the other bars apart from rounding.
                                params = new ConstraintLayout.LayoutParams(maxWidthC, resizeHour(dpToPix((item.getHour() - hToShow) * 60 + item.getMin() - mToShow)));
                                params.topToTop = R.id.chart_constraint;
                                params.startToStart = R.id.health_line_1;
                                // Adding 12 minutes before halving gives the same 6 dp offset the
                                // other bars add after halving.
                                params.topMargin = resizeHour(dpToPix(hToShow * 60 + 12 + mToShow));

                                activeView.setLayoutParams(params);
                                activeView.setBackgroundColor(getResources().getColor(R.color.chartActiveCaloriesColor));
                                activeView.setId(++idGen);
                                activeView.setOnClickListener(view1 -> showInfoOnClick(view1));
                                labels.put(idGen, Math.round(calculateActiveCalories(sToAdd, rToAdd)) + " " + getResources().getString(R.string.chart_active_calories));
                                if(maxWidthC > 0) {
                                    caloriesViews.add(activeView);
                                }
                            }

                            // This reading's time becomes the start of the next segment; on a past
                            // day the last reading moves it to 24:00.
                            hToShow = h;
                            mToShow = m;
                            it++;
                        }

                        // Header texts are updated now, but the chart views are added only after
                        // the call-history chain ends, where createChartViews runs.
                        refreshBarTexts();
                        loadCallHistory();

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }, new VolleyResponse(){
                @Override
                public void run() {
                    // A failed history request only closes the loading indicator; views and totals
                    // already built stay as they were.
                    Utils.hideLoading();
                }
            });
        }catch (NoConnectionError noConnectionError){
            Utils.hideLoading();
            // A missing connection shows a dialog whose retry reloads the same day.
            Utils.showNoNetworkDialog(getActivity(), () -> getHistoryForDate(day));
        }
    }

    /**
     * Loads the phone book first, because each call label needs the contact's name and picture. On
     * success it requests the call history, turns each call into an icon beside the zone icons,
     * shows the current page and schedules the next refresh when today is selected.
     */
    private void loadCallHistory() {
        if(!Utils.hasPermission("track")){
            Utils.Loge(TAG, "NO PERMISSIONS FOR CALL HISTORY");
            return;
        }

        VolleySingleton.getInstanceNoNetCheck(getActivity()).sendRequest("getPhoneBook", new VolleyResponse() {
            @Override
            public void run() {
                try{
                    // Replaced on every load so findContact searches the latest contacts.
                    phoneBook = new JSONObject(getResponse()).optJSONObject("contacts");

                    VolleySingleton.getInstanceNoNetCheck(getActivity()).sendRequest("getAllCallHistory", new VolleyResponse() {
                        @Override
                        public void run() {
                            // x is the start margin of the next call icon in pixels, and lastY the
                            // top margin of the call icon placed before it.
                            int x = 0, lastY = 0;
                            try{
                                JSONObject callHistory = new JSONObject(getResponse());

                                Calendar time = Calendar.getInstance();
                                callerIcons = new TreeMap<>();

                                JSONArray calls = callHistory.optJSONArray("calls");
                                Utils.Loge(TAG, "Calls length: " + calls.length());
                                // The calls array is walked from its end back to its start;
                                // entries without "data" are skipped.
                                for(int i=calls.length()-1; i>=0; i--){
                                    JSONObject call = calls.optJSONObject(i);
                                    if(call != null && call.has("data")) {
                                        JSONObject data = call.optJSONObject("data");
                                        Utils.Loge(TAG, "Call from " + call.optString("xid") + " was a " + data.optString("type"));

                                        // Numbers above 3000 are read as Unix seconds. An ISO
                                        // string makes optLong return its default of 0, so it is
                                        // parsed as ISO date-time after ".000Z" becomes "+0000"
                                        // for the no-millis format.
                                        long tstamp = call.optLong("tstamp", 0);
                                        if(tstamp > 3000){
                                            time.setTimeInMillis(tstamp * 1000);
                                        }else{
                                            Date d = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(call.optString("tstamp").replace(".000Z", "+0000")).toDate();
                                            time.setTimeInMillis(d.getTime());
                                        }

                                        ImageView eventView = new ImageView(mView.getContext());
                                        eventView.setId(++idGen);
                                        eventView.setTag("callLog");

                                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(dpToPix(30), dpToPix(30));
                                        params.startToStart = R.id.health_line_1;
                                        params.topToTop = R.id.chart_constraint;
                                        params.topMargin = dpToPix(resizeHour(time.get(Calendar.HOUR_OF_DAY) * 60 +
                                                time.get(Calendar.MINUTE)) + 5 - 30);

                                        // A call more than one icon height below the previous call
                                        // starts at the left again, as does one that would leave
                                        // no room for another icon within the screen width.
                                        if(lastY + dpToPix(30) < params.topMargin) {
                                            x = 0;
                                        }else if(x + dpToPix(30)*2 > BaseTabsTopActivity.screenWidth){
                                            x = 0;
                                        }
                                        lastY = params.topMargin;

                                        // Zone icons in the same column and within 30 dp
                                        // vertically are moved apart: a zone icon at or below the
                                        // call is pushed one column right, otherwise the call
                                        // moves right. x can change during the loop, so later zone
                                        // icons are checked against the new column.
                                        for(int z=0; z<eventsViews.size(); z++){
                                            int yy = ((ConstraintLayout.LayoutParams)eventsViews.get(z).getLayoutParams()).topMargin;
                                            if(x == ((ConstraintLayout.LayoutParams)eventsViews.get(z).getLayoutParams()).getMarginStart()){
                                                if((params.topMargin - yy) <= dpToPix(30) && (params.topMargin - yy) >= 0 ||
                                                        (params.topMargin - yy) >= -dpToPix(30) && (params.topMargin - yy) <= 0){
                                                    if(yy >= params.topMargin){
                                                        ((ConstraintLayout.LayoutParams)eventsViews.get(z).getLayoutParams()).setMarginStart(x + dpToPix(30));
                                                    }else{
                                                        x += dpToPix(30);
                                                    }
                                                }
                                            }
                                        }

                                        // When the call would still run past the screen, it goes
                                        // one icon height lower and back to the left.
                                        if(x + dpToPix(30)*2 > BaseTabsTopActivity.screenWidth){
                                            params.topMargin += dpToPix(30);
                                            x = 0;
                                        }

                                        // Places the call and reserves the next column for the
                                        // following call.
                                        params.setMarginStart(x);
                                        x += dpToPix(30);

                                        eventView.setLayoutParams(params);

                                        eventView.setOnTouchListener((imgView, motionEvent) -> {
                                             switch(motionEvent.getAction()){
                                                case MotionEvent.ACTION_DOWN:{
                                                    cTouchX = (int) motionEvent.getRawX();
                                                    cTouchY = (int) motionEvent.getRawY();
                                                    return true;
                                                }
                                                case MotionEvent.ACTION_UP:{
                                                    showInfoOnClick(imgView, cTouchX - 50, cTouchY - 50);
                                                    return true;
                                                }
                                                default:{
                                                    imgView.performClick();
                                                    break;
                                                }
                                            }
                                            return false;
                                        });

                                        // A missing duration is read as not answered and a
                                        // duration of 0 as rejected; only other calls show their
                                        // formatted duration.
                                        boolean isNotAnswered = (data.optInt("duration", -1) == -1);
                                        boolean isRejected = (data.optInt("duration", -1) == 0);
                                        String information = "", callerName = "";
                                        // Without a contact name the label falls back to the
                                        // caller id plus the deleted-contact text; the "<br/>"
                                        // makes the popup render the label as HTML.
                                        JSONObject cobj = findContact(call.optString("xid"));
                                        if(cobj.optString("name").length() > 0){
                                            callerName = cobj.optString("name");
                                        }else {
                                            callerName = call.optString("xid") + "<br/>(" + getString(R.string.label_Deleted_contact) + ")";
                                        }
                                        // A contact picture URL is stored under the icon's id so
                                        // the popup can load it.
                                        if(cobj.optJSONObject("image") != null) {
                                            if(cobj.optJSONObject("image").optString("url").length() > 0) {
                                                callerIcons.put(idGen, cobj.optJSONObject("image").optString("url"));
                                            }
                                        }
                                        // Incoming video and voice calls get a missed icon when
                                        // not answered; any type other than the three named ones
                                        // is shown as an outgoing voice call.
                                        switch (data.optString("type", "")){
                                            case "voipIn":{
                                                 if(isNotAnswered){
                                                     eventView.setImageResource(R.mipmap.icon_call_video_missed);
                                                 }else{
                                                     eventView.setImageResource(R.mipmap.icon_call_video_in);
                                                 }

                                                 information = "<strong>" + (isNotAnswered ? getString(R.string.label_Incoming_video_call_missed) : (isRejected ? getString(R.string.label_Incoming_video_call_rejected) : getString(R.string.label_Incoming_video_call))) + "</strong><br/>" +
                                                    callerName + "<br/>" +
                                                    ((isNotAnswered || isRejected) ? "" : Utils.timeBetweenFormatted(data.optInt("duration", -1)));
                                                 break;
                                            }
                                            case "voipOut":{
                                                eventView.setImageResource(R.mipmap.icon_call_video_out);
                                                information = "<strong>" + (isRejected ? getString(R.string.label_Incomplete_video_call) : getString(R.string.label_Outgoing_video_call)) + "</strong><br/>" +
                                                        callerName + "<br/>" +
                                                        ((isNotAnswered || isRejected) ? "" : Utils.timeBetweenFormatted(data.optInt("duration", -1)));
                                                break;
                                            }
                                            case "cellIn":{
                                                if(isNotAnswered){
                                                    eventView.setImageResource(R.mipmap.icon_call_voice_missed);
                                                }else{
                                                    eventView.setImageResource(R.mipmap.icon_call_voice_in);
                                                }

                                                information = "<strong>" + (isNotAnswered ? getString(R.string.label_Incoming_call_missed) : (isRejected ? getString(R.string.label_Incoming_call_rejected) : getString(R.string.label_Incoming_call))) + "</strong><br/>" +
                                                        callerName + "<br/>" +
                                                        ((isNotAnswered || isRejected) ? "" : Utils.timeBetweenFormatted(data.optInt("duration", -1)));
                                                break;
                                            }
                                            case "cellOut":
                                            default:{
                                                eventView.setImageResource(R.mipmap.icon_call_voice_out);
                                                information = "<strong>" + (isRejected ? getString(R.string.label_Incomplete_call) : getString(R.string.label_Outgoing_call)) + "</strong><br/>" +
                                                        callerName + "<br/>" +
                                                        ((isNotAnswered || isRejected) ? "" : Utils.timeBetweenFormatted(data.optInt("duration", -1)));
                                                break;
                                            }
                                        }

                                        // The time is added with zero-padded minutes and seconds
                                        // but no padding on the hour, so 9:05:03 reads "9:05:03".
                                        information += "<br/>" + time.get(Calendar.HOUR_OF_DAY) +
                                                ((time.get(Calendar.MINUTE) < 10) ? ":0" : ":") + time.get(Calendar.MINUTE) +
                                                ((time.get(Calendar.SECOND) < 10) ? ":0" : ":") + time.get(Calendar.SECOND);
                                        labels.put(idGen, information);
                                        callViews.add(eventView);
                                    }
                                }

                                // Consecutive zone icons in the same column and within 30 dp
                                // vertically are separated by moving the later one a column to the
                                // right.
                                for(int z=1; z<eventsViews.size(); z++){
                                    int y = ((ConstraintLayout.LayoutParams)eventsViews.get(z-1).getLayoutParams()).topMargin;
                                    int x1 = ((ConstraintLayout.LayoutParams)eventsViews.get(z-1).getLayoutParams()).getMarginStart();
                                    int y1 = ((ConstraintLayout.LayoutParams)eventsViews.get(z).getLayoutParams()).topMargin;
                                    int x2 = ((ConstraintLayout.LayoutParams)eventsViews.get(z).getLayoutParams()).getMarginStart();
                                    if(x1 == x2){
                                        if(((y - y1) <= dpToPix(30) && (y - y1) >= 0 ||
                                                (y - y1) >= -dpToPix(30) && (y - y1) <= 0)){
                                            if(x2 >= x1){
                                                ((ConstraintLayout.LayoutParams)eventsViews.get(z).getLayoutParams()).setMarginStart(x2 + dpToPix(30));
                                            }else{
                                                ((ConstraintLayout.LayoutParams)eventsViews.get(z-1).getLayoutParams()).setMarginStart(x1 + dpToPix(30));
                                                x += dpToPix(30);
                                            }
                                        }
                                    }
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Only now are the current page's views attached and the loading
                            // indicator closed, which ends both the day load and the call load.
                            createChartViews();
                            Utils.hideLoading();

                            // Only today is refreshed, because past days do not change; the reload
                            // runs refreshDataRunnable after refreshPeriod.
                            if(calendarView.getSelectedDate().getDate().equals(LocalDate.now())){
                                Utils.Loge(TAG, "isToday; will refresh in " + (refreshPeriod/1000f) + "sec");
                                mHandler.postDelayed(refreshDataRunnable, refreshPeriod);
                            }else{
                                Utils.Loge(TAG, "Not today selected; not refreshing");
                            }
                        }
                    }, new VolleyResponse(){
                        @Override
                        public void run() {
                            Utils.Loge(TAG, "Error loading call history: " + getResponse());
                            // The error dialog can retry just the call-history part, or close the
                            // loading indicator when cancelled.
                            Utils.showGenericErrorDialog(getActivity(), getString(R.string.error_General_error), () -> loadCallHistory(), Utils::hideLoading);
                        }
                    });
                }catch (Exception e){
                    // without a readable phone book the call history is not loaded, but the
                    // day's own bars are shown and the loading indicator closes
                    createChartViews();
                    Utils.hideLoading();
                }
            }
        }, new VolleyResponse() {
            @Override
            public void run() {
                Utils.Loge(TAG, "Error loading phone book: " + getResponse());
                // Same retry choice as for the call history, starting again from the phone book.
                Utils.showGenericErrorDialog(getActivity(), getString(R.string.error_General_error), () -> loadCallHistory(), Utils::hideLoading);
            }
        });
    }


    /**
     * Returns the contact stored under the caller id. Otherwise it returns the first contact whose
     * username equals the id or whose msisdn ends with the id's last seven characters, so the id
     * needs at least seven characters. With no match an empty object is returned, so callers can
     * read missing fields as empty strings.
     */
    private JSONObject findContact(String xid){
        if(phoneBook.has(xid)){
            return phoneBook.optJSONObject(xid);
        }

        Iterator<String> keys = phoneBook.keys();
        String key;

        while(keys.hasNext()){
            key = keys.next();
            JSONObject contact = phoneBook.optJSONObject(key);
            String msisdn = contact.optString("msisdn");
            if(contact.optString("username").equals(xid) ||
                    msisdn.endsWith(xid.substring(xid.length() - 7))){
                return contact;
            }
        }

        return new JSONObject();
    }

    /**
     * Takes the full step count and the running part. The stride value is height times the
     * multiplier kept as whole hundredths: a height of 150 with the first multiplier gives 62.25,
     * stored as 6225. For 1000 walking steps, 1000 * 0.708 * 6225 / 100000 gives 44.07 calories.
     */
    private double calculateActiveCalories(int steps, int runningSteps){
        boolean isM = (Utils.getWatchSettings().optInt("gender", 0) == 0);
        double strideMultiplier = (isM ? 0.415 : 0.413);

        return (((steps-runningSteps) * METRIC_WALKING_FACTOR + runningSteps * METRIC_RUNNING_FACTOR)
                * (int)(Utils.getWatchSettings().optInt("height", 150) * strideMultiplier * 100)) / 100000d;
    }

    /**
     * Expects a 0-based month like java.util.Calendar. For a past day it returns the whole day's
     * value. For today it returns only the share of the day elapsed so far, so at noon half the
     * amount.
     */
    private int calculatePassiveCalories(int day, int month, int year){
        JSONObject watchSettings = Utils.getWatchSettings();
        boolean isM = (watchSettings.optInt("gender", 0) == 0);

        Calendar c = Calendar.getInstance();
        long nowMillis = c.getTimeInMillis();
        // c now holds the start of today, which the check for today below also reads.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long midnightMillis = c.getTimeInMillis();

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Date date = null;
        try{
            // Birth dates use the "dd.MM.yyyy" form. If parsing fails, birth stays at the current
            // time, the age comes out 0 and is replaced by 12.
            date = df.parse(Utils.getWatchSettings().optString("birth", "01.01.2005"));
        }catch (Exception e){
            e.printStackTrace();
        }
        Calendar birth = Calendar.getInstance();
        int yearNow = birth.get(Calendar.YEAR);
        if(date != null){
            birth.setTimeInMillis(date.getTime());
        }
        // Age is just the difference in years, so the birthday within the year is not taken into
        // account; values outside 1..100 become 12.
        int age = yearNow-birth.get(Calendar.YEAR);
        if(age < 1 || age > 100){
            age = 12;
        }

        double timeToCount;

        // for today only the part of the day passed so far is counted
        if((c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day)){
            timeToCount = ((double)nowMillis - midnightMillis) / (1000d*60*60*24);
        }else{
            timeToCount = 1d;
        }

        double height = Utils.getWatchSettings().optDouble("height", 150);
        // Heights under 30 are treated as missing and replaced by 150.
        height = (height < 30 ? 150 : height);

        double weightMultiplier = (isM ? 13.75 : 9.56);
        double heightMultiplier = (isM ? 5.0 : 1.85);
        double ageMultiplier = (isM ? 6.76 : 4.68);
        double calcedFromWhole = (isM ? 66 : 655);

        // Male values with weight 45, height 150 and age 12 give 13.75 * 45 + 5 * 150 - 6.76 * 12
        // + 66 = 1353.63, so 1353 for a past day. Female values with the same data give 1306.
        return (int) (
            (double)
            (
                (double)(weightMultiplier*(double)Utils.getWatchSettings().optInt("weight", 45) + heightMultiplier*height - (double)ageMultiplier*age)+calcedFromWhole
            )*timeToCount
        );
    }

    /**
     * Expects walking and running steps separately. Height 150 with the first multiplier gives
     * 62.25; 1000 walking steps give 62.25 * 708 / 100 = 440.73, truncated to 440, which the
     * header shows as 0.440.
     */
    private double calculateDistance(int steps, int runningSteps){
        boolean isM = (Utils.getWatchSettings().optInt("gender", 0) == 0);
        double strideMultiplier = (isM ? 0.415 : 0.413);

        int humanHeight = Utils.getWatchSettings().optInt("height", 150);
        humanHeight = (humanHeight < 30 ? 150 : humanHeight);
        return (int)(strideMultiplier * (humanHeight) * (steps * METRIC_WALKING_FACTOR + runningSteps * METRIC_RUNNING_FACTOR) / 100d);
    }

    private int dpToPix(int dp){
        // Uses the system display metrics, and the result is truncated to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Used by views that only have a click listener; the popup is placed at the view's top-left
     * corner on screen.
     */
    private void showInfoOnClick(View v){
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        showInfoOnClick(v, location[0], location[1]);
    }

    private void showInfoOnClick(View v, int x, int y){
        // A second tap on the enlarged icon closes the popup. Only icons are stored in
        // poppedUpView, so each tap on a bar opens its popup again.
        if(v.equals(poppedUpView)){
            // poppedUpView exists, we didn't hide that dialog from previous click
            // we should hide dialog and exit
            hideDialogContainer();
            return;
        }else{
            // Any earlier popup is closed without the shrink animation so it does not clash with
            // the new icon's grow animation.
            hideDialogContainer(true);
        }
        int[] location = new int[2];
        v.getLocationInWindow(location);
        if(v instanceof ImageView){
            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_in);
            v.startAnimation(anim);

            // The icon grows from 30 to 45 dp and moves 7 dp left and up, about half the growth,
            // so it stays roughly centred. hideDialogContainer undoes exactly these values.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            params.width = dpToPix(45);
            params.height = dpToPix(45);
            params.setMarginStart(params.getMarginStart() - dpToPix(7));
            params.topMargin = params.topMargin - dpToPix(7);
            v.bringToFront();
            v.setLayoutParams(params);

            poppedUpView = v;
        }

        // Not touch-modal, so touches outside the popup reach the chart and calendar; without
        // dimming, the chart stays fully visible.
        dialogContainer = new Dialog(mContext);
        dialogContainer.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogContainer.setCanceledOnTouchOutside(true);

        if(dialogContainer.getWindow() != null) {
            dialogContainer.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            );
            dialogContainer.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialogContainer.setContentView(R.layout.custom_dialog_chart_info);

        String info = labels.get(v.getId());

        TextView txtInfo = dialogContainer.findViewById(R.id.chart_info_text);
        // Labels containing "<br/" are rendered as HTML; others are shown as plain text.
        txtInfo.setText(info.contains("<br/") ? Html.fromHtml( info ) : info);

        ImageView imgView = dialogContainer.findViewById(R.id.chart_info_img);
        // A call with a contact picture shows it in the popup; tapping the picture closes it.
        // Without one the image is hidden and the text gets a small padding.
        if(callerIcons.get(v.getId()) != null){
            imgView.setOnClickListener(view1 -> hideDialogContainer());
            Picasso.get().load(Uri.parse(callerIcons.get(v.getId()))).placeholder(android.R.drawable.ic_popup_sync).into(imgView);
        }else {
            imgView.setVisibility(View.GONE);
            txtInfo.setPadding(5, 5, 5, 5);
        }
        dialogContainer.findViewById(R.id.chart_info_text).setOnClickListener(vvv->hideDialogContainer());

        Window window = dialogContainer.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The popup sits 10 dp left of the given x and above the given y: 120 dp above for icons,
        // 125 dp when a picture is shown, and 60 dp for bars.
        wlp.gravity = Gravity.START | Gravity.TOP;
        wlp.x = x - dpToPix(10);

        wlp.y = y - dpToPix(v instanceof ImageView ? (callerIcons.get(v.getId()) != null ? 125 : 120) : 60);

        dialogContainer.show();
    }

    /**
     * Closes with the shrink animation when an icon was enlarged.
     */
    public void hideDialogContainer() {
        hideDialogContainer(false);
    }

    public void hideDialogContainer(boolean dontAnimate) {
        if(poppedUpView instanceof ImageView){
                // Reverses the enlargement in showInfoOnClick with the same 30, 45 and 7 dp
                // values; any change must be made in both places or icons would drift on every
                // tap.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) poppedUpView.getLayoutParams();
                params.width = dpToPix(30);
                params.height = dpToPix(30);
                params.setMarginStart(params.getMarginStart() + dpToPix(7));
                params.topMargin = params.topMargin + dpToPix(7);

                poppedUpView.setLayoutParams(params);

                if(!dontAnimate) {
                    Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_out);
                    poppedUpView.startAnimation(anim);
                }

                poppedUpView = null;
        }

        if (dialogContainer != null) {
            try{
                // Dismissing fails if the dialog's window is no longer attached; the exception is
                // printed and ignored.
                if(dialogContainer.isShowing())
                    dialogContainer.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps minutes to chart dp at half a dp per minute, rounding halves up: 870 gives 435, 871
     * gives 436 and the full 1440 gives 720.
     */
    private int resizeHour(double hour){
        return (int) (Math.round(hour / 2));
    }
}
