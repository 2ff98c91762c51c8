/*
 * Shows a watch's last reported position and status on a Google map and keeps both current by
 * polling. getSelectedDeviceData sends "getStatus" and stores the reply with Utils.setWatchData.
 * It then calls setInformation, which updates the icons and text from that data and calls
 * addMapMarker to redraw safe zones, the accuracy circle and the marker, and to move the camera.
 * The refreshDeviceData runnable on a static Handler repeats the poll every refreshInt ms. The
 * "aMapFragment" broadcast receiver can start or stop polling. Dialogs for the Wi-Fi safe zone,
 * battery save and DND send changes through VolleySingleton and then refresh. mContext is set in
 * onAttach and must be set before onCreateView, which registers the receiver with it.
 */
package com.weldalia.mykijunior.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.activities.AudioSettingsActivity;
import com.weldalia.mykijunior.activities.BaseTabsTopActivity;
import com.weldalia.mykijunior.adapters.AdapterRadioButtons;
import com.weldalia.mykijunior.items.SafeZone;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment {

    private static String TAG = MapFragment.class.getSimpleName();
    /**
     * Static, so every instance shares one handler queue. removeCallbacks still matches only the
     * calling instance's refreshDeviceData, because each instance builds its own lambda.
     */
    private static Handler mHandler = new Handler();
    /**
     * Assigned in onAttach and set to null in onDetach. setInformation returns early while it is
     * null, so a reply that arrives after detach changes nothing.
     */
    private Context mContext = null;
    private View mView;
    private GoogleMap map;
    private RelativeLayout rlAddressHolder, rlBackground, rlBatterySaveMode, rlDNDMode, rlCall, rlCenterMarker;
    private TextView txtAddress;

    /**
     * Flipped by each map tap. When true, the details overlay shows and addMapMarker draws the
     * large composite marker with the watch photo. When false, it draws a small resource icon.
     */
    private boolean showDetails = true;
    /**
     * Set when a status has no "loc". The next status that does have one then passes move=true to
     * addMapMarker, so the camera jumps to the position that has just appeared.
     */
    private boolean previouslyNotConnected = false;
    /**
     * Set when the locate button is tapped. The next setInformation then leaves the "Locating"
     * text in txt_hour and clears the flag, instead of overwriting the text with the old fix time.
     */
    private boolean locateCommandSent = false;
    /**
     * Fill and stroke of the accuracy circle drawn by drawMapCircle.
     */
    int redTransparentColor = Color.parseColor("#66D11F1F");
    /**
     * Fill and stroke of the safe-zone circles drawn by drawSafeZones.
     */
    private int szCircleFillColour = Color.parseColor("#442A85C0");
    private int szCircleStrokeColour = Color.parseColor("#ff2A85C0");

    private ImageView ivMarkerBackground, ivMarkerForeground, ivWiFi, ivAudioProfile;
    /**
     * Inflated without a parent and never added to the screen. It is only rendered to a bitmap by
     * Utils.createDrawableFromView for the detailed marker.
     */
    private View rlCustomMarker;

    /**
     * Snapshot of the last status, filled by setInformation and read by addMapMarker and
     * drawMapCircle. A positionAccuracy of -1 means the status gave no accuracy.
     */
    int signalPercent, batteryLevel, batteryCharging, satCount, signalIcon, batteryIcon, speedIcon, positionIcon, markerIcon, positionAccuracy;
    /**
     * locationTime is in seconds, since setInformation multiplies it by 1000 to build a Date.
     * lastRequest is in milliseconds and only appears in the error log.
     */
    long locationTime, lastRequest;
    LatLng currentPosition;
    String locationType;
    /**
     * Already in km/h; setInformation converts the reported value.
     */
    double currentSpeed;
    String GPRSMode, wifiChosen;

    /**
     * Delay between polls in milliseconds, so 10000 is 10 seconds.
     */
    int refreshInt = 10000;
    /**
     * A single runnable instance lets removeCallbacks find the queued one. It passes false, so a
     * timed poll shows no loading indicator.
     */
    private Runnable refreshDeviceData = () -> getSelectedDeviceData(false);

    /**
     * Zoom used by moveCamera when centring on the watch.
     */
    public static final int INITIAL_ZOOM_LEVEL = 17;

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires every control and starts the asynchronous map load. Until the getMapAsync callback
     * runs, map is null, so a status that arrives earlier updates the text and icons but draws
     * nothing on the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.Loge(TAG, "onCreateView()");

        // This receiver is unregistered in both onDestroy and onDetach. The second unregister
        // throws, and the catch there absorbs it. Not exported, so only this app's broadcasts
        // reach it.
        ContextCompat.registerReceiver(mContext, mapFragmentBroadcastCommandReceiver, new IntentFilter("aMapFragment"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_map, container, false);

        rlAddressHolder = mView.findViewById(R.id.rl_find);
        txtAddress = mView.findViewById(R.id.txt_address);

        // The battery-save and DND pills open dialogs that can disable those modes. setInformation
        // shows or hides each pill from the status flags.
        rlBatterySaveMode = mView.findViewById(R.id.rl_battery_saving_mode);
        rlBatterySaveMode.setOnClickListener(view -> buildBatterySaveModeDialog());
        rlDNDMode = mView.findViewById(R.id.rl_dnd_mode);
        rlDNDMode.setOnClickListener(view -> buildDNDModeDialog());
        RelativeLayout rlSleepMode = mView.findViewById(R.id.rl_sleep_mode);
        rlSleepMode.setOnClickListener(view -> buildSleepModeDialog());
        RelativeLayout rlRingerMode = mView.findViewById(R.id.rl_sound_mode);
        rlRingerMode.setOnClickListener(view -> buildRingerModeDialog());

        rlCenterMarker = mView.findViewById(R.id.rl_center_marker);

        // Asks the watch for a fresh fix. This needs the "track" permission; without it the tap
        // only logs.
        rlCenterMarker.setOnClickListener(v -> {
            if(!Utils.hasPermission("track")) {
                Utils.Loge(TAG, "NO PERMISSION TO TRACK FOR LOCATE CMD");
                return;
            }
            try{
                locateCommandSent = true;
                ((TextView)mView.findViewById(R.id.txt_hour)).setText(R.string.label_LOCATING_);
                // On success, getSelectedDeviceData(false) fetches the new status. Because that
                // call removes any pending refresh first, it also restarts the 10 second poll
                // timer.
                VolleySingleton.getInstance(mContext).sendRequest("locate", new VolleyResponse(){

                    public void run() {
                        getSelectedDeviceData(false);
                    }
                }, new VolleyResponse(){
                    public void run() {
                        Utils.Loge(TAG, getResponse());
                    }
                });
            }catch(NoConnectionError vee){Utils.Loge(TAG, "Failed to pass a locate command to " + Utils.getWatchId() + ": " + vee.getMessage());}
        });

        // A null parent keeps the marker layout detached, so it can be sized and drawn into a
        // bitmap on demand.
        LayoutInflater inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rlCustomMarker = inflater2.inflate(R.layout.custom_marker, null);
        ivMarkerBackground = rlCustomMarker.findViewById(R.id.marker_background);
        ivMarkerForeground = rlCustomMarker.findViewById(R.id.marker_foreground);

        // Opens the Wi-Fi safe-zone dialog. setInformation swaps this icon for a monochrome one
        // when no Wi-Fi networks are listed.
        ivWiFi = mView.findViewById(R.id.iv_wifi_zone);
        ivWiFi.setOnClickListener(v -> {
            buildWiFiListDialog();
        });

        ivAudioProfile = mView.findViewById(R.id.iv_audio_profile);
        ivAudioProfile.setOnClickListener(v -> {
            // Without the "modify" permission the tap does nothing.
            if(Utils.hasPermission("modify")) startActivity(new Intent(getActivity(), AudioSettingsActivity.class));
        });

        rlBackground = mView.findViewById(R.id.rl_background);
        rlCall = mView.findViewById(R.id.rl_call_watch_video);
        // The call dialog belongs to the hosting activity, so the tap is forwarded to it as a
        // "showCallDialog" broadcast command.
        rlCall.setOnClickListener(v -> Utils.sendBroadcastCommand(mContext, "baseTabsTopActivity", "showCallDialog"));

        // Initialize the map
        ((SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(thisMap -> {
            map = thisMap;

            map.setBuildingsEnabled(true);

            // Returning false keeps the map's default move to the phone's location. The listener
            // only adds an alert when location services are off.
            map.setOnMyLocationButtonClickListener(() -> {
                if (!Utils.isLocationEnabled(mContext)) Utils.buildAlertMessageNoGps(mContext);
                return false;
            });

            try {
                // Throws SecurityException without location permission. It is caught so the map
                // still loads, just without the phone's own location layer.
                map.setMyLocationEnabled(true);
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }

            // A click on the map toggles the details overlay and redraws the marker.
            map.setOnMapClickListener(latlng -> {
                showDetails = !showDetails;
                rlBackground.setVisibility(showDetails ? View.VISIBLE : View.GONE);
                // skipMoving is true, so toggling details redraws the marker without moving the
                // camera.
                addMapMarker(false, true);
            });

            // Restores the camera to the last position saved by addMapMarker, at a wide zoom of 6.
            // Both keys must exist, otherwise the map keeps its default camera.
            if(Preferences.contains(mContext, "lastMapLatitude") && Preferences.contains(mContext, "lastMapLongitude")) {
                LatLng latlng = new LatLng(Double.parseDouble(Preferences.getString(mContext, "lastMapLatitude", "0")), Double.parseDouble(Preferences.getString(mContext, "lastMapLongitude", "0")));
                CameraPosition camPos = new CameraPosition.Builder().target(latlng).tilt(0).zoom(6.0F).build();
                CameraUpdate zoom = CameraUpdateFactory.newCameraPosition(camPos);
                map.moveCamera(zoom);
            }

            // move=true animates straight to the watch if a status was already loaded. If
            // currentPosition is still null, only the safe zones are drawn.
            addMapMarker(true, false);
        });

        return mView;
    }

    @Override
    public void onResume() {
        Utils.Loge(TAG, "onResume()");
        // Keeps the screen on while the map is in the foreground; onPause clears the flag.
        if(getActivity() != null) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
    }

    @Override
    public void onPause() {
        Utils.Loge(TAG, "onPause()");
        if(getActivity() != null) getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * Rebuilds the whole status overlay from the cached Utils.getWatchData without any network
     * call, then redraws the map. firstRunForThisDevice forces the camera onto the watch.
     */
    public void setInformation(boolean firstRunForThisDevice) {
        if (mContext == null) return;
        Utils.hideGenericErrorDialog();

        JSONObject watchData = Utils.getWatchData();

        // Any missing field falls back to 0, which selects the lowest signal and battery icons.
        signalPercent = watchData.optInt("sigPerc", 0);
        batteryLevel = watchData.optInt("bat", 0);
        batteryCharging = watchData.optInt("charging", 0);
        // The factor 3.6 turns metres per second into km/h, for example 5 m/s × 3.6 = 18 km/h,
        // which picks the bicycle icon below.
        currentSpeed = watchData.optDouble("speed", 0.0) * 3.6;
        satCount = watchData.optInt("sats", 0);
        GPRSMode = watchData.optString("mode", getString(R.string.label_GSM_Signal));

        boolean isDNDActive = watchData.optBoolean("isInDND", false);
        boolean isSaveBatteryActive = watchData.optBoolean("batterySaveMode", false);

        String last = getString(R.string.label_No_data);
        String lastOrigin = getString(R.string.label_NA);

        // Without a fix, the map is cleared and the position reset. locationType becomes "N/A",
        // which the switch below lower-cases to match "n/a".
        if (!watchData.has("loc")) {
            Utils.Loge(TAG, "No Location Data!");
            if(map != null) map.clear();
            ((TextView) mView.findViewById(R.id.txt_hour)).setText(R.string.error_No_data);

            positionAccuracy = -1;
            locationType = "N/A";
            locationTime = 0;
            currentPosition = null;
            txtAddress.setText("");
            previouslyNotConnected = true;
        } else {
            JSONObject currentLocation = watchData.optJSONObject("loc");
            // A "loc" entry that is not an object is treated as empty, so acc falls back to -1,
            // type to an empty string and time to 0.
            if (currentLocation == null) currentLocation = new JSONObject();

            positionAccuracy = currentLocation.optInt("acc", -1);
            locationType = currentLocation.optString("type");
            locationTime = currentLocation.optLong("time");
            currentPosition = new LatLng(currentLocation.optDouble("lat"), currentLocation.optDouble("lon"));

            // Reported time is in seconds; Date expects milliseconds.
            Date date = new Date(locationTime*1000);
            Date now = new Date();
            String timeText = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date.getTime());

            // The date prefix appears only when the fix is not from today. A fix from today shows
            // as "HH:mm:ss"; an older one as "yyyy-MM-dd - HH:mm:ss".
            last = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now.getTime()).equals(timeText) ? "" : timeText + " - ";
            last += new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date.getTime());

            lastOrigin = locationType;
        }

        // A missing "online" field counts as online, so only an explicit false shows the
        // no-connection snackbar.
        if (!watchData.optBoolean("online", true)) { // show error when device state is "offline"
            Utils.Loge(TAG, watchData.toString());
            Snackbar snackbar = Snackbar.make(mView, R.string.error_No_connection_with_watch, Snackbar.LENGTH_SHORT);
            Utils.showSnackbar(snackbar);
        }

        ivWiFi.setImageResource((Utils.getAvailableWiFi().length > 0) ? R.drawable.wifi_zone : R.drawable.wifi_zone_mono);

        // Strictly greater-than thresholds: 60 picks the 75 icon, exactly 75 also picks the 75
        // icon, and 5 or below picks the empty one.
        if (signalPercent > 75) {
            signalIcon = R.drawable.info_connection_100;
        } else if (signalPercent > 50) {
            signalIcon = R.drawable.info_connection_75;
        } else if (signalPercent > 25) {
            signalIcon = R.drawable.info_connection_50;
        } else if (signalPercent > 5) {
            signalIcon = R.drawable.info_connection_25;
        } else {
            signalIcon = R.drawable.info_connection_0;
        }
        ((ImageView) mView.findViewById(R.id.iv_gprs)).setImageResource(signalIcon);

        // Charging wins over the level, so a charging watch at 10% shows the charging icon.
        if (batteryCharging > 0) {
            batteryIcon = R.drawable.info_battery_charging;
        } else if (batteryLevel > 75) {
            batteryIcon = R.drawable.info_battery_full;
        } else if (batteryLevel > 50) {
            batteryIcon = R.drawable.info_battery_50_percent;
        } else if (batteryLevel > 25) {
            batteryIcon = R.drawable.info_battery_25_percent;
        } else {
            batteryIcon = R.drawable.info_battery_almost_empty;
        }
        ((ImageView) mView.findViewById(R.id.iv_battery)).setImageResource(batteryIcon);

        // In km/h: above 25 car, above 10 bicycle, above 5 running, above 0 walking, and 0 the
        // standing icon.
        if (currentSpeed > 25) {
            speedIcon = R.drawable.info_car;
        } else if (currentSpeed > 10) {
            speedIcon = R.drawable.info_bicycle;
        } else if (currentSpeed > 5) {
            speedIcon = R.drawable.info_running;
        } else if (currentSpeed > 0) {
            speedIcon = R.drawable.info_walking;
        } else {
            speedIcon = R.drawable.info_guru;
        }


        rlBatterySaveMode.setVisibility(isSaveBatteryActive ? View.VISIBLE : View.GONE);
        rlDNDMode.setVisibility(isDNDActive ? View.VISIBLE : View.GONE);


        // Prefers the status field. Otherwise it uses "audioProfile" from the watch settings, and
        // 0 when neither exists.
        int watchAudioProfile = watchData.optInt("audioProfileSetting", !Utils.getWatchSettings().has("audioProfile") ? 0 : Utils.getWatchSettings().optInt("audioProfile"));
        setAudioProfileIcon(watchAudioProfile);

        ((ImageView) mView.findViewById(R.id.iv_speed)).setImageResource(speedIcon);
        // An empty type from a "loc" with no "type" falls to the default radio-tower icon. For
        // GPS, the satellite count replaces "%d" in the label by plain text substitution.
        switch (locationType.toLowerCase()) {
            case "wifi":
                positionIcon = R.drawable.info_wifi;
                break;
            case "gps":
                positionIcon = R.drawable.info_gps_satellite;
                lastOrigin = getString(R.string.label_Position_type_GPS).replace("%d", String.valueOf(satCount));
                break;
            case "n/a":
                positionIcon = R.drawable.info_gps_none;
                break;
            case "gprs":
            default:
                positionIcon = R.drawable.info_radio_tower;
                break;
        }

        ((TextView) mView.findViewById(R.id.txt_battery)).setText(getString(R.string.label_Number_percent, batteryLevel));
        ((TextView) mView.findViewById(R.id.txt_gprs)).setText(getString(R.string.label_Number_percent, signalPercent));
        ((TextView) mView.findViewById(R.id.txt_speed)).setText(getString(R.string.label_Speed_km_h, Math.round(currentSpeed)));
        ((ImageView) mView.findViewById(R.id.iv_gps)).setImageResource(positionIcon);
        ((TextView) mView.findViewById(R.id.txt_gps)).setText(lastOrigin);
        ((TextView) mView.findViewById(R.id.txt_gprs_text)).setText(GPRSMode);

        // Skips one time update right after a locate request, so "Locating" stays visible until
        // this status has been handled.
        if(locateCommandSent) locateCommandSent = false;
        else ((TextView) mView.findViewById(R.id.txt_hour)).setText(last);

        txtAddress.setText("");

        // Moves the camera on the first load or when a position reappears. Otherwise addMapMarker
        // moves it only if the marker has left the visible area.
        addMapMarker(firstRunForThisDevice || previouslyNotConnected, false);
        // Updated after addMapMarker so that the call above still sees whether the previous status
        // lacked a position.
        previouslyNotConnected = !watchData.has("loc");

    }

    /**
     * This is the polling loop. Any pending refresh is removed first, so at most one is queued. A
     * new one is queued only while tab 0 is showing and the main screen is not paused, so leaving
     * the tab or the screen ends polling with the next reply.
     */
    public void getSelectedDeviceData(final boolean firstRunForThisDevice) {
        // Without tracking permission nothing is sent and no refresh is queued, so polling stops.
        if (!Utils.hasPermission("track")) {
            Utils.Loge(TAG, "NO PERMISSION TO TRACK!!!");
            return;
        }

        // Only a first load for a device shows the blocking indicator; timed polls run silently.
        if (firstRunForThisDevice) {
                Utils.showLoading((Activity)mContext);
        }

        try {
            // Removing the pending refresh first means a manual call replaces the timer rather
            // than starting a second polling loop.
            mHandler.removeCallbacks(refreshDeviceData);
        }catch (Exception ignored){}

        // Null settings mark the device as unauthorised. The indicator is hidden and no refresh is
        // queued.
        if (Utils.getWatchSettings() != null) {
            try {
                lastRequest = System.currentTimeMillis();
                VolleySingleton.getInstance(mContext).sendRequest("getStatus", new VolleyResponse() {
                    @Override
                    public void run() {
                        try{
                            // If parsing or setInformation throws, the catch re-posts instead, so
                            // polling goes on. The loading indicator is still hidden.
                            Utils.setWatchData(new JSONObject(getResponse()));

                            if (BaseTabsTopActivity.mTabPosition == 0 && !BaseTabsTopActivity.paused) { //Are we in this tab, on screen?
                                setInformation(firstRunForThisDevice);
                                // The next poll is queued only after setInformation has run, so
                                // polls are spaced refreshInt ms after each reply, not after each
                                // request.
                                mHandler.postDelayed(refreshDeviceData, refreshInt);
                            }
                        } catch (Exception ignored) {
                            if (BaseTabsTopActivity.mTabPosition == 0 && !BaseTabsTopActivity.paused) mHandler.postDelayed(refreshDeviceData, refreshInt);
                        }
                        // Runs after both the success and the exception paths, so the indicator
                        // from a first load is cleared either way.
                        Utils.hideLoading();
                    }
                }, new VolleyResponse() {
                    @Override
                    public void run() {
                        Utils.Loge(TAG, "Error fetching deviceData for " + Utils.getWatchId() + " (" + lastRequest + "): " + getResponse());
                        if (BaseTabsTopActivity.mTabPosition == 0 && !BaseTabsTopActivity.paused) {
                            // Server errors keep polling on the same schedule while the tab is on
                            // screen.
                            mHandler.postDelayed(refreshDeviceData, refreshInt);
                        }
                        Utils.hideLoading();
                    }
                });
            } catch (NoConnectionError e) {
                // Without a connection the retry is queued with no tab check, so it keeps trying
                // until a reply path sees the tab left.
                mHandler.postDelayed(refreshDeviceData, refreshInt);
            }
        } else {
            Utils.hideLoading();
            Utils.Loge(TAG, "Device " + Utils.getWatchId() + " unauthorised");
        }
    }

    /**
     * 1 shows vibrate and 2 silent. Every other value, including 0, shows the general profile.
     */
    private void setAudioProfileIcon(int ap) {
        switch (ap) {
            default:
                ivAudioProfile.setImageResource(R.drawable.ap_general);
                break;
            case 1:
                ivAudioProfile.setImageResource(R.drawable.ap_vibrate);
                break;
            case 2:
                ivAudioProfile.setImageResource(R.drawable.ap_silent);
                break;
        }
    }

    /**
     * Only safe zones 2 and 3 are drawn here. Zone 1 is the Wi-Fi zone that wifiSafeZoneSelected
     * writes with an SSID and no coordinates.
     */
    private void drawSafeZones() {
        if(map == null) return;

        SafeZone safeZone = Utils.getSafeZone(2, mContext);
        // A zone is drawn only when it is enabled and both its latitude and longitude are set, in
        // any hemisphere. Zones with a zero or missing coordinate are skipped.
        if(safeZone.isEnabled() && (Math.abs(safeZone.getLat()) > 0) && Math.abs(safeZone.getLon()) > 0) {
            map.addCircle(new CircleOptions()
                    .center(new LatLng(safeZone.getLat(), safeZone.getLon()))
                    .radius(safeZone.getRadius())
                    .fillColor(szCircleFillColour)
                    .strokeColor(szCircleStrokeColour)
                    .strokeWidth(1));
        }

        safeZone = Utils.getSafeZone(3, mContext);
        if(safeZone.isEnabled() && (Math.abs(safeZone.getLat()) > 0) && Math.abs(safeZone.getLon()) > 0) {
            map.addCircle(new CircleOptions()
                    .center(new LatLng(safeZone.getLat(), safeZone.getLon()))
                    .radius(safeZone.getRadius())
                    .fillColor(szCircleFillColour)
                    .strokeColor(szCircleStrokeColour)
                    .strokeWidth(1));
        }
    }

    /**
     * move makes the camera animate slowly to the watch. skipMoving suppresses any camera change.
     * Each call clears everything on the map and redraws it, so no stale markers or circles
     * remain.
     */
    private void addMapMarker(boolean move, boolean skipMoving) {
        if (map == null) return;

        map.clear();
        drawSafeZones();
        if (currentPosition != null) {
            // drawMapCircle clears the map and redraws the safe zones itself before adding the
            // accuracy circle, so the marker must be added after it.
            drawMapCircle();

            // The map type is re-read from the "mapSatView" preference on every redraw, so a
            // changed setting shows on the next status.
            map.setMapType(Preferences.getBoolean(mContext, "mapSatView", false) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

            //draw marker
            MarkerOptions opts;
            opts = new MarkerOptions()
                    .position(currentPosition);

            // The safe-zone marker variant is used only for Wi-Fi fixes.
            boolean wifiZoneSet = Utils.isWatchInWiFiSafeZone();

            switch (locationType.toLowerCase()) {
                case "wifi":
                    markerIcon = !showDetails ? (wifiZoneSet ? R.drawable.marker_small_wifi_safezone : R.drawable.marker_small_wifi):
                            (wifiZoneSet ? R.drawable.marker_custom_wifi_safezone : R.drawable.marker_custom_wifi);
                    break;
                case "gps":
                    markerIcon = !showDetails ? R.drawable.marker_small_gps : R.drawable.marker_custom_gps;
                    break;
                case "gprs":
                default:
                    markerIcon = !showDetails ? R.drawable.marker_small_gprs : R.drawable.marker_custom_gprs;
                    break;
            }

            // The small marker is a plain resource icon. The detailed one is the composite layout,
            // with the type background under the watch photo.
            if (!showDetails) {
                opts.icon(BitmapDescriptorFactory.fromResource(markerIcon));
            } else {
                ivMarkerBackground.setImageResource(markerIcon);
                try {
                    // Picasso loads asynchronously. The marker added below uses whatever image the
                    // foreground holds at that moment. onSuccess later clears the map and redraws
                    // the circle, the safe zones and a marker with the loaded photo.
                    Picasso.get().load(Uri.parse(Utils.getWatchIcon())).into(ivMarkerForeground, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            if (map != null && currentPosition != null && mContext != null) {
                                MarkerOptions opts = new MarkerOptions().position(currentPosition);
                                opts.icon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mContext, rlCustomMarker)));
                                map.clear();
                                drawMapCircle();
                                map.addMarker(opts);
                            }
                        }

                        @Override
                        public void onError(Exception e) {}
                    });
                } catch (Exception ignored) {
                }
                // Rendered from the detached layout in its current state, so the marker appears at
                // once even before the photo arrives.
                opts.icon(BitmapDescriptorFactory.fromBitmap(Utils.createDrawableFromView(mContext, rlCustomMarker)));
            }
            Marker currLocationMarker = map.addMarker(opts);

            if (!skipMoving) {
                // With move false, the camera follows only when the new marker falls outside the
                // visible bounds.
                if (move || !map.getProjection().getVisibleRegion().latLngBounds.contains(currLocationMarker.getPosition())) {
                    moveCamera(move);
                }
            }

            // Saved as strings, for onCreateView to restore the camera next time.
            Preferences.put(mContext, "lastMapLatitude", String.valueOf(currentPosition.latitude));
            Preferences.put(mContext, "lastMapLongitude", String.valueOf(currentPosition.longitude));

        } else Utils.Loge(TAG, "Not placing marker. currentPosition is null");
    }

    /**
     * Centres on the watch at zoom 17 with a 45° tilt. The animation takes 750 ms when slow is
     * true and 333 ms otherwise.
     */
    private void moveCamera(boolean slow) {
        if (map == null || currentPosition == null) return;

        //move map camera
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(currentPosition).tilt(45).zoom(INITIAL_ZOOM_LEVEL).build();
        CameraUpdate myLocation = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.animateCamera(myLocation, slow ? 750 : 333, null);
    }

    /**
     * Draws a red circle whose radius, in metres, estimates how far off the fix may be. Wi-Fi
     * fixes use 35 m. Otherwise the reported accuracy is used. Otherwise the radius comes from the
     * signal, for example a signal of 40 gives 600 + (100 - 40) × 6 = 960 m, 100 gives 600 and 0
     * gives 1200. 1000 m remains only when both signal and accuracy are -1.
     */
    private void drawMapCircle() {
        if(map == null) return;

        map.clear();
        drawSafeZones();

        // locationType is null before the first status, so only the safe zones are drawn then.
        if(locationType == null) return;


        int radius = 1000;
        int color = redTransparentColor;
        if(locationType.equals("wifi")) radius = 35; //Only when referencing the wifi hotspot
        else if(positionAccuracy != -1) radius = positionAccuracy;
        else if(signalPercent != -1) {
            radius = 600 + (100 - signalPercent) * 6;
        }

        map.addCircle(new CircleOptions()
                .center(this.currentPosition)
                .radius(radius)
                .fillColor(color)
                .strokeColor(color)
                .strokeWidth(0)
                .zIndex(10));
    }

    /**
     * Makes the chosen network safe zone 1 and sends it to the watch. The zone is stored locally
     * and staged with the setSafeZone* calls before "setSafeZone" is sent. On success, the status
     * is reloaded with the indicator and a snackbar names the network.
     */
    private void wifiSafeZoneSelected(String wName) {
        Utils.hideLoading();
        Utils.Loge(TAG, "WiFi List: " + Arrays.asList(Utils.getAvailableWiFi()).toString());
        Utils.Loge(TAG, "WiFi Zone Selected: " + wName);

        final SafeZone selectedWiFiZone = new SafeZone();
        selectedWiFiZone.setSSID(wName);
        selectedWiFiZone.setName("WiFi");
        selectedWiFiZone.setVolatile(true);
        selectedWiFiZone.setEnabled(true);

        Utils.setSafeZoneIdToSend(1);
        Utils.setSafeZoneToSend(selectedWiFiZone);
        Utils.setWatchSafeZone(1, selectedWiFiZone);

        try{
            VolleySingleton.getInstance(getActivity()).sendRequest("setSafeZone", new VolleyResponse(){
                public void run() {
                    getSelectedDeviceData(true);
                    Snackbar snackbar = Snackbar.make(mView, getString(R.string.label_Wifi_will_be_safe_zone_s, wName), Snackbar.LENGTH_SHORT);
                    Utils.showSnackbar(snackbar);
                }
            }, new VolleyResponse(){
                public void run() {
                    Utils.showGenericErrorDialog(getActivity(), getResponse(), null, null);
                }
            });
        }catch(NoConnectionError e){
            // The retry runs this whole method again with the same SSID.
            Utils.showNoNetworkDialog(getActivity(), () -> wifiSafeZoneSelected(wName));
        }
    }

    /**
     * Has three outcomes. If the watch is in a Wi-Fi zone whose name is unknown, it fetches
     * settings and reopens itself. If the name is known, it shows that zone with a deactivate
     * button. Otherwise it offers a radio list of visible networks to choose a new zone.
     */
    private void buildWiFiListDialog() {
        if(!Utils.hasPermission("modify")) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final String[] wifiIdsList = Utils.getAvailableWiFi();
        if(Utils.isWatchInWiFiSafeZone()) {
            if(Utils.getWiFiSafeZoneName().length() == 0L) { // Name not known locally: refresh the watch settings and try again
                // Once the new settings are stored, the recursive call goes down the known-name
                // branch, provided getWiFiSafeZoneName now returns a name.
                VolleySingleton.getInstanceNoNetCheck(getActivity()).sendRequest("getSettings", new VolleyResponse() {
                    public void run() {
                        try{
                            JSONObject newSettings = new JSONObject(getResponse());
                            Utils.Loge(TAG, "Settings received. fwVersion: " + newSettings.optLong("fwVersion") +
                                    ", locked: " + newSettings.optBoolean("locked", false));
                            // These keys are dropped from the reply before it replaces the stored
                            // watch settings.
                            newSettings.remove("type");
                            newSettings.remove("seenCalls");
                            newSettings.remove("location");
                            newSettings.remove("serial");
                            Utils.setWatchSettings(newSettings);
                            buildWiFiListDialog();
                        }catch(Exception ignored){}
                    }
                }, null);
            } else {
                builder.setTitle(R.string.label_WiFi_safe_zone)
                        .setMessage(getString(R.string.label_Wifi_safe_zone_for_s, Utils.getWiFiSafeZoneName()))
                        .setNegativeButton(R.string.button_DEACTIVATE, (dialog, which) -> {
                            // Deactivation targets zone 1, the Wi-Fi zone. On success the local
                            // copy is cleared and the status reloaded, so the marker loses the
                            // safe-zone variant.
                            Utils.setSafeZoneIdToSend(1);
                            try {
                                VolleySingleton.getInstance(getActivity()).sendRequest("deleteSafeZone", new VolleyResponse(){
                                    public void run(){
                                        Utils.setWatchSafeZone(1, null);
                                        getSelectedDeviceData(true);
                                    }
                                }, null);
                            }catch(NoConnectionError e) {
                                Utils.showNoNetworkDialog(getActivity(), null);
                            }
                        })
                        .setPositiveButton(R.string.button_OK, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            wifiChosen = "";
            builder.setTitle(R.string.label_WiFi_safe_zone);

            if (wifiIdsList.length > 0) {
                // The indicator stays up while the list is open. Cancel, back and OK (through
                // wifiSafeZoneSelected) each hide it.
                Utils.showLoading(getActivity());

                final AdapterRadioButtons wifiRB = new AdapterRadioButtons(getActivity(), 0, wifiIdsList);
                View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog_text_and_listview, null, false);

                ((ListView) dialogLayout.findViewById(R.id.lvList)).setAdapter(wifiRB);
                ((TextView)  dialogLayout.findViewById(R.id.tvTitle)).setText(R.string.label_WiFi_Safe_Zone_Description);
                builder.setView(dialogLayout)
                        .setPositiveButton(R.string.button_OK, (dialog, which) -> wifiSafeZoneSelected(wifiRB.getCheckedItem()))
                        .setNegativeButton(R.string.button_Cancel, (dialog, i) -> Utils.hideLoading());
                builder.setOnCancelListener(dialog -> Utils.hideLoading());
            } else {
                builder.setMessage(R.string.label_No_wifi_in_range)
                    .setPositiveButton(R.string.button_OK, null);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Disabling sets "enabled" to false on the shared object from Utils.getBatterySaveMode and
     * then sends "setSettings". On success, setInformation redraws from the cached status, so the
     * pill can stay visible until the next poll reports the mode off.
     */
    private void buildBatterySaveModeDialog() {
        if(!Utils.hasPermission("modify")) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.label_Battery_save_mode_title)
               .setMessage(R.string.label_Battery_save_mode_description)
               .setNegativeButton(R.string.button_DISABLE, (dialog, which) -> {
                    Utils.Loge(TAG, "Attempting to disable Battery Save mode (" + which + ")");

                    try{
                        Utils.getBatterySaveMode().put("enabled", false);
                        Utils.Loge(TAG, Utils.getBatterySaveMode().toString());

                        VolleySingleton.getInstance(mContext).sendRequest("setSettings", new VolleyResponse(){
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT);
                                Utils.showSnackbar(snackbar);
                                setInformation(false);
                            }
                        }, new VolleyResponse(){
                            public void run() {
                                Utils.showGenericErrorDialog(getActivity(), getResponse(), null, null);
                            }
                        });
                    }catch (JSONException e) {
                        Utils.Loge(TAG, "Failed...... " + e.getMessage());
                    }catch(NoConnectionError e) {
                        // Without a connection, the retry reopens this dialog rather than
                        // resending.
                        Utils.showNoNetworkDialog(getActivity(), this::buildBatterySaveModeDialog);
                    }
               })
               .setPositiveButton(R.string.button_DISMISS, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as the battery-save dialog, but it edits the object from Utils.getDndSetting.
     */
    private void buildDNDModeDialog() {
        if(!Utils.hasPermission("modify")) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.label_DND_mode_title)
                .setMessage(R.string.label_DND_mode_description)
                .setNegativeButton(R.string.button_DISABLE, (dialog, which)-> {
                    Utils.Loge(TAG, "Attempting to disable DND mode (" + which + ")");

                    try{
                        Utils.getDndSetting().put("enabled", false);
                        Utils.Loge(TAG, Utils.getDndSetting().toString());

                        VolleySingleton.getInstance(mContext).sendRequest("setSettings", new VolleyResponse(){
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT);
                                Utils.showSnackbar(snackbar);
                                setInformation(false);
                            }
                        }, new VolleyResponse(){
                            public void run() {
                                Utils.showGenericErrorDialog(getActivity(), getResponse(), null, null);
                            }
                        });
                    }catch (JSONException e) {
                        Utils.Loge(TAG, "Failed...... " + e.getMessage());
                    }catch(NoConnectionError e) {
                        Utils.showNoNetworkDialog(getActivity(), this::buildDNDModeDialog);
                    }
                })
                .setPositiveButton(R.string.button_DISMISS, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void buildRingerModeDialog() {

    }

    /**
     * Informational only: it offers just a dismiss button and sends nothing.
     */
    private void buildSleepModeDialog() {
        if(!Utils.hasPermission("modify")) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.label_Sleep_mode_title)
                .setMessage(R.string.label_Sleep_mode_description)
                .setNegativeButton(R.string.button_DISMISS, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * mContext must be set here, before onCreateView registers the receiver and inflates the
     * marker with it.
     */
    @Override
    public void onAttach(Context context) {
        Utils.Loge(TAG, "onAttach()");
        mContext = context;
        super.onAttach(context);
    }

    /**
     * Stops the pending refresh and drops the context, so later replies are ignored by
     * setInformation's null check.
     */
    @Override
    public void onDetach() {
        Utils.Loge(TAG, "onDetach()");
        try{
            mContext.unregisterReceiver(mapFragmentBroadcastCommandReceiver);
            mHandler.removeCallbacks(refreshDeviceData);
        }catch(Exception ignored){}
        mContext = null;
        super.onDetach();
    }

    /**
     * Also stops any pending refresh if the fragment is destroyed while still attached.
     */
    @Override
    public void onDestroy() {
        Utils.Loge(TAG, "onDestroy()");
        try{
            mContext.unregisterReceiver(mapFragmentBroadcastCommandReceiver);
            mHandler.removeCallbacks(refreshDeviceData);
        }catch(Exception ignored){}
        super.onDestroy();
    }

    /**
     * Handles commands sent to "aMapFragment", chosen by the "what" extra. A missing or unknown
     * command is logged and ignored.
     */
    private BroadcastReceiver mapFragmentBroadcastCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getStringExtra("what");
            Utils.Loge(TAG, "Received command to " + what);
            if (what != null) {
                switch (what) {
                    case "hideInterface":
                        // Clears the map, moves the camera to a fixed spot and hides every overlay
                        // and button.
                        map.clear();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(37.8268716, -122.4239291)).tilt(0).zoom(16).build()));
                        mView.findViewById(R.id.rl_overlay_icons).setVisibility(View.GONE);
                        mView.findViewById(R.id.rl_overlay_icons_2).setVisibility(View.GONE);
                        rlAddressHolder.setVisibility(View.GONE);
                        rlBackground.setVisibility(View.GONE);
                        rlCall.setVisibility(View.GONE);
                        rlCenterMarker.setVisibility(View.GONE);
                        break;
                    case "stopUpdating":
                        try{
                            // Only the pending refresh is removed. A request already in flight
                            // queues no other one: its reply finds the tab left or the screen paused.
                            mHandler.removeCallbacks(refreshDeviceData);
                        }catch(Exception ignored){}
                        break;
                    case "showSelectedDeviceWithLoading":
                        // Same reload as the first load for a device: the indicator is shown and
                        // the camera is forced onto the watch.
                        getSelectedDeviceData(true);
                        break;
                    case "showSelectedDevice":
                        // Reloads silently and keeps the current camera unless the marker is
                        // off-screen.
                        getSelectedDeviceData(false);
                        break;
                }
            }
        } // broadcast receiver
    };
}
