/*
 * Adds a watch to the account by scanning a barcode. The scan button checks camera and storage
 * permissions, asking for them if needed, and then starts BarcodeScanActivity. onActivityResult
 * parses the scanned code into a watch id and PIN and stores them in Utils. An ADP code sends
 * requestPrivileges and shows the returned name and image in a dialog. An NDP code runs
 * registerDevice, then setPhonebookContact to save the account as the first contact, then
 * setSettings when the account has a phone number. The NDP chain ends by setting the
 * BaseTabsTopActivity flags, returning result 662 and finishing.
 */
package com.weldalia.mykijunior.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.items.ContactItem;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.android.volley.NoConnectionError;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddWatchActivity extends Activity
{
	private static final String TAG = "AddWatchActivity";
	
	/**
	 * Kept so showDeviceAddedDialog won't stack a second dialog over a visible one, and so the OK
	 * listener can dismiss it.
	 */
	private Dialog watchAddedDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_watch);

		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		// Opening settings also finishes this screen, so leaving settings does not return here.
		findViewById(R.id.iv_settings).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(AddWatchActivity.this, SettingsActivity.class);
				startActivity(intent);

				finish();
			}
		});

		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The array lists camera first and storage second, and onRequestPermissionsResult
				// reads grantResults in that same order.
				final String[] permissions = new String[] {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				if (ContextCompat.checkSelfPermission(AddWatchActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(AddWatchActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				{
					Utils.Loge(TAG,"Permissions already granted");
					startBarcodeScanner();
				}
				else
				{
					Utils.Loge(TAG,"Asking for permissions");
					// 666 must match the request code checked in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(AddWatchActivity.this, permissions, 666);
				}
			}
		});
	}
	
	@Override
	protected void attachBaseContext(Context base)
	{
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
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 666)
		{
			// Both permissions must be granted; if either is denied, or the request was cancelled
			// with no results, the dialog is shown and the scanner stays closed.
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				// camera and storage permissions were granted
				Utils.Loge(TAG,"Permissions granted" );
				startBarcodeScanner();
			}
			else
			{
				// permission denied
				new AlertDialog.Builder(AddWatchActivity.this)
					.setTitle(R.string.error_Permissions_denial_title_storage_and_camera)
					.setMessage(R.string.error_Permissions_denial_title_storage_and_camera_description)
					.setPositiveButton(R.string.button_OK, null)
					.create().show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent)
	{
		super.onActivityResult(requestCode, resultCode, requestIntent);
		Utils.Loge(TAG,"onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )" );

		// Loading is hidden for every result, whatever the request or result code.
		Utils.hideLoading();
		switch (requestCode)
		{
			case 679:
			{
				// 679 is the request code that startBarcodeScanner passes. Only result code 663 is
				// acted on, and any other result is ignored.
				switch (resultCode)
				{
					case 663:
					{
						String barcode = requestIntent.getStringExtra("barcode");
						if (barcode != null && barcode.length() > 0)
						{
							// The expected form is PREFIX:id:pin, e.g. "NDP:12345:678" splits into
							// ["NDP", "12345", "678"]. Codes without a colon, with fewer than
							// three parts or with another prefix are ignored.
							if (barcode.contains(":"))
							{
								// split drops trailing empty strings. "NDP:12345:" gives two parts
								// and is ignored, while "NDP::678" gives three parts with an empty
								// id, which the length check below rejects.
								String[] splitBarcode = barcode.split(":");
								if (splitBarcode.length > 2)
								{
									String watchId;
									String watchPin;

									// Both branches store the id and PIN in Utils before starting
									// their request, because neither request receives them as
									// arguments. A watch already in the list gets an error dialog
									// instead.
									switch (splitBarcode[0])
									{
										// ADP asks for privileges on the scanned watch, and the
										// success path shows the added-device dialog.
										case "ADP":
										{
											watchId = splitBarcode[1];
											if (!Utils.watchIsInList(watchId))
											{
												watchPin = splitBarcode[2];
												if (watchId.length() > 0 && watchPin.length() > 0)
												{
													Utils.setWatchId(watchId);
													Utils.setWatchPin(watchPin);
													requestDevicePrivileges();
												}
											}
											else
											{
												Utils.showGenericErrorDialog(AddWatchActivity.this, getString(R.string.error_Watch_already_in_your_account), null, null);
											}
											break;
										}
										// NDP starts the registration chain, which ends by
										// finishing this screen.
										case "NDP":
										{
											watchId = splitBarcode[1];
											if (!Utils.watchIsInList(watchId))
											{
												watchPin = splitBarcode[2];
												if (watchId.length() > 0 && watchPin.length() > 0)
												{
													Utils.setWatchId(watchId);
													Utils.setWatchPin(watchPin);
													sendRegistrationInfo();
												}
											}
											else
											{
												Utils.showGenericErrorDialog(AddWatchActivity.this, getString(R.string.error_Watch_already_in_your_account), null, null);
											}
										}
									}
								}
							}
						}
						break;
					}
				}
			}
		}
	}
	
	
	//region - - - - - - - - - - - - - - - Permissions - - - - - - - - - - - - - - - - - - - - - -

	/** Starts the barcode scanner activity. */
	private void startBarcodeScanner()
	{
		Intent intent = new Intent(AddWatchActivity.this, BarcodeScanActivity.class);
		// SINGLE_TOP reuses a scanner already on top of the stack instead of starting a second
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 679);
	}

	//endregion



	//region - - - - - - - - - - - - - - - Dialogs - - - - - - - - - - - - - - - - - - - - - - - - -

	/**
	 * Shows the device added dialog with the device name and icon.
	 */
	private void showDeviceAddedDialog(String name, String imgLink)
	{
		// A call made while the dialog is already showing is ignored.
		if (watchAddedDialog == null || !watchAddedDialog.isShowing())
		{
			watchAddedDialog = new Dialog(AddWatchActivity.this, R.style.DialogTheme);
			watchAddedDialog.setContentView(R.layout.custom_dialog_device_added_pending);
			
			watchAddedDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			
			watchAddedDialog.findViewById(R.id.btn_okay).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					watchAddedDialog.dismiss();
				}
			});

			CircleImageView ivDeviceIcon = watchAddedDialog.findViewById(R.id.device_icon);
			// An empty image link skips Picasso, so the image set in the layout stays.
			if (imgLink.length() > 0)
			{
				Utils.Loge(TAG,"Loading watchIcon from " + imgLink);
				Picasso.get().load(imgLink).placeholder(R.drawable.icon_camera_for_gray_circle).into(ivDeviceIcon);
			}

			((TextView) watchAddedDialog.findViewById(R.id.device_name)).setText(name);
			
			watchAddedDialog.show();
		}
	}

	//endregion

	/** Requests privileges for the scanned device **/
	private void requestDevicePrivileges()
	{
		// Loading is shown here and hidden on every path: success, error response and
		// NoConnectionError. The response is parsed as JSON, and name and image default to empty.
		// A parse failure only prints the stack trace, so no dialog appears.
		Utils.showLoading(AddWatchActivity.this);
		try
		{
			VolleySingleton.getInstance(getApplicationContext()).sendRequest("requestPrivileges", new VolleyResponse()
			{
				@Override
				public void run()
				{
					try
					{
						Utils.hideLoading();
						JSONObject privilegesNotification = new JSONObject(getResponse());
						String name = privilegesNotification.optString("name", "");
						String imgLink = privilegesNotification.optString("image", "");
						
						showDeviceAddedDialog(name, imgLink);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}, new VolleyResponse()
			{
				@Override
				public void run()
				{
					Utils.hideLoading();
					Utils.showGenericErrorDialog(AddWatchActivity.this, getString(R.string.error_Adding_new_device_s, getResponse()), null, null);
				}
			});
		}
		catch (NoConnectionError e)
		{
			Utils.hideLoading();
			// The no-network retry calls this method again, which shows loading and sends the
			// request anew.
			Utils.showNoNetworkDialog(AddWatchActivity.this, () -> requestDevicePrivileges());
		}
	}

	private void sendRegistrationInfo()
	{
		// On success the flow continues with setWatchFirstContact. An error response shows a
		// dialog with a runnable that calls this method again, and no network offers the same
		// retry.
		Utils.showLoading(AddWatchActivity.this);
		try
		{
			VolleySingleton.getInstance(getApplicationContext()).sendRequest("registerDevice", new VolleyResponse()
			{
				@Override
				public void run()
				{
					Utils.hideLoading();
					setWatchFirstContact();
				}
			}, new VolleyResponse()
			{
				@Override
				public void run()
				{
					Utils.hideLoading();
					Utils.showGenericErrorDialog(AddWatchActivity.this, getString(R.string.error_Registering_device_s, getResponse()),
						() -> sendRegistrationInfo()
						, null);
				}
			});
		}
		catch(NoConnectionError e)
		{
			Utils.hideLoading();
			Utils.showNoNetworkDialog(AddWatchActivity.this, () -> sendRegistrationInfo());
		}
	}

	/**
	 * Creates the account's entry as the first watch contact and sends it
	 */
	private void setWatchFirstContact()
	{
		ContactItem firstContact = new ContactItem();

		// The contact takes index 1 and is a favourite in the Family group. It is named after the
		// account, or "Application" when the account name is empty. Its id is the current time in
		// whole seconds: 1700000000123 ms gives "1700000000".
		firstContact.setIndex(1)
					 .setName(Utils.getAccountName().length() > 0 ? Utils.getAccountName() : "Application")
					 .setFavourite(1)
					 .setGroup("Family")
					 .setMsisdn(Utils.getAccountPhone())
					 .setImageUrl(Utils.getAccountPhoto(false))
					 .setImageTime(Utils.getAccountPhotoTime())
				     .setContactID(String.valueOf(System.currentTimeMillis()/1000))
				     .setUsername(Utils.getUserName());
		
		// The contact is passed on through Utils rather than as a request argument, so it must be
		// set before sendRequest.
		Utils.setEditingContact(firstContact);

		try
		{
			Utils.showLoading(AddWatchActivity.this, getString(R.string.label_Saving_first_contact));
			VolleySingleton.getInstance(getApplicationContext()).sendRequest("setPhonebookContact", new VolleyResponse()
			{
				@Override
				public void run()
				{
					// The settings update happens only when the account has a phone number; the
					// result and finish happen either way.
					if (Utils.getAccountPhone().length() > 0)
					{
						try
						{
							// An account phone of "5550100" gives sos "tel:5550100". lang uses the
							// same preference and default as attachBaseContext.
							Utils.setWatchSettings(new JSONObject().put( "sos", "tel:" + Utils.getAccountPhone() )
							                                       .put( "lang", Preferences.getString(getApplicationContext(), "language", Locale.getDefault().getLanguage()) ));
						}
						catch (Exception ee)
						{
						}
	
						// A failure is shown, and closing it ends the screen as the watch was added.
						VolleySingleton.getInstanceNoNetCheck(getApplicationContext()).sendRequest("setSettings", new VolleyResponse()
						{
							@Override
							public void run()
							{
								// The two flags and result 662 are set on every path that ends
								// this screen: here, in the settings-error close handler, and when
								// there is no phone number.
								BaseTabsTopActivity.newWatchAdded = true;
								BaseTabsTopActivity.reloadOnResume = true;
								Utils.hideLoading();
								setResult(662);
								finish();
							}
						}, new VolleyResponse()
						{
							@Override
							public void run()
							{
								Utils.hideLoading();
								Utils.showGenericErrorDialog(AddWatchActivity.this, getString(R.string.error_Saving_settings_s, getResponse()), null, () ->
								{
									BaseTabsTopActivity.newWatchAdded = true;
									BaseTabsTopActivity.reloadOnResume = true;
									setResult(662);
									finish();
								});
							}
						});
					}
					else
					{
						// With no account phone, the settings step is skipped and the screen
						// finishes right after the contact is saved.
						BaseTabsTopActivity.newWatchAdded = true;
						BaseTabsTopActivity.reloadOnResume = true;
						Utils.hideLoading();
						setResult(662);
						finish();
					}
				}
			}, new VolleyResponse()
			{
				@Override
				public void run()
				{
					Utils.hideLoading();
					// The retry calls setWatchFirstContact again, which rebuilds the contact with
					// a new time-based id.
					Utils.showGenericErrorDialog(AddWatchActivity.this, getString(R.string.error_Saving_contact_info_s, getResponse()),
						() -> setWatchFirstContact(), null);
				}
			});
		}
		catch (NoConnectionError e)
		{
			Utils.hideLoading();
			Utils.showNoNetworkDialog(AddWatchActivity.this, () -> setWatchFirstContact());
		}
	}

}
