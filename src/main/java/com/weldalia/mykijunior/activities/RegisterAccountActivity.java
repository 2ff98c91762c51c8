/*
 * Collects a new user's details, checks them locally, and sends three requests in a chain:
 * "registerAccount", then "getSecureToken", then "nameMe", which carries the name, phone and
 * optional photo. The activity calls setResult(666) and finishes only when "nameMe" succeeds. The
 * terms flow from TCAndPP starts in onCreate and is checked again before sending. The profile
 * photo is built in steps: askForPermissions, then chooseFileOrTakePicture (request 504), then
 * onActivityResult copies and rotates the image into mCapturedImageFile, then doCrop (request 604)
 * writes into mTargetImageURI, which becomes mPickedImageURI. The URI and file fields are set in
 * chooseFileOrTakePicture and read when the results arrive.
 */
package com.weldalia.mykijunior.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldalia.mykijunior.Constants;
import com.weldalia.mykijunior.GenericFileProvider;
import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.weldalia.mykijunior.items.CHandler;
import com.weldalia.mykijunior.volley.VolleyResponse;
import com.weldalia.mykijunior.volley.VolleySingleton;
import com.weldalia.tcpp.TCAndPP;
import com.android.volley.NoConnectionError;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAccountActivity extends Activity {

	private static final String TAG = "RegAccActivity";

	CircleImageView ivYourImage;

	private TCAndPP tcAndPP;

	/**
	 * Starts as the FileProvider URI of the camera output file. A gallery pick replaces it with
	 * the picked content URI and then with a plain file URI. It is the source that doCrop reads.
	 */
	private Uri mCapturedImageURI = null;
	/**
	 * Crop destination, set to the provider URI of mCapturedImageFile, so the crop writes back
	 * into that same file.
	 */
	private Uri mTargetImageURI = null;
	/**
	 * Stays null until a crop succeeds. The "nameMe" step encodes a photo only when this is
	 * non-null.
	 */
	private Uri mPickedImageURI = null;
	private File mCapturedImageFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Starting TCAndPP form Policy
		setContentView(R.layout.activity_register_account);

		// Passes the manifest's debuggable flag from the application info on to the terms library.
		TCAndPP.setDebuggable((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
		TCAndPP.setSlug(this,getString(R.string.privacy_slug));
		tcAndPP = new TCAndPP();

		// Uses the stored language, or the device language when none is stored, which is the same
		// lookup attachBaseContext does.
		String sLanguage = Preferences.getString(getApplicationContext(), "language", Locale.getDefault().getLanguage());
		Log.e(TAG, "Starting TCAndPP for language " + sLanguage);
		tcAndPP.startTCAndPPOnStartRegister(this, sLanguage);

		findViewById(R.id.iv_back).setOnClickListener(v -> finish());

		ivYourImage = findViewById(R.id.iv_your_image);
		ivYourImage.setOnClickListener(v -> askForPermissions());

		findViewById(R.id.btn_do_create_profile).setOnClickListener(v -> {

			// Emails are trimmed but passwords are not, so leading or trailing spaces count as
			// part of the password.
			final String et_email_one = ((TextView) findViewById(R.id.et_email_one)).getText().toString().trim();;
			final String et_email_two = ((TextView) findViewById(R.id.et_email_two)).getText().toString().trim();;
			String et_password_one = ((TextView) findViewById(R.id.et_password_one)).getText().toString();
			String et_password_two = ((TextView) findViewById(R.id.et_password_two)).getText().toString();
			final String et_your_name = ((TextView) findViewById(R.id.et_your_name)).getText().toString();
			final String et_your_number = ((TextView) findViewById(R.id.et_your_number)).getText().toString();

			// Checks run in a fixed order and stop at the first failure with a toast: an email
			// longer than 5 characters in a valid format, a matching second email, a password of
			// at least 6 characters, a matching second password, a name of at least 2 characters,
			// and a number of at least 8 characters. For example, a password "abc12" is rejected
			// by the length check.
			if(et_email_one.length() > 5 && Utils.checkValidEmail(et_email_one)) {

				if(et_email_one.equals(et_email_two)) {

					if(et_password_one.length() > 5) {

						if (et_password_one.equals(et_password_two)) {

							if (et_your_name.length() < 2) {
								Toast.makeText(this, R.string.error_Enter_your_name, Toast.LENGTH_LONG).show();
								findViewById(R.id.et_your_name).requestFocus();
								return;
							}

							if (et_your_number.length() < 8) {
								Toast.makeText(this, R.string.error_Enter_your_number, Toast.LENGTH_LONG).show();
								findViewById(R.id.et_your_number).requestFocus();
								return;
							}

							// Credentials go into Utils before the terms check, and the success
							// callbacks read them back through getUserName and getUserPassword.
							Utils.setUserName(et_email_one);
							Utils.setUserPassword(et_password_one);

							// When the terms are not yet accepted, the flow is started again and
							// nothing is sent, so the user has to press the button again.
							if(!tcAndPP.isNewUserAgreed()){
								tcAndPP.startTCAndPPOnStartRegister(RegisterAccountActivity.this, sLanguage);
								return;
							}

							try {
								Utils.showLoading(this);

								VolleySingleton.getInstance(this).sendRequest("registerAccount",
										new VolleyResponse() {
											public void run() {

												// Once registration succeeds, the terms acceptance
												// is confirmed and the username, encrypted password
												// and auto-login flag are saved, so a later login
												// can be automatic.
												tcAndPP.onConfirmRegistration(RegisterAccountActivity.this, Utils.getUserName());

												Preferences.put(getApplicationContext(), "mUsername", Utils.getUserName());
												Preferences.put(getApplicationContext(), "mPassword", CHandler.getInstance().encrypt(Utils.getUserPassword()));
												Preferences.put(getApplicationContext(), "mAutoLogin", true);

												VolleySingleton.getInstanceNoNetCheck(RegisterAccountActivity.this).sendRequest("getSecureToken",
														new VolleyResponse() { // success callback

															public void run() {

																// The loading indicator is hidden before "nameMe" is
																// sent, and the error handler of "nameMe" hides it
																// again.
																Utils.hideLoading();
																Utils.setAccountName(et_your_name);
																Utils.setAccountPhone(et_your_number);

																String sPhotoBase64 = null;
																if (mPickedImageURI != null) {
																	// Reads the bitmap that Picasso placed in the image
																	// view after cropping, not the file itself.
																	Bitmap originalBitmap = ((BitmapDrawable) ivYourImage.getDrawable()).getBitmap();

																	// The image is scaled down when either side is over
																	// its limit, then sent as JPEG at quality 75.
																	if (originalBitmap.getWidth() > Constants.RESIZE_IMAGE_X || originalBitmap.getHeight() > Constants.RESIZE_IMAGE_Y) { // check if larger then max allowed
																		originalBitmap = Utils.resizeBitmap(originalBitmap, Constants.RESIZE_IMAGE_X, Constants.RESIZE_IMAGE_Y);
																	}

																	sPhotoBase64 = Utils.bitmapToBase64(originalBitmap, Bitmap.CompressFormat.JPEG, 75);
																}

																// Stores null when no photo was picked.
																Utils.setUploadFileData(sPhotoBase64);

																VolleySingleton.getInstanceNoNetCheck(RegisterAccountActivity.this).sendRequest("nameMe",
																		new VolleyResponse() { // success callback
																			public void run() {

																				// A response that cannot be parsed is ignored, and
																				// the activity still finishes as a success.
																				try {
																					JSONObject postStatus = new JSONObject(getResponse());
																					if (postStatus.has("image")) {
																						Utils.setAccountPhoto(postStatus.optJSONObject("image"));
																					}
																				} catch (JSONException e) {
																					// image response can not be parsed
																				}

																				setResult(666);
																				finish();
																			}
																		}, new VolleyResponse() { // error callback
																			public void run() {
																				Utils.hideLoading();
																				Utils.showGenericErrorDialog(RegisterAccountActivity.this, getString(R.string.error_Saving_settings_s, getResponse()), null, null);
																			}
																		});
															}
														}, new VolleyResponse() { // error callback
															public void run() {
																Utils.hideLoading();
																Utils.showGenericErrorDialog(RegisterAccountActivity.this, getResponse(), null, null);
															}
														}
												);
											}
										}, new VolleyResponse() { // error callback
											public void run() {
												Utils.hideLoading();
												Utils.showGenericErrorDialog(RegisterAccountActivity.this, getResponse(), null, null);
											}
										}
								);

							} catch (NoConnectionError e) {
								Utils.hideLoading();
								Utils.showNoNetworkDialog(this, null);
							}

						} else {
							Toast.makeText(this, R.string.error_Passwords_mismatch, Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(this, R.string.error_Wrong_password, Toast.LENGTH_SHORT).show();
						findViewById(R.id.et_password_one).requestFocus();
					}

				} else {
					Toast.makeText(this, R.string.error_Emails_mismatch, Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, R.string.error_Wrong_username, Toast.LENGTH_SHORT).show();
				findViewById(R.id.et_email_one).requestFocus();
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		// An empty language keeps the base context; any other value wraps it with that locale.
		String sLanguage = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
		if(!sLanguage.isEmpty()) {
			super.attachBaseContext(LocaleHelper.wrap(newBase, sLanguage));
		}else{
			super.attachBaseContext(newBase);
		}
	}

	/***
	 * Method to check the needed permission for add image for camera and gallery.
	 */
	private void askForPermissions() {

		// Both permissions are needed. Request code 100 is the one matched in
		// onRequestPermissionsResult.
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			chooseFileOrTakePicture();

		} else {

			ActivityCompat.requestPermissions(this, permissions, 100);
			return;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		Utils.Loge(TAG, "onRequestPermissionsResult( " + requestCode + ", " +Arrays.asList(permissions).toString()+ ", " +
				Arrays.asList(grantResults).toString() + " (" + grantResults.length + ") )");

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0) {
			// If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
			return;
		}

		if(requestCode == 100){
			// Indexes 0 and 1 follow the order of the array built in askForPermissions, and both
			// must be granted before the picker opens.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				chooseFileOrTakePicture();
				// Permission is granted. Continue the action or workflow
				// in your app.
			}
		}
	}

	/***
	 * Private method that shows "choose" dialog or take a picture.
	 */
	private void chooseFileOrTakePicture() {

		// The loading indicator shown here is hidden on cancel, on a copy error, or after the crop
		// result.
		Utils.showLoading(this);

		File root = Utils.getExternalStorageDirectory(getApplicationContext(), Environment.DIRECTORY_PICTURES);

		// A file with a timestamp in its name is created empty in advance, so the camera app has a
		// target to write to.
		mCapturedImageFile = new File(root.getAbsolutePath() + "/IMG_" + System.currentTimeMillis() + ".jpg");
		if (!mCapturedImageFile.exists()) {
			try {
				mCapturedImageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The content URI is handed to the camera app through EXTRA_OUTPUT.
		mCapturedImageURI = GenericFileProvider.getUriForFile(getApplicationContext(),
				(getPackageName() + ".my.package.name.provider"), mCapturedImageFile);
		mTargetImageURI = mCapturedImageURI;

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
		galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		galleryIntent.setType("image/*");

		// The chooser lists gallery pickers and adds the camera capture as an extra option. Either
		// choice returns with request code 504.
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
		chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(chooserIntent, 504);
	}

	/***
	 * Handling the results of both take picture nad choose from gallery
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult: rq: " + requestCode + ", rs: " + resultCode);
		switch (requestCode) {

			case 504:

				switch (resultCode) {

					case RESULT_OK:

						// A gallery pick returns its URI in the data. A camera capture writes to
						// EXTRA_OUTPUT, returns no URI and takes the else branch.
						if (data != null && data.getData() != null) {
							mCapturedImageURI = data.getData();

							// The picked content is copied into the prepared local file so that
							// rotation and cropping work on one file. The crop starts only if the
							// first read returned at least one byte.
							try (InputStream inputstream = getContentResolver().openInputStream(mCapturedImageURI);
								 OutputStream output = new FileOutputStream(mCapturedImageFile)) {
								byte[] buffer = new byte[2048];
								int read = inputstream.read(buffer);
								if (read > 0) {
									do {
										output.write(buffer, 0, read);
									} while ((read = inputstream.read(buffer)) != -1);

									mCapturedImageFile = new File(mCapturedImageFile.getAbsolutePath());
									Utils.rotateBitmap(mCapturedImageFile);
									// The crop source becomes the local file URI, while the target
									// stays the provider URI of the same file.
									mCapturedImageURI = Uri.fromFile(mCapturedImageFile);

									// 504 + 100 = 604, which is the case handled further down.
									doCrop(requestCode + 100);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Utils.hideLoading();
								Utils.showGenericErrorDialog(this, getString(R.string.error_General_error), null, null);
							}

						} else {
							// A non-empty file means the camera wrote a photo. An empty file is
							// deleted.
							if (mCapturedImageFile.length() > 0) {
								Utils.rotateBitmap(mCapturedImageFile);
								getContentResolver().notifyChange(mCapturedImageURI, null);
								doCrop(requestCode + 100);
							} else {
								if (!mCapturedImageFile.getAbsolutePath().contains("/")) {
									this.deleteFile(mCapturedImageFile.getAbsolutePath());
								} else {
									mCapturedImageFile.delete();
								}
							}
						}
						break;

					case RESULT_CANCELED:
						Utils.hideLoading();
						break;
				}
				break;

			case 604:

				switch (resultCode) {

					case RESULT_OK:

						// The cropped image from the target URI replaces the camera placeholder, and
						// only now counts as the picked photo.
						mPickedImageURI = mTargetImageURI;
						Picasso.get().load(mTargetImageURI)
								.placeholder(R.drawable.icon_camera_for_gray_circle)
								.into(ivYourImage);
						break;

				}

				// Runs for every crop result, whether it is OK or not.
				Utils.hideLoading();
				break;
		}
	}

	/**
	 * Private method to activate the {@link Crop} functionality.
	 *
	 * @param aRequestCode value of the requestCode that will be return when activated the crop.
	 */
	private void doCrop(int aRequestCode) {

		// The crop is a square with a 512:512 aspect.
		int outputX = 512;
		int outputY = 512;

		Crop.of(mCapturedImageURI, mTargetImageURI)
				.asSquare()
				.withAspect(outputX, outputY)
				.start(this, aRequestCode);
	}
}
