/*
 * Saves the "referrer" extra of the store's install broadcast as raw bytes in the app-private file
 * "iref". Each write replaces any earlier campaign, and a failed write is only logged.
 */
package com.zalvenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the campaign of the store's install broadcast in the private file "iref", where
 * Etcetera.getInstallReferrer reads it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra writes nothing, so any campaign saved earlier stays in
		// place.
		if (referrer == null)
			return;

		try
		{
			// Written in the platform default charset, as getInstallReferrer decodes it.
			FileOutputStream os = context.openFileOutput("iref", Context.MODE_PRIVATE);
			os.write(referrer.getBytes());
			os.close();
			Log.i(Etcetera.TAG, "Campaign saved: " + referrer);
		}
		catch (IOException e)
		{
			// The failure is only logged, so the broadcast still ends normally.
			Log.w(Etcetera.TAG, "Error writing campaign data.");
		}
	}
}
