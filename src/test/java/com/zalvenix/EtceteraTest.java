/*
 * Checks Etcetera's answers against a simulated device. Each test builds a fresh activity and sets
 * it as UnityPlayer.currentActivity, which Etcetera reads. Standard output is captured so that
 * messages sent to Unity can be compared as text. Broadcasts and work posted to the UI thread wait
 * on the main looper, so the tests idle it before asserting. The campaign tests fill "iref" either
 * through a real broadcast to the receiver or by writing the file directly.
 */
package com.zalvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EtceteraTest {

	/**
	 * Action of the store's install broadcast that the tests send.
	 */
	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	private Activity activity;
	private PrintStream stdout;
	// What reaches Unity: the stand-in prints each message.
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		stdout = System.out;
		// Autoflush is on, so every println reaches the buffer at once and unity.toString() sees
		// it.
		System.setOut(new PrintStream(unity, true));
	}

	@After
	public void tearDown()
	{
		// Restores the console so later tests print normally again.
		System.setOut(stdout);
	}

	private void broadcast(Intent intent)
	{
		activity.sendBroadcast(intent);
		// Robolectric queues the broadcast on the paused main looper, and idling delivers it to
		// the receiver before the caller reads the file.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void writeCampaignFile(byte[] data) throws Exception
	{
		// Uses the same name and mode as the receiver, so each call replaces the previous contents
		// and getInstallReferrer sees exactly these bytes.
		FileOutputStream os = activity.openFileOutput("iref", Context.MODE_PRIVATE);
		os.write(data);
		os.close();
	}

	@Test
	public void isFacebookInstalledOnceItsPackageIs()
	{
		// The fresh package manager has no Facebook package yet, so this gives false, while the
		// same call after installPackage gives true.
		assertFalse(Etcetera.instance().isFacebookInstalled());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		assertTrue(Etcetera.instance().isFacebookInstalled());
	}

	@Test
	public void getInstallerGivesTheInstallerOfAnInstalledPackageOnly()
	{
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		assertEquals("com.android.vending", Etcetera.instance().getInstaller(activity.getPackageName()));
		// A package unknown to the package manager gives null rather than an exception.
		assertNull(Etcetera.instance().getInstaller("com.example.absent"));
	}

	@Test
	public void installBroadcastCampaignIsTheInstallReferrer()
	{
		broadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=store&utm_campaign=launch"));
		assertEquals("utm_source=store&utm_campaign=launch", Etcetera.instance().getInstallReferrer());
	}

	@Test
	public void getInstallReferrerIsNullWithoutAUsableCampaign() throws Exception
	{
		// A broadcast without the extra writes no file.
		broadcast(new Intent(INSTALL_REFERRER));
		assertNull(Etcetera.instance().getInstallReferrer());

		// An empty file, present but with zero bytes, also counts as no campaign.
		writeCampaignFile(new byte[0]);
		assertNull(Etcetera.instance().getInstallReferrer());

		// 8 * 1024 + 1 = 8193 bytes, one past 8 KiB, also reads as null.
		byte[] tooMuch = new byte[8 * 1024 + 1];
		Arrays.fill(tooMuch, (byte) 'a');
		writeCampaignFile(tooMuch);
		assertNull(Etcetera.instance().getInstallReferrer());
	}

	@Test
	public void runSafelyOnUiThreadRunsTheCommand()
	{
		// A one-element array is used because a lambda can capture only effectively final locals
		// but may change an element.
		final boolean[] ran = { false };
		Etcetera.instance().runSafelyOnUiThread(() -> ran[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran[0]);
	}

	@Test
	public void runSafelyOnUiThreadReportsAFailureOnlyWhenGivenACallback()
	{
		Runnable failing = () -> { throw new IllegalStateException("boom"); };

		Etcetera.instance().runSafelyOnUiThread(failing);
		shadowOf(Looper.getMainLooper()).idle();
		// Without a callback name the failure is swallowed and nothing is printed.
		assertEquals("", unity.toString());

		Etcetera.instance().runSafelyOnUiThread(failing, "onFailed");
		shadowOf(Looper.getMainLooper()).idle();
		// The exception's message, boom, goes to method onFailed of the object EbgEtcetera, and
		// trim drops println's line break.
		assertEquals("UnitySendMessage: EbgEtcetera.onFailed(boom)", unity.toString().trim());
	}
}
