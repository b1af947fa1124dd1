/*
 * Runs Etcetera once against a simulated device and prints each result instead of asserting. The
 * device is prepared first: Facebook is installed, the store is recorded as this app's installer,
 * and the install broadcast is delivered. Only then are the four queries made. The last call fails
 * on purpose, so its report to Unity shows up in the output as well.
 */
package com.zalvenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part (its player activity, then the calls of the C# side) and the
 * device's (an installed Facebook app, the store as installer, the store's install broadcast),
 * and prints what each call gives. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This is set before any Etcetera call, since Etcetera finds the activity here.
		UnityPlayer.currentActivity = activity;

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=google-play&utm_campaign=launch"));
		// Delivers the queued broadcast so that "iref" exists before getInstallReferrer runs.
		shadowOf(Looper.getMainLooper()).idle();

		Etcetera etcetera = Etcetera.instance();
		System.out.println("isFacebookInstalled(): " + etcetera.isFacebookInstalled());
		System.out.println("getInstaller(\"" + activity.getPackageName() + "\"): " + etcetera.getInstaller(activity.getPackageName()));
		// Prints null, as no package of this name is installed.
		System.out.println("getInstaller(\"com.example.absent\"): " + etcetera.getInstaller("com.example.absent"));
		System.out.println("getInstallReferrer(): " + etcetera.getInstallReferrer());

		etcetera.runSafelyOnUiThread(() -> { throw new IllegalStateException("boom"); }, "onFailed");
		// The failing command runs only when the looper is idled, and its report then prints as
		// UnitySendMessage: EbgEtcetera.onFailed(boom).
		shadowOf(Looper.getMainLooper()).idle();
	}
}
