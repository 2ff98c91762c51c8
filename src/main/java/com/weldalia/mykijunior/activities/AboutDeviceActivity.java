/*
 * Shows a read-only list of device details taken from the cached watch settings and watch data in
 * Utils, plus a second list of remote commands for the watch. Tapping a command either sends it at
 * once through sendDeviceCommand or asks for confirmation first. Shut down uses a plain alert.
 * Lock, unlock and factory reset go through showConfirmationDialog, which runs the action only
 * after the user types a random number shown in the dialog. Lock and unlock also change the cached
 * "locked" setting and save it with a setSettings request. The screen language comes from the
 * saved "language" preference, applied in attachBaseContext.
 */
package com.weldalia.mykijunior.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.adapters.ApplicationSettingsAdapter;
import com.weldalia.mykijunior.adapters.SystemMenuAdapter;
import com.weldalia.mykijunior.items.ApplicationSetting;
import com.weldalia.mykijunior.items.SystemMenuItem;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class AboutDeviceActivity extends Activity
{
	private static final String TAG = "AboutDeviceActivity";

	View rootView;
	Handler mHandler = new Handler();
	ListView lvLabels, lvCommands;
	ImageView ivIcon;
	/**
	 * Holds at most one confirmation dialog. showConfirmationDialog checks it before building a
	 * new one, and the dialog's own click listeners read it back to get the input field and to
	 * dismiss.
	 */
	Dialog mDialog;
	/**
	 * The number the user must type to confirm. It is drawn again each time a new confirmation
	 * dialog is built, so a retried action never reuses an old code.
	 */
	int confirmationCode;
	
	/**
	 * Backs lvCommands. The click handler first looks up the tapped row by position here, then
	 * picks the action by that row's icon resource id.
	 */
	ArrayList<ApplicationSetting> mSystemCommands;
	ArrayList<SystemMenuItem> mSystemInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_device);

		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		ivIcon = findViewById(R.id.iv_camera);
		rootView = findViewById(R.id.root_view);
		TextView tvNickname = findViewById(R.id.txt_nickname);
		tvNickname.setText(R.string.label_System_Menu);

		// The placeholder is shown while the watch image loads.
		Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_circle).into(ivIcon);

		lvLabels = findViewById(R.id.lvLabels);
		lvCommands = findViewById(R.id.lvCommands);

		mSystemInfo = new ArrayList<>();
		// A missing key falls back to the NA label. The identifying rows are marked
		// text-selectable.
		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_Serial_Number_))
											.setValue(Utils.getWatchSettings().optString("serialNumber", getString(R.string.label_NA)))
											.setTextSelectable(true)
		);
		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_IMEI_)).setValue(Utils.getWatchId()).setTextSelectable(true));
		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_IMSI_)).setValue(Utils.getWatchSettings().optString("simImsi", getString(R.string.label_NA))).setTextSelectable(true));

		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_FW_Version_)).setValue(Utils.getWatchSettings().optString("fwVersion", getString(R.string.label_NA))).setTextSelectable(true));
		// The PIN row falls back to "1234" rather than NA when parentPin is absent, and unlike the
		// rows above it is not marked selectable.
		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_System_Menu_PIN_)).setValue(Utils.getWatchSettings().optString("parentPin", "1234")));

		// If uptime
		long uptime = Utils.getWatchSettings().optLong("lastBootTime", 0);
		// A lastBootTime that is absent or 0 skips both the uptime row and the battery row.
		if (uptime > 0)
		{
			// Online watches are measured against the phone's clock. Offline watches are measured
			// against their last report time, which is multiplied by 1000 (a timeStamp of 1700
			// becomes 1700000) before it is passed to timeBetween with the boot time.
			long now;
			if (Utils.getWatchData().optBoolean("online", false))
			{
				now = System.currentTimeMillis();
			}
			else
			{
				now = Utils.getWatchData().optLong("timeStamp") * 1000;
			}
			String uptimeStr = Utils.timeBetween(uptime, now);
			// The same online flag picks the label, so the value measured to now reads as current
			// uptime, and the value measured to the last report reads as last uptime.
			if (Utils.getWatchData().optBoolean("online", false))
			{
				mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_Current_Uptime_)).setValue(uptimeStr));
			}
			else
			{
				mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_Last_uptime_)).setValue(uptimeStr));
			}

			// If On battery
			long batteryTime = Utils.getWatchSettings().optLong("lastBatteryUnplug", 0);
			// The battery row appears only when an unplug time is known and the charging value is
			// 0.
			if (batteryTime > 0 && Utils.getWatchData().optInt("charging", 0) == 0)
			{
				// An unplug recorded before the last boot is clamped to the boot time. With boot
				// 5000 and unplug 3000, the battery time is counted from 5000, so it never exceeds
				// the uptime.
				if (batteryTime < uptime)
				{
					batteryTime = uptime;
				}
				mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_On_Battery_))
													.setValue(Utils.timeBetween(batteryTime, now)));
			}
		}

		// Joins the mop setting and the mode data value with a comma, each falling back
		// separately, so both missing gives "NA, NA" (using the NA label).
		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_Mobile_Network_)).setValue(Utils.getWatchSettings().optString("mop", getString(R.string.label_NA)) + ", " + Utils.getWatchData().optString("mode", getString(R.string.label_NA))));
		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_Roaming_)).setValue(getString((Utils.getWatchSettings().optBoolean("isRoaming", false) ? R.string.label_Yes : R.string.label_No))));

		String batteryChargingCycles = Utils.getWatchSettings().optString("batteryChargingCycles", getString(R.string.label_NA));
		String batteryFullCycles = Utils.getWatchSettings().optString("batteryFullCycles", getString(R.string.label_NA));
		// The format string receives the charging cycles first and the full cycles second. Either
		// one can be the NA label.
		mSystemInfo.add(new SystemMenuItem().setLabel(getString(R.string.label_Battery_Cycles_)).setValue(getString(R.string.label_Battery_cycles_full, batteryChargingCycles, batteryFullCycles)));

		SystemMenuAdapter systemMenuAdapter = new SystemMenuAdapter(getApplicationContext(), 0, mSystemInfo);
		lvLabels.setAdapter(systemMenuAdapter);
		// Info rows get no click handler, so tapping them does nothing.
		lvLabels.setOnItemClickListener(null);

		mSystemCommands = new ArrayList<>();
		mSystemCommands.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_play_sound, getString(R.string.label_Play_Sound)));
		mSystemCommands.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_restart_watch, getString(R.string.label_Restart)));
		mSystemCommands.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_shutdown_watch, getString(R.string.label_Shut_Down)).setBackgroundResource(R.color.orange));
		mSystemCommands.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_lock_watch, getString(R.string.label_Lock)).setBackgroundResource(R.color.redMenu));
		mSystemCommands.add(new ApplicationSetting(ApplicationSetting.SettingType.GENERAL, R.mipmap.icon_reset_watch, getString(R.string.label_Factory_Reset)).setBackgroundResource(R.color.redMenu));

		ApplicationSettingsAdapter commandsAdapter = new ApplicationSettingsAdapter(getApplicationContext(), 0, mSystemCommands);
		lvCommands.setAdapter(commandsAdapter);
		lvCommands.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Dispatch is by icon id rather than position, so reordering mSystemCommands keeps
				// each action on its own row. A row whose icon has no case does nothing when
				// tapped.
				switch (mSystemCommands.get(position).getIcon())
				{
					case R.mipmap.icon_play_sound:
						// Play sound and restart are sent without any confirmation, and both
						// report success with the same snackbar text.
						sendDeviceCommand("plaYsound", getString(R.string.label_Command_sent));
						break;
					case R.mipmap.icon_restart_watch:
						sendDeviceCommand("rebOot", getString(R.string.label_Command_sent));
						break;
					case R.mipmap.icon_shutdown_watch:
						// Shut down asks with a standard alert instead of the code dialog. Cancel
						// has no listener and only closes the alert.
						AlertDialog.Builder b = new AlertDialog.Builder(AboutDeviceActivity.this);
						b.setTitle(R.string.label_Shut_Down)
						 .setMessage(R.string.label_Confirm_shut_down)
						 .setPositiveButton(R.string.button_Shut_Down, new DialogInterface.OnClickListener()
						 {
							 @Override
							 public void onClick(DialogInterface dialog, int which)
							 {
								 sendDeviceCommand("shuTdown", getString(R.string.label_Command_sent));
							 }
						 })
						 .setNegativeButton(R.string.button_Cancel, null);
						AlertDialog ad = b.create();
						ad.show();
						break;

					case R.mipmap.icon_lock_watch:
						// The cached "locked" flag picks unlock or lock. Both confirm paths write
						// that flag before sending setSettings, so the next tap offers the
						// opposite action; a lock that fails clears it again.
						if (Utils.getWatchSettings().optBoolean("locked", false))
						{
							confirmUnlockDevice();
						}
						else
						{
							confirmLockDevice();
						}
						break;

					case R.mipmap.icon_reset_watch:
						// Factory reset needs the typed code before anything is sent.
						confirmFactoryReset();
						break;
				}
			}
		});
	}
	
	@Override
	protected void attachBaseContext(Context base)
	{
		// The saved language is used first, and the system language is the default. A saved empty
		// code leaves the base context unwrapped.
		String code = Preferences.getString(base, "language", Locale.getDefault().getLanguage());
		if ( !code.isEmpty() )
		{
			super.attachBaseContext(LocaleHelper.wrap(base, code));
		}
		else
		{
			super.attachBaseContext(base);
		}
	}

	//region - - - - - - - - - - - - -Device related commands - - - - - - - - - - - - - - - - - - -

	private void showDeviceInformation()
	{

	}

	/**
	 * Stores the command in Utils and then posts a sendDevCmd request. sendRequest receives only
	 * the request name, so the command must be set in Utils beforehand. On success, messageOk
	 * shows as a long snackbar on rootView. On failure, an error dialog shows the response text.
	 */
	private void sendDeviceCommand(final String cmd, final String messageOk)
	{
		Utils.setDevCmdToSend(cmd, "", "");
		VolleySingleton.getInstanceNoNetCheck(AboutDeviceActivity.this).sendRequest("sendDevCmd", new VolleyResponse()
		{
			@Override
			public void run()
			{
				Utils.showSnackbar(Snackbar.make(rootView, messageOk, Snackbar.LENGTH_LONG));
			}
		}, new VolleyResponse()
		{
			@Override
			public void run()
			{
				Utils.showGenericErrorDialog(AboutDeviceActivity.this, getString(R.string.error_Sending_command_s, getResponse()), null, null);
			}
		});
	}

	private void confirmFactoryReset()
	{
		// The success message names the watch nickname, read when the command is sent.
		showConfirmationDialog(getString(R.string.label_Factory_Reset), getString(R.string.label_Delete_account_information), getString(R.string.button_DELETE), new Runnable()
		{
			@Override
			public void run()
			{
				sendDeviceCommand("factorYreset", getString(R.string.label_Watch_is_resetting_, Utils.getWatchNickname()));
			}
		});
	}
	
	private void confirmLockDevice()
	{
		// If the request fails, or there is no connection, the "locked" key is removed. optBoolean
		// then falls back to false, so the next tap offers Lock again. With no network, the retry
		// reopens this confirmation with a new code.
		showConfirmationDialog(getString(R.string.label_Lock), getString(R.string.label_Watch_lock_description), getString(R.string.button_LOCK), new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Utils.getWatchSettings().put("locked", true);
					VolleySingleton.getInstance(AboutDeviceActivity.this).sendRequest("setSettings", new VolleyResponse()
					{
						@Override
						public void run()
						{
							Utils.showSnackbar(Snackbar.make(rootView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));
						}
					}, new VolleyResponse()
					{
						@Override
						public void run()
						{
							Utils.getWatchSettings().remove("locked");
							Utils.showSnackbar(Snackbar.make(rootView, getString(R.string.error_Saving_settings_s, getResponse()), Snackbar.LENGTH_LONG));
						}
					});
				}
				catch (JSONException e)
				{
				}
				catch (NoConnectionError e)
				{
					Utils.getWatchSettings().remove("locked");
					Utils.showNoNetworkDialog(AboutDeviceActivity.this, () -> confirmLockDevice());
				}
			}
		});
	}
	
	private void confirmUnlockDevice()
	{
		// Same as confirmLockDevice but writes false. The no-network retry also reopens the
		// confirmation dialog.
		showConfirmationDialog(getString(R.string.label_Lock), getString(R.string.label_Watch_unlock_description), getString(R.string.button_UNLOCK), new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Utils.getWatchSettings().put("locked", false);
					VolleySingleton.getInstance(AboutDeviceActivity.this).sendRequest("setSettings", new VolleyResponse()
					{
						@Override
						public void run()
						{
							Utils.showSnackbar(Snackbar.make(rootView, R.string.label_Settings_saved_successfully, Snackbar.LENGTH_SHORT));
						}
					}, new VolleyResponse()
					{
						@Override
						public void run()
						{
							Utils.showSnackbar(Snackbar.make(rootView, getString(R.string.error_Saving_settings_s, getResponse()), Snackbar.LENGTH_LONG));
						}
					});
				}
				catch (JSONException e)
				{
				}
				catch (NoConnectionError e)
				{
					Utils.showNoNetworkDialog(AboutDeviceActivity.this, () -> confirmUnlockDevice());
				}
			}
		});
	}

	//endregion

	/** Displays confirmation dialog and executes runnable if confirmed **/
	private void showConfirmationDialog(String headline, String confirmText, String confirmButtonText, final Runnable confirmRunnable)
	{
		// A request made while a dialog is already showing is ignored. This keeps mDialog and
		// confirmationCode pointing at the visible dialog.
		if (mDialog == null || !mDialog.isShowing())
		{
			// (int)(Math.random() * 9999) ranges over 0 to 9998, so the code ranges over 1000 to
			// 10998. A random value of 0.5 gives 4999 + 1000 = 5999.
			confirmationCode = (int) (Math.random() * 9999) + 1000;
			
			mDialog = new Dialog(AboutDeviceActivity.this, R.style.DialogTheme);
			mDialog.setContentView(R.layout.custom_dialog_delete_account);

			((TextView)mDialog.findViewById(R.id.tvHeadline)).setText(headline);
			((TextView)mDialog.findViewById(R.id.tvConfirmTextTwo)).setText(confirmText);
			((TextView)mDialog.findViewById(R.id.btnDelete)).setText(confirmButtonText);
			
			mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			// Back presses and outside taps can't close the dialog. It ends only through Cancel or
			// a non-empty entry on the confirm button.
			mDialog.setCancelable(false);
			
			mDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mDialog.dismiss();
				}
			});
			((TextView) mDialog.findViewById(R.id.tvConfirmTextOne)).setText(getString(R.string.label_Enter_this_number_to_continue_d_, confirmationCode));
			((EditText)mDialog.findViewById(R.id.etVerification)).setHint(String.valueOf(confirmationCode));

			mDialog.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String typed = ((EditText)mDialog.findViewById(R.id.etVerification)).getText().toString();
					// Empty input does nothing and leaves the dialog open. Any non-empty entry
					// closes it, but the runnable runs only when the number equals
					// confirmationCode, so a wrong code just dismisses it.
					if (typed.length() > 0)
					{
						// The check compares exact text, so " 5999" or "05999" fails even though
						// the number matches.
						if (typed.equals(String.valueOf(confirmationCode)))
						{
							if (confirmRunnable != null)
							{
								confirmRunnable.run();
							}
						}

						mDialog.dismiss();
					}
				}
			});
			
			mDialog.show();
		}
	}


	
	
}
