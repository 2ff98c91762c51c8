/*
 * Shows a tracked device's location history for one calendar day on a map, and lets the user edit
 * two circular safe zones (ids 2 and 3) and a speed limit (id 4) that are sent to a server.
 * onCreateView wires the controls, starts the asynchronous map load and requests the selected day.
 * The response fills locationHistory, which displayLocationHistory draws together with the enabled
 * safe-zone circles, first thinning it through filterCloseLocations when the magnet is on. The
 * editors share editedSafeZoneID and editedSafeZone with saveEditedSafeZone, which stores the zone
 * locally only after the server accepts it. The replay control adds one marker per Handler tick,
 * and broadcasts to "aHistoryFragment" trigger reloads.
 */
package com.weldalia.mykijunior.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.items.LocationHistoryItem;
import com.weldalia.mykijunior.items.SafeZone;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

public class HistoryFragment extends Fragment{
    private static final String TAG = "HistoryFGMT";
    public static final String vendor = "google";
    private View mView;
    /**
     * The history map stays null until the map-ready callback in onCreateView runs, so code that
     * draws on it checks for null first. szMap belongs to the safe-zone editor dialog and is set
     * only once that dialog's map has loaded.
     */
    private GoogleMap gMap;
    private GoogleMap szMap;
    private Context mContext;
    private MaterialCalendarView calendarView;
    /**
     * When true, displayLocationHistory thins the points with filterCloseLocations. The value is
     * persisted under "mMagnetEnabled".
     */
    private boolean magnetOn = true;
    /**
     * Replaced on each successful fetch. filterCloseLocations swaps in a shorter list, so the
     * thinning lasts until the next fetch.
     */
    private ArrayList<LocationHistoryItem> locationHistory = new ArrayList<>();
    /**
     * Delays in milliseconds between replay frames, indexed by animationSpeed: index 0 gives 1000
     * ms, 1 gives 500 ms and 2 gives 150 ms.
     */
    private int [] animationIntervals = new int [] { 1000, 500, 150 };
    /**
     * -1 means the replay is stopped. 0 to 2 selects the delay in animationIntervals.
     */
    private int animationSpeed = -1;
    private ImageView ivMagnet, ivReplay, ivSafeZone1, ivSafeZone2;
    private ToggleButton tbSafeZone1, tbSafeZone2, tbSpeedLimit;
    private TextView tvSafeZone1, tvSafeZone2, tvSpeedLimit;
    /**
     * Index of the last point drawn by the replay. It is -1 before the first frame.
     */
    private int animationFrame = -1;
    /**
     * Working copy of the zone being edited, shared by the editors, saveEditedSafeZone and its
     * response callbacks. Ids 2 and 3 are the two safe zones and 4 is the speed limit.
     */
    private SafeZone editedSafeZone;
    /**
     * safeZoneCircleRadius is in metres, as CircleOptions.radius expects, and
     * drawSafeZoneMapCircle keeps it between 50 and 5000.
     */
    private int editedSafeZoneID = 0, safeZoneCircleRadius = 100;
    /**
     * Posts the replay frames. It is bound to the looper of the thread that creates the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept so that a second editor is not opened while one is showing, and so that
     * saveEditedSafeZone can read the zone name from its text field.
     */
    private Dialog safeZoneEditor = null;
    /**
     * ARGB colours used for both the editor circle and the circles on the history map.
     */
    private int szCircleFillColour = Color.parseColor("#442A85C0");
    private int szCircleStrokeColour = Color.parseColor("#ff2A85C0");
    /**
     * A view that is never attached to the screen and is reused for every marker. Its background
     * image is swapped, then the view is rendered to a bitmap.
     */
    private View rlCustomMarker;
    private ImageView ivMarkerBackground;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public HistoryFragment(){

    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * mContext is used by almost every method. It is cleared in onDetach so that late network
     * callbacks find null and return early.
     */
    @Override
    public void onAttach(Context context) {
        Utils.Loge (TAG, "onAttach()");
        mContext = context;
        super.onAttach(mContext);
    }

    @Override
    public void onDetach() {
        Utils.Loge (TAG, "onDetach()");
        try {
            mContext.unregisterReceiver(mHistoryFragmentBroadcastReceiver);
        }catch (Exception ignored){}

        // After this, getHistoryForDate and displayLocationHistory return without doing anything,
        // which covers responses that arrive after detach.
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // A running replay ends with the view it draws on.
        stopAnimation();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // If the date has changed since the calendar was set up, today is no longer the maximum.
        // The limit is then moved to today and today is selected again. calendarView is already
        // set because onCreateView runs before onResume.
        if (!calendarView.getMaximumDate().equals(CalendarDay.today())) {
            calendarView.state().edit()
                    .setMaximumDate(LocalDate.now())
                    .commit();

            calendarView.setCurrentDate(LocalDate.now());
            calendarView.setSelectedDate(LocalDate.now());
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.Loge (TAG, "onCreateView()");
        // Registered here and unregistered in onDetach. The catch there covers the case where
        // onCreateView never ran, in which case unregistering throws. Not exported, so only this
        // app's broadcasts reach it.
        ContextCompat.registerReceiver(mContext, mHistoryFragmentBroadcastReceiver, new IntentFilter("aHistoryFragment"), ContextCompat.RECEIVER_NOT_EXPORTED);
        mView = inflater.inflate(R.layout.fragment_history, container, false);

        ivMagnet = mView.findViewById(R.id.iv_magnet);
        // The selected day is fetched again rather than only redrawn. A previous filtering pass
        // replaced locationHistory, so turning the magnet off needs the full point list from the
        // server.
        mView.findViewById(R.id.rl_magnet_button).setOnClickListener(v -> {
            magnetOn = !magnetOn;
            Preferences.put(mContext, "mMagnetEnabled", magnetOn);
            ivMagnet.setImageResource(magnetOn ? R.drawable.magnet_on : R.drawable.magnet_off);
            getHistoryForDate(calendarView.getSelectedDate(), true);
        });
        // Defaults to on when nothing is stored.
        magnetOn = Preferences.getBoolean(mContext, "mMagnetEnabled", true);
        ivMagnet.setImageResource(magnetOn ? R.drawable.magnet_on : R.drawable.magnet_off);

        ivReplay = mView.findViewById(R.id.iv_replay);
        mView.findViewById(R.id.rl_replay_button).setOnClickListener(view -> {
            // Replay is only offered when the last fetch returned at least one usable point.
            if (locationHistory.size() > 0)
                toggleAnimationState();
        });

        // Safe Zone 1
        mView.findViewById(R.id.rl_safe_zone_1).setOnClickListener(view -> showSafeZoneEditor(2));
        // Safe Zone 2
        mView.findViewById(R.id.rl_safe_zone_2).setOnClickListener(view -> showSafeZoneEditor(3));
        // Speed Limit
        mView.findViewById(R.id.rl_speed_limit).setOnClickListener(view -> showSpeedLimitEditor());

        ivSafeZone1 = mView.findViewById(R.id.iv_safe_zone_1);
        ivSafeZone2 = mView.findViewById(R.id.iv_safe_zone_2);

        tbSafeZone1 = mView.findViewById(R.id.tb_safe_zone_1);
        tbSafeZone2 = mView.findViewById(R.id.tb_safe_zone_2);
        tbSpeedLimit = mView.findViewById(R.id.tb_speed_limit);

        tvSafeZone1 = mView.findViewById(R.id.tv_safe_zone_1);
        tvSafeZone2 = mView.findViewById(R.id.tv_safe_zone_2);
        tvSpeedLimit = mView.findViewById(R.id.tv_speed_limit);

        LayoutInflater infalInflater = (LayoutInflater) Objects.requireNonNull(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated without a parent because the view is only rendered into marker bitmaps, never
        // shown.
        rlCustomMarker = infalInflater.inflate(R.layout.custom_history_marker, null);
        ivMarkerBackground = rlCustomMarker.findViewById(R.id.marker_background);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map);
        // This callback runs once the map is ready. It sets gMap, so history drawn before this
        // point was skipped and is drawn here instead.
        supportMapFragment.getMapAsync(googleMap -> {
            gMap = googleMap;
            gMap.setBuildingsEnabled(true);
            // The catch keeps the rest of the callback running if the call throws a
            // SecurityException.
            try {
                gMap.setMyLocationEnabled(false);
            } catch (SecurityException ignored) {
            }

            // The last map position is stored as strings, parsed back with Double.valueOf, and
            // shown at zoom 6 with no tilt.
            if (Preferences.contains(mContext, "lastMapLatitude") &&
                    Preferences.contains(mContext, "lastMapLongitude")) {
                LatLng position = new LatLng(Double.valueOf(Preferences.getString(mContext, "lastMapLatitude", "0")),
                        Double.valueOf(Preferences.getString(mContext, "lastMapLongitude", "0")));

                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newCameraPosition(new CameraPosition.Builder()
                                .target(position)
                                .tilt(0.0f)
                                .zoom(6f).build());

                gMap.moveCamera(cameraUpdate);
            }
            // The loading indicator is hidden once the map is ready, and any points fetched
            // before it are drawn now.
            Utils.hideLoading();
            displayLocationHistory(true);
        });

        // Capping the maximum date at today keeps future days from being selected. Weeks start on
        // Monday.
        calendarView = mView.findViewById(R.id.cvCalendar);
            calendarView.setCurrentDate(LocalDate.now());
            calendarView.setSelectedDate(LocalDate.now());
            calendarView.state().edit()
                    .setMaximumDate(LocalDate.now())
                    .setFirstDayOfWeek(DayOfWeek.MONDAY)
                    .commit();
            // Gives today's cell a red translucent oval. It compares each day with
            // CalendarDay.today() at the time the cell is decorated.
            DayViewDecorator todayDecorator = new DayViewDecorator() {
                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    if (day.equals(CalendarDay.today())) return true;
                    else return false;
                }

                @Override
                public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_oval_red_transparent));
            }
        };
        calendarView.addDecorator(todayDecorator);
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            // Only selections trigger a fetch. Deselection events are ignored.
            if (selected)
                getHistoryForDate(date, true);
        });
        // This can run before the map is ready. displayLocationHistory returns early while gMap is
        // null, but the fetched points stay in locationHistory for the map-ready callback.
        getHistoryForDate(calendarView.getSelectedDate(), true);

        return mView;
    }

    // updates the safe zone and speed limit buttons from the stored settings
    private void setSafeZoneButtonInfo() {
        // Called from the broadcast receiver, after a successful save, and when a toggle is
        // refused or an editor is cancelled, so the buttons show the stored values again.
        Utils.Loge (TAG, Utils.getSafeZone(4, mContext).toString());

        // A zone counts as defined when its latitude is not zero. An undefined zone shows no
        // icon, because resource 0 clears the image.
        if (Math.abs(Utils.getSafeZone(2, mContext).getLat()) > 0){
            // Sound profile codes are 0 general, 1 vibration and 2 silent. Any other value shows
            // the general icon.
            switch (Utils.getSafeZone(2, mContext).getSoundProfile()){
                case 2: // silent
                    ivSafeZone1.setImageResource(R.drawable.ap_silent);
                    break;
                case 1: // vibration
                    ivSafeZone1.setImageResource(R.drawable.ap_vibrate);
                    break;
                case 0: // general
                default:
                    ivSafeZone1.setImageResource(R.drawable.ap_general);
            }
        }
        else{
            ivSafeZone1.setImageResource(0);
        }

        if (Math.abs(Utils.getSafeZone(3, mContext).getLat()) > 0){
            switch (Utils.getSafeZone(3, mContext).getSoundProfile()){
                case 2: // silent
                    ivSafeZone2.setImageResource(R.drawable.ap_silent);
                    break;
                case 1: // vibration
                    ivSafeZone2.setImageResource(R.drawable.ap_vibrate);
                    break;
                case 0: // general
                default:
                    ivSafeZone2.setImageResource(R.drawable.ap_general);
            }
        }
        else{
            ivSafeZone2.setImageResource(0);
        }
        // The toggles reflect the stored enabled flags, which undoes any click whose change was
        // not saved.
        tbSafeZone1.setChecked(Utils.getSafeZone(2, mContext).isEnabled());
        tbSafeZone2.setChecked(Utils.getSafeZone(3, mContext).isEnabled());
        tbSpeedLimit.setChecked(Utils.getSafeZone(4, mContext).isEnabled());

        // setOnClickListener replaces the previous listener, so calling this method repeatedly
        // does not stack handlers. By the time the click runs, the toggle has already flipped, so
        // isChecked is the requested new state.
        tbSafeZone1.setOnClickListener(view -> {
            enableDisableSafeZone(2, ((ToggleButton) view).isChecked());
        });
        tbSafeZone2.setOnClickListener(view -> {
            enableDisableSafeZone(3, ((ToggleButton) view).isChecked());
        });
        tbSpeedLimit.setOnClickListener(view -> {
            enableDisableSafeZone(4, ((ToggleButton) view).isChecked());
        });

        tvSafeZone1.setText(Utils.getSafeZone(2, mContext).getName());
        tvSafeZone2.setText(Utils.getSafeZone(3, mContext).getName());
        // The label is only changed when a positive speed is stored. Otherwise it keeps its
        // current text.
        if (Utils.getSafeZone(4, mContext).getSpeed() > 0)
            tvSpeedLimit.setText(getString(R.string.label_Speed_limit_value, Utils.getSafeZone(4, mContext).getSpeed()));
    }

    private void showSpeedLimitEditor(){
        if (!Utils.hasPermission("modify"))
            return;

        editedSafeZoneID = 4;
        editedSafeZone = Utils.getSafeZone(4, mContext);

        // SpeedLimits (labels) and SpeedLimitValues (numbers) are parallel arrays. The index of
        // the stored speed preselects its label, for example the third value preselects index 2.
        // If no value matches, index 0 is preselected.
        int[] sLimitValues = getResources().getIntArray(R.array.SpeedLimitValues);
        int currentSLSpeed = editedSafeZone.getSpeed();
        int currentSLIndex = 0, index = 0;
        for(int speed : sLimitValues){
            if (speed == currentSLSpeed)
                currentSLIndex = index;
            index ++;
        }

        new AlertDialog.Builder(mContext)
                .setSingleChoiceItems(R.array.SpeedLimits, currentSLIndex, (dialog, which) -> {
                    // Choosing an item only changes the working copy. Nothing is sent until
                    // ACTIVATE is pressed.
                    editedSafeZone.setSpeed(sLimitValues[which]);
                    Utils.Loge(TAG,"New speed limit: " + editedSafeZone.getSpeed());
                })
                .setTitle(R.string.label_Speed_limit)
                .setPositiveButton(R.string.button_ACTIVATE, (dialog1, which1) -> {
                    editedSafeZone.setEnabled(true);
                    // No safe-zone dialog is involved here, so saveEditedSafeZone keeps the zone's
                    // current name.
                    saveEditedSafeZone();
                })
                .create()
                .show();
    }

    private void showSafeZoneEditor (int safeZone) {
        // Only the two map-based zones can be edited here. The speed limit has its own editor.
        if (! (safeZone == 2 || safeZone == 3))
            return;

        if (!Utils.hasPermission("modify"))
            return;

        this.editedSafeZoneID = safeZone;
        editedSafeZone = Utils.getSafeZone(safeZone, mContext);
        Utils.Loge(TAG,"Editing safe zone [" + editedSafeZoneID + "]: " + editedSafeZone.toString());

        if (safeZoneEditor != null && safeZoneEditor.isShowing())
            return;

        safeZoneEditor = new Dialog(Objects.requireNonNull(getActivity()), R.style.DialogTheme);
        safeZoneEditor.setContentView(R.layout.custom_dialog_safe_zone_editor);
        Objects.requireNonNull(safeZoneEditor.getWindow()).getAttributes().gravity = Gravity.CENTER;

        // Unnamed zones get "Safe zone 1" or "Safe zone 2" depending on the id.
        String safeZoneDefaultName = getString(editedSafeZoneID == 2 ? R.string.label_Safe_zone_1 : R.string.label_Safe_zone_2);
        if (!editedSafeZone.hasName()) {
            editedSafeZone.setName(safeZoneDefaultName);
        }
        // The stored radius is the starting value. drawSafeZoneMapCircle clamps it on the first
        // draw.
        safeZoneCircleRadius = editedSafeZone.getRadius();

        LatLng markerPosition;
        // A stored centre is used only when neither coordinate is zero. Otherwise the editor
        // opens on the last map position, and failing that on a fixed default.
        if (Math.abs(editedSafeZone.getLat()) > 0 && Math.abs(editedSafeZone.getLon()) > 0) {
            double w_lat = editedSafeZone.getLat();
            double w_lon = editedSafeZone.getLon();
            markerPosition = new LatLng(w_lat, w_lon);
        } else if (Preferences.contains(mContext, "lastMapLatitude") &&
                    Preferences.contains(mContext, "lastMapLongitude")){
            double last_lat = Double.valueOf(Preferences.getString(mContext, "lastMapLatitude", "0"));
            double last_lon = Double.valueOf(Preferences.getString(mContext, "lastMapLongitude", "0"));
            markerPosition = new LatLng(last_lat, last_lon);
        } else {
            // fallback position when nothing else is known
            markerPosition = new LatLng(42.6974612, 23.3145353);
        }

        // dismiss does not fire the cancel listener set below. setSafeZoneButtonInfo therefore
        // runs for back-button or outside-touch cancels only.
        safeZoneEditor.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
            safeZoneEditor.dismiss();
        });
        // Moves to the details page, which replaces this dialog's content rather than opening a
        // new dialog.
        safeZoneEditor.findViewById(R.id.btn_next).setOnClickListener(view -> {
            showSafeZoneDetails();
        });
        safeZoneEditor.findViewById(R.id.btn_zoom_in).setOnClickListener(view -> {
            // Each press grows or shrinks the radius by 10 m. drawSafeZoneMapCircle then clamps
            // it, so 50 − 10 = 40 becomes 50 again.
            safeZoneCircleRadius += 10;
            drawSafeZoneMapCircle();
        });
        safeZoneEditor.findViewById(R.id.btn_zoom_out).setOnClickListener(view -> {
            safeZoneCircleRadius -= 10;
            drawSafeZoneMapCircle();
        });

        safeZoneEditor.setCanceledOnTouchOutside(true);
        safeZoneEditor.setOnCancelListener(dialog -> {
            Utils.Loge(TAG, "SafeZoneEditor canceled");
            setSafeZoneButtonInfo();
        });
        safeZoneEditor.show();

        // No fragment owns this MapView inside a plain Dialog, so its lifecycle calls are made by
        // hand here, after the maps library has been initialised.
        MapsInitializer.initialize(getActivity());
        MapView mapView = safeZoneEditor.findViewById(R.id.safe_zone_map);
        mapView.onCreate(safeZoneEditor.onSaveInstanceState());
        mapView.onResume();
        mapView.getMapAsync(googleMap -> {
            szMap = googleMap;

            try {
                // The catch keeps the rest of the callback running when location permission is
                // missing and the call throws a SecurityException.
                szMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // Every camera move redraws the circle, so the zone centre always follows the map's
            // centre under the fixed pin.
            szMap.setOnCameraMoveListener(this::drawSafeZoneMapCircle);

            // Opens at zoom 17 on the chosen start point, then draws the first circle.
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newCameraPosition(new CameraPosition.Builder()
                            .target(markerPosition)
                            .tilt(0.0f)
                            .zoom(17f).build());

            szMap.moveCamera(cameraUpdate);
            drawSafeZoneMapCircle();
        });
    }

    /**
     * Clears the editor map, clamps the radius to the range 50 to 5000 m (for example 5010 becomes
     * 5000), and writes both the radius and the current camera target into the working copy. The
     * zone saved is therefore whatever was centred at the last redraw.
     */
    private void drawSafeZoneMapCircle() {
        szMap.clear();
        if (safeZoneCircleRadius < 50)
            safeZoneCircleRadius = 50;
        if (safeZoneCircleRadius > 5000) {
            safeZoneCircleRadius = 5000;
        }
        editedSafeZone.setRadius(safeZoneCircleRadius);
        editedSafeZone.setCenter(szMap.getCameraPosition().target);
        szMap.addCircle(new CircleOptions()
                .center(szMap.getCameraPosition().target)
                .radius(safeZoneCircleRadius)
                .fillColor(szCircleFillColour)
                .strokeColor(szCircleStrokeColour)
                .strokeWidth(1f)
                .clickable(true)
                .zIndex(10f));
    }

    private void showSafeZoneDetails() {
        if (safeZoneEditor != null && safeZoneEditor.isShowing()) {
            // After this, findViewById on the dialog finds views from the details layout. The map
            // and its buttons are gone, and btn_cancel is bound again for the new layout.
            safeZoneEditor.setContentView(R.layout.custom_dialog_safe_zone_details);

            ((EditText) safeZoneEditor.findViewById(R.id.et_name)).setText(editedSafeZone.getName());
            switch (editedSafeZone.getSoundProfile()) {
                case 1: // vibration
                    ((RadioButton) safeZoneEditor.findViewById(R.id.rb_vibration)).setChecked(true);
                    break;
                case 2: // silent
                    ((RadioButton) safeZoneEditor.findViewById(R.id.rb_silent)).setChecked(true);
                    break;
                case 0: // general
                default:
                    ((RadioButton) safeZoneEditor.findViewById(R.id.rb_general)).setChecked(true);
            }
            ((RadioGroup) safeZoneEditor.findViewById(R.id.rg_sound_profile)).setOnCheckedChangeListener((group, checkedId) -> {
                // Each radio button writes its profile code straight into the working copy. Codes
                // match the ones used in setSafeZoneButtonInfo.
                switch (checkedId) {
                    case R.id.rb_general:
                        editedSafeZone.setSoundProfile(0);
                        break;
                    case R.id.rb_vibration:
                        editedSafeZone.setSoundProfile(1);
                        break;
                    case R.id.rb_silent:
                        editedSafeZone.setSoundProfile(2);
                        break;
                    default:
                        Log.wtf(TAG, "Chosen radio button: " + checkedId);
                        break;
                }
            });

            safeZoneEditor.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
                safeZoneEditor.dismiss();
            });
            safeZoneEditor.findViewById(R.id.btn_activate).setOnClickListener(view -> {
                // The dialog is still showing here, so saveEditedSafeZone takes the name from
                // et_name and marks the zone enabled.
                saveEditedSafeZone();
            });
        }
    }
    // activates/deactivates a safe zone or the speed limit when its toggle button is used
    private void enableDisableSafeZone(int safeZone, boolean isEnabled){
        if (!Utils.hasPermission("modify")) {
            // Refreshing the buttons turns the toggle back to its stored state, because the click
            // has already flipped it.
            setSafeZoneButtonInfo();
            return;
        }

        editedSafeZoneID = safeZone;
        editedSafeZone = Utils.getSafeZone(safeZone, mContext);
        // A map zone can only be switched by its toggle once it has a centre with both coordinates
        // non-zero. Otherwise the editor opens so the user can place it. The speed limit has no
        // centre and is switched directly.
        switch (safeZone){
            case 2:
            case 3:
                // if the safe zone is defined on the map
                if (Math.abs(editedSafeZone.getLat()) > 0 && Math.abs(editedSafeZone.getLon()) > 0) {
                    editedSafeZone.setEnabled(isEnabled);
                    saveEditedSafeZone();
                }
                // if it's empty (not yet set), show editor
                else{
                    showSafeZoneEditor(safeZone);
                }
                break;
            case 4:
                editedSafeZone.setEnabled(isEnabled);
                saveEditedSafeZone();
                break;
        }
    }

    private void saveEditedSafeZone(){
        // Saving from the open editor always takes the typed name and enables the zone, whatever
        // the toggle showed.
        if (safeZoneEditor != null && safeZoneEditor.isShowing()){
            editedSafeZone.setName(((EditText)safeZoneEditor.findViewById(R.id.et_name)).getText().toString());
            editedSafeZone.setEnabled(true);
        }
        editedSafeZone.setVolatile(false);
        Utils.Loge(TAG,"Saving safe zone ["+ editedSafeZoneID +"]: " + editedSafeZone.toString());

        // The id and the zone are handed to Utils before the request is sent. sendRequest only
        // receives the request name "setSafeZone".
        Utils.setSafeZoneIdToSend(editedSafeZoneID);
        Utils.setSafeZoneToSend(editedSafeZone);

        Utils.showLoading(getActivity());
        try {
            VolleySingleton.getInstance(getActivity())
                    .sendRequest("setSafeZone",
                            new VolleyResponse() {
                                @Override
                                public void run() {
                                    // The zone is stored locally only after the server succeeds.
                                    // The buttons and circles are then refreshed, and the map is
                                    // redrawn without moving the camera.
                                    if (safeZoneEditor != null && safeZoneEditor.isShowing()) {
                                        safeZoneEditor.dismiss();
                                    }
                                    Utils.setSafeZone(editedSafeZoneID, editedSafeZone);

                                    Utils.Loge (TAG, "Watch settings now: " + Utils.getWatchSettings().toString());

                                    setSafeZoneButtonInfo();

                                    displayLocationHistory(false);
                                    Utils.hideLoading();
                                }
                            }, new VolleyResponse() {
                                @Override
                                public void run() {
                                    // Retry calls saveEditedSafeZone again with the same working
                                    // copy and id.
                                    Utils.hideLoading();
                                    Utils.showGenericErrorDialog(getActivity(), getResponse(),
                                            () -> saveEditedSafeZone(),
                                            null);
                                }
                            });

        } catch (NoConnectionError noConnectionError) {
            // sendRequest throws NoConnectionError synchronously. The dialog offers the same save
            // as a retry.
            Utils.showNoNetworkDialog(getActivity(), () -> saveEditedSafeZone());
        }
    }

    private void getHistoryForDate (CalendarDay cd, boolean animateCamera) {
        // only load while the tracker tab is shown
        if (BaseTabsTopActivity.mTabPosition != 1)
            return;

        // Without "track" permission nothing is requested and the map keeps its current content.
        if (!Utils.hasPermission("track")) {
            Utils.Loge (TAG ,"NO PERMISSION FOR LOCATION HISTORY!");
            return;
        }
        if (cd == null || mContext == null)
            return;

        int YEAR = cd.getYear();
        // CalendarDay months count from 1 but Calendar months count from 0, so a day in March (3)
        // becomes Calendar.MARCH (2).
        int MONTH = cd.getMonth() - 1;
        int DAY = cd.getDay();
        Calendar calendar = Calendar.getInstance();
        // The range runs from local midnight to the next local midnight, both converted by
        // Utils.getUTC. add(DATE, 1) rolls over months and years, so 31 December leads to 1
        // January.
        calendar.set(YEAR, MONTH, DAY, 0, 0, 0);
        Utils.setLocationHistoryDateFrom(Utils.getUTC(calendar));
        calendar.add(Calendar.DATE, 1);
        Utils.setLocationHistoryDateTo(Utils.getUTC(calendar));

        if (!Utils.isNetworkAvailable(mContext)) {
            Utils.showNoNetworkDialog(getActivity(), () -> getHistoryForDate (cd, animateCamera));
        } else {
            // The loading indicator only appears for fetches that will also move the camera, which
            // are the user-driven ones.
            if (BaseTabsTopActivity.mTabPosition == 1 && animateCamera) {
                Utils.showLoading((Activity) mContext);
            }
            try {
                VolleySingleton.getInstance(mContext)
                        .sendRequest("getLocationHistory",
                                new VolleyResponse() {
                                    @Override
                                    public void run() {
                                        JSONObject jObj;
                                        try {
                                            // The list is cleared only after the response parses
                                            // as a JSON object, so a malformed body keeps the
                                            // previous points. A missing "locs" array leaves the
                                            // list empty.
                                            jObj = new JSONObject(getResponse());
                                            JSONArray locations = jObj.optJSONArray("locs");
                                            locationHistory.clear();
                                            for (int i = 0; locations != null && i < locations.length(); i++) {
                                                JSONObject location = locations.getJSONObject(i);
                                                // Points with accuracy of 500 or more are dropped,
                                                // so 499 is kept and 500 is skipped. Missing fields
                                                // default to 0 or an empty type.
                                                if (location.optInt("acc", 0) >= 500)
                                                    continue;
                                                LocationHistoryItem lhi = new LocationHistoryItem();
                                                lhi.setType(location.optString("type", ""));
                                                lhi.setTime(location.optLong("time", 0));
                                                lhi.setAccuracy(location.optInt("acc", 0));
                                                lhi.setLatitude(location.optDouble("lat", 0));
                                                lhi.setLongitude(location.optDouble("lon", 0));

                                                locationHistory.add(lhi);
                                            }

                                            Utils.hideLoading();

                                            displayLocationHistory(animateCamera);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Hides the indicator again once the map exists. This
                                        // covers the JSONException path, where the earlier call
                                        // was skipped. While gMap is null, the map-ready callback
                                        // hides it instead.
                                        if (gMap != null) {
                                            Utils.hideLoading();
                                        }
                                    }
                                },
                                new VolleyResponse() {
                                    @Override
                                    public void run() {
                                        // Before the map is ready, the indicator is left for the
                                        // map-ready callback to hide.
                                        if (gMap != null) {
                                            Utils.hideLoading();
                                        }
                                    }
                                });
            } catch (NoConnectionError noConnectionError) {
                Utils.showNoNetworkDialog(getActivity(), () -> getHistoryForDate (cd, animateCamera));
            }
        }
    }

    private void displayLocationHistory(boolean animateCamera){
        if (gMap == null || mContext == null) {
            return;
        }
        // Clearing removes markers and circles, so both the safe zones and the points are drawn
        // again from scratch.
        gMap.clear();

        SafeZone zone;

        zone = Utils.getSafeZone(2, mContext);
        // A zone is drawn only when it exists, is enabled and has both coordinates non-zero.
        if (zone != null && zone.isEnabled() && Math.abs(zone.getLat()) > 0 && Math.abs(zone.getLon()) > 0) {
            gMap.addCircle(new CircleOptions()
                    .center(new LatLng(zone.getLat(), zone.getLon()))
                    .radius(zone.getRadius())
                    .fillColor(szCircleFillColour)
                    .strokeColor(szCircleStrokeColour)
                    .strokeWidth(1f));
        }

        zone = Utils.getSafeZone(3, mContext);
        if (zone != null && zone.isEnabled() && Math.abs(zone.getLat()) > 0 && Math.abs(zone.getLon()) > 0) {
            gMap.addCircle(new CircleOptions()
                    .center(new LatLng(zone.getLat(), zone.getLon()))
                    .radius(zone.getRadius())
                    .fillColor(szCircleFillColour)
                    .strokeColor(szCircleStrokeColour)
                    .strokeWidth(1f));
        }

        // With no points, only the zone circles are shown and the camera stays where it is.
        if (locationHistory.size() == 0) {
            return;
        }

        // Filtering replaces locationHistory itself, so the replay and later redraws use the
        // thinned list.
        if (magnetOn)
            filterCloseLocations();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LocationHistoryItem item : locationHistory) {
            builder.include(new LatLng(item.getLatitude(), item.getLongitude()));
            // Each marker opens its info window. The Maps API shows one info window at a time, so
            // the last marker added keeps its window open.
            addMarkerForThisLocation(item, true);
        }
        // fit the camera to all markers, with padding only on wider screens
        if (animateCamera && BaseTabsTopActivity.mTabPosition == 1) {
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    adjustBoundsForMinimumLatitudeDegrees(builder.build(), 0.003),
                    BaseTabsTopActivity.screenWidth > 320 ? 150: 0));
        }
    }

    /**
     * Widens bounds whose latitude span is smaller than minLatitudeDistance, keeping the centre
     * and the longitudes. A single point has zero span and would otherwise zoom all the way in.
     * For example, latitudes 10.000 and 10.001 (span 0.001) with a minimum of 0.003 become 9.999
     * and 10.002 around the centre 10.0005.
     */
    private LatLngBounds adjustBoundsForMinimumLatitudeDegrees(@NonNull LatLngBounds bounds, double minLatitudeDistance){
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        if (Math.abs(sw.latitude-ne.latitude) < minLatitudeDistance){
            LatLng c = bounds.getCenter();
            sw = new LatLng(c.latitude - minLatitudeDistance/2, sw.longitude);
            ne = new LatLng(c.latitude + minLatitudeDistance/2, ne.longitude);
            return new LatLngBounds(sw, ne);
        }
        else
            return bounds;
    }

    private void addMarkerForThisLocation(LocationHistoryItem location, boolean showTitle){
        // this converts the timestamp which is in seconds
        Date grabbedLocationTime = new Date(location.getTime()*1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        int locationProfileDrawable;
        // The type is compared in lower case. "gps" and "wifi" have their own icons, and any other
        // type, including an empty one, gets the gprs icon.
        switch (location.getType().toLowerCase()){
            case "gps":
                locationProfileDrawable = R.drawable.marker_small_gps;
                break;
            case "wifi":
                locationProfileDrawable = R.drawable.marker_small_wifi;
                break;
            case "gprs":
            default:
                locationProfileDrawable = R.drawable.marker_small_gprs;
        }
        // The shared marker view is changed here and rendered just below, so it must be updated
        // right before each render.
        ivMarkerBackground.setImageResource(locationProfileDrawable);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                .title(sdf.format(grabbedLocationTime) +
                        (BaseTabsTopActivity.isDebuggable ? ", " + location.getAccuracy() : ""))
                .icon(BitmapDescriptorFactory
                .fromBitmap(Utils.createDrawableFromView(mContext, rlCustomMarker)));

        if (showTitle)
            gMap.addMarker(markerOptions).showInfoWindow();
        else
            gMap.addMarker(markerOptions);
    }

    // checks if the currently scanned location is far away enough from the previous
    // one to merit the evaluation if it's got enough accuracy etc
    private void filterCloseLocations(){
        // The first point is always kept because the result list is still empty, and the last
        // point is always kept because of the index check. Each point in between is compared with
        // the last kept point.
        int iLocation = -1;
        int iPreviousNonSkippedLocation = 0;
        ArrayList<LocationHistoryItem> finalLocationHistory = new ArrayList<>();
        for (LocationHistoryItem locationHistoryItem : locationHistory) {
            iLocation++;
            if (finalLocationHistory.size() != 0
                    && iLocation != locationHistory.size() - 1){
                // calculate the distance from the previous finalized location
                float dLatitude = Math.abs((float) locationHistoryItem.getLatitude() - (float) locationHistory.get(iPreviousNonSkippedLocation).getLatitude());
                float dLongitude = Math.abs((float) locationHistoryItem.getLongitude() - (float) locationHistory.get(iPreviousNonSkippedLocation).getLongitude());

                // if it's far enough from the previous one AND it's accurate enough,
                // add it to the final location history
                if ((dLatitude > 0.0005 || dLongitude > 0.0005) && locationHistoryItem.getType().equalsIgnoreCase("GPS") ||
                        (dLatitude > 0.005 || dLongitude > 0.005) && locationHistoryItem.getType().equalsIgnoreCase("GPRS")){
                    finalLocationHistory.add(locationHistoryItem);
                    iPreviousNonSkippedLocation = iLocation;
                }
            }
            else{
                // the first and the last locations are always kept
                finalLocationHistory.add(locationHistoryItem);
            }
        }
        locationHistory = finalLocationHistory;
    }

    // replay animation
    private void toggleAnimationState() {
        // Each tap cycles the state -1 → 0 → 1 → 2 → -1. Four taps give a start at 1000 ms, a
        // speed-up to 500 ms, then 150 ms, then a stop.
        animationSpeed++;
        if (animationSpeed >= animationIntervals.length) {
            animationSpeed = -1;
            stopAnimation();
        }
        switch (animationSpeed) {
            case -1:
                ivReplay.setImageResource(R.drawable.icon_movie_start);
                stopAnimation();
                break;
            case 0:
                ivReplay.setImageResource(R.drawable.icon_movie_2x);
                startAnimation();
                break;
            // The running replay picks up the new speed on its next frame, because
            // moveAnimationForward reads animationIntervals[animationSpeed] each time it posts.
            case 1:
                ivReplay.setImageResource(R.drawable.icon_movie_3x);
                break;
            case 2:
                ivReplay.setImageResource(R.drawable.icon_movie_max);
                break;
        }
    }

    private void stopAnimation() {
        try {
            // Removing the pending frame ends the replay. Markers drawn so far stay on the map
            // until the next redraw.
            mHandler.removeCallbacks(moveAnimationForwardRunnable);
        } catch (Exception ignored){}
        animationSpeed = -1;
        animationFrame = -1;
        ivReplay.setImageResource(R.drawable.icon_movie_start);
    }

    private void startAnimation() {
        // Clearing also removes the safe-zone circles, so the replay shows only the points, one at
        // a time. The first frame is drawn immediately.
        if (gMap != null)
            gMap.clear();
        moveAnimationForward();
    }

    private void moveAnimationForward() {
        animationFrame++;
        // Running past the last point stops the replay and resets the button. For example, with
        // three points at speed 0, frames 0, 1 and 2 appear at 0, 1000 and 2000 ms, and the stop
        // comes at 3000 ms.
        if (animationFrame > locationHistory.size() - 1) {
            stopAnimation();
            return;
        }
        LocationHistoryItem item = locationHistory.get(animationFrame);
        if (item == null) {
            stopAnimation();
        } else {
            addMarkerForThisLocation(item, true);
            mHandler.postDelayed(moveAnimationForwardRunnable, animationIntervals[animationSpeed]);
        }
    }

    /**
     * A single Runnable instance is used, so removeCallbacks in stopAnimation matches the one that
     * was posted.
     */
    private Runnable moveAnimationForwardRunnable = HistoryFragment.this::moveAnimationForward;

    // reloads the history and the safe zone buttons on commands sent to this fragment
    private BroadcastReceiver mHistoryFragmentBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The "what" extra picks the command. getHistoryForDate still returns early unless the
            // tracker tab is showing.
            String what = intent.getStringExtra("what");
            Utils.Loge (TAG, "Received command to " + what);

            switch (what) {
                // The first two commands refresh quietly, keeping the camera still with no loading
                // indicator. "showSelectedDeviceWithLoading" shows the indicator and fits the
                // camera to the points.
                case "resumeUpdating":
                    getHistoryForDate(calendarView.getSelectedDate(), false);
                    setSafeZoneButtonInfo();
                    break;
                case "showSelectedDevice":
                    getHistoryForDate(calendarView.getSelectedDate(), false);
                    setSafeZoneButtonInfo();
                    break;
                case "showSelectedDeviceWithLoading":
                    getHistoryForDate(calendarView.getSelectedDate(), true);
                    setSafeZoneButtonInfo();
                    break;
            }
        }
    };
}
