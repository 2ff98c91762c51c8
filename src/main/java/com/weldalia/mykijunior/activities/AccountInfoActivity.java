/*
 * Shows the account info layout and adds no behaviour of its own.
 */
package com.weldalia.mykijunior.activities;

import android.app.Activity;
import android.os.Bundle;

import com.weldalia.mykijunior.R;

public class AccountInfoActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);
	}
}
