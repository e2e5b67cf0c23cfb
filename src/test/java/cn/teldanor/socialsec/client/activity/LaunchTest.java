/*
 * Tests of starting the app: the splash screen's version check, the introduction that home hands
 * over to when nothing is seeded, and home stopping when there is no external storage.
 */
package cn.teldanor.socialsec.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;

import cn.teldanor.socialsec.client.AppTestBase;
import cn.teldanor.socialsec.client.oversea.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class LaunchTest extends AppTestBase {

	@Test
	public void splashOpensHomeWhenTheVersionIsSupported() throws Exception {
		final SplashScreen splash = start(SplashScreen.class, null);
		// The splash moves on from its own thread after a delay, so the test polls for the started
		// activity.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainPage.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashRefusesAVersionThePortalNoLongerSupports() throws Exception {
		// In this test, an installed version code of 0 is one the portal refuses.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		SplashScreen splash = start(SplashScreen.class, null);
		waitFor(() -> dialogMessage() != null);
		assertTrue(dialogMessage().contains("升级"));
		// The splash thread decides after two seconds; it must not go on to the home page.
		Thread.sleep(2500);
		// Runs any main-thread work the splash thread posted during the sleep, so a start of home
		// would be recorded by now.
		idleFor(0);
		assertNull(nextStarted(splash));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunShowsTheIntroductionAndItsTwoWays() {
		MainPage home = start(MainPage.class, null);
		assertEquals(Introduce.class.getName(), nextStarted(home).getComponent().getClassName());
		// Home finishes once it has handed over to the introduction.
		assertTrue(home.isFinishing());

		Introduce intro = start(Introduce.class, null);
		intro.findViewById(R.id.startCertButton).performClick();
		assertEquals(QcodeScan.class.getName(), nextStarted(intro).getComponent().getClassName());
		intro.findViewById(R.id.reloginButton).performClick();
		assertEquals(Relogin.class.getName(), nextStarted(intro).getComponent().getClassName());
	}

	@Test
	public void homeWarnsAndStaysWithoutStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainPage home = start(MainPage.class, null);
		// Home shows the warning and starts nothing, not even the introduction.
		assertEquals(app.getString(R.string.sdcard_unavailable), dialogMessage());
		assertNull(nextStarted(home));
	}
}
