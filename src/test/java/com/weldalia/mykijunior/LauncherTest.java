/*
 * Checks that the launcher intent resolves to MainActivity, and that on a fresh start the login
 * fields and button are shown with the first-run language dialog on top, its flag grid visible.
 */
package com.weldalia.mykijunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weldalia.mykijunior.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsLoginFormAndFirstRunLanguageDialog() throws Exception {
		AppHost.start();
		Context context = RuntimeEnvironment.getApplication();
		// Uses the package manager's launch intent rather than a hand-built one, so the test fails
		// if the manifest's launcher entry stops pointing at MainActivity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		for (int id : new int[]{R.id.et_email, R.id.et_password, R.id.btn_enter_profile})
			assertTrue(activity.findViewById(id).isShown());
		// getLatestDialog gives the last dialog created during setup, and here that must be the
		// language picker holding gv_flags.
		Dialog languages = ShadowDialog.getLatestDialog();
		assertTrue(languages.isShowing());
		assertEquals(View.VISIBLE, languages.findViewById(R.id.gv_flags).getVisibility());
	}
}
