/*
 * Common base for the app's Robolectric tests. Before each test it starts the portal server once
 * per JVM and reloads its data, configures the hosted device, and initialises ImageLoader. The
 * helpers start screens, move the main looper in real or virtual time, and read dialogs and stored
 * task rows. They also fetch persons from the portal, insert task rows through EzidDataProvider,
 * and build camera frames holding a QR code. Subclasses rely on the ids here matching persons in
 * the portal's data.
 */
package cn.teldanor.socialsec.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.DataReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppHost;
import portal.PortalServer;

/**
 * Runs each test on the hosted device with the portal stand-in on 127.0.0.1, reloaded to its
 * data file before every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Persons of the portal's data file. */
	protected static final String READY_FIRST_TIME_ID = "310105194912015132";
	protected static final String READY_ID = "310104195203154242";
	protected static final String NOT_READY_ID = "310101195511082464";

	private static PortalServer portal;

	protected Application app;

	@Before
	public void startDeviceAndPortal() throws Exception {
		if (portal == null) {
			// Port 0 lets the system choose a free port. The property must be set before
			// DataReader is first loaded, which is why this runs once, inside the null check.
			portal = PortalServer.start(0);
			// Read once, when DataReader is first loaded.
			System.setProperty("ezid.server", portal.getBaseUrl());
		}
		// Reloading on every test undoes changes earlier tests made to the portal's persons.
		portal.reload();
		AppHost.configureDevice();
		app = RuntimeEnvironment.getApplication();
		// SplashScreen does this at launch; screens started directly here rely on it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume, so its views exist when the
		// test reads them.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main loop until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 seconds of wall-clock time. Each 20 ms pause lets real background
		// threads run, and idle then delivers whatever they posted to the main looper.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main loop as if the given time had passed. */
	protected static void idleFor(long millis) {
		// Unlike waitFor, this advances the looper's virtual clock, so posted delays run at once
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null means no dialog was ever shown, or the latest one is already dismissed.
		return dialog == null || !dialog.isShowing() ? null
				: shadowOf(dialog).getMessage().toString();
	}

	/** The person as the portal answers a lookup by ID number. */
	protected static EzidEntity person(String idcardNum) {
		// This performs a real lookup against the portal, so the person matches what the app
		// itself would receive.
		return new DataReader().getUserInfoByIdcard(idcardNum);
	}

	protected static Intent withEntity(EzidEntity entity) {
		return new Intent().putExtra("ezid_entity", entity);
	}

	/** Stores a task row for the person; the values given complete or override the defaults. */
	protected long insertTask(EzidEntity person, int uploadStatus, int primary, ContentValues more) {
		ContentValues cv = new ContentValues();
		cv.put("idcard_id", person.getPassportId());
		cv.put("user_name", person.getName());
		cv.put("val_code", person.getValidationCode());
		cv.put("location", person.getServiceUnit());
		cv.put("department", person.getDepartment());
		cv.put("certform_id", person.getCertFormId());
		cv.put("user_phone", person.getMobileNum());
		cv.put("create_time", "2026-12-01");
		cv.put("upload_status", uploadStatus);
		cv.put("primery_account", primary);
		if (more != null) {
			// putAll replaces same-named defaults, so a caller can override upload_status or any
			// other column through more.
			cv.putAll(more);
		}
		// The provider returns the new row's URI, and its last path segment is the row id.
		return Long.parseLong(app.getContentResolver()
				.insert(EzidDataProvider.CONTENT_URI_TASKS, cv).getLastPathSegment());
	}

	/** One column of the first task row that matches. */
	protected String column(String column, String selection, String... args) {
		Cursor c = app.getContentResolver().query(EzidDataProvider.CONTENT_URI_TASKS,
				new String[] {column}, selection, args, null);
		try {
			// Only the first matching row is read. If none matches, the result is null.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** One column of the task row of the person with that ID number. */
	protected String task(String column, String idcardNum) {
		return column(column, "idcard_id=?", idcardNum);
	}

	/** A camera preview frame (luminance plane first) showing the QR code of the text. */
	protected static byte[] qrFrame(String text, int width, int height) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// The frame is width*height*3/2 bytes: a full luminance plane followed by half as many
		// chroma bytes, left at zero. For 100x100 that is 15000 bytes, of which the first 10000
		// are luminance.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark QR modules become 0 and light ones 255, so the code shows as black on
				// white.
				frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}
}
