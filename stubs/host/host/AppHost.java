// Stand-in for the Android device and system that run the app: Robolectric hosts the app's own
// code, and this class does the system's part only. It scripts no user action.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.teldanor.socialsec.client.net.UploadService;

import portal.PortalServer;

/**
 * Starts the portal stand-in on 127.0.0.1, points the app at it and launches the manifest's
 * launcher activity. Then, as the system would, it creates each activity the app starts, hands
 * results back to the activity that asked for them, runs the main loop and waits for background
 * work, and prints each screen, dialog and toast that shows. It stops once nothing has happened
 * for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	private static final long QUIET_MILLIS = 8000;
	private static final long MAX_MILLIS = 120000;

	/** One started activity, with the activity that started it and its request code. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen parent;
		Intent intent;
		int requestCode;
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	private Dialog lastDialog;
	private String lastToast;

	public static void main(String[] args) throws Exception {
		PortalServer server = PortalServer.start(0);
		System.setProperty("ezid.server", server.getBaseUrl());
		System.out.println("portal stand-in at " + server.getBaseUrl());
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		configureDevice();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch, null, -1);

		long start = System.currentTimeMillis();
		long lastEvent = start;
		while (System.currentTimeMillis() - lastEvent < QUIET_MILLIS
				&& System.currentTimeMillis() - start < MAX_MILLIS && !stack.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (step()) {
				lastEvent = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
		System.out.println("== no more activity; the host stops");
	}

	/** One turn of the system: new activities, finished ones, dialogs and toasts. */
	private boolean step() throws ClassNotFoundException {
		boolean happened = false;
		ShadowActivity.IntentForResult next;
		// Only starts made by the top screen are picked up here, whereas Android also starts an
		// activity launched by one that is paused or stopped.
		while ((next = shadowOf(stack.get(stack.size() - 1).controller.get()).getNextStartedActivityForResult()) != null) {
			start(next.intent, stack.get(stack.size() - 1), next.requestCode);
			happened = true;
		}
		for (Screen screen : new ArrayList<Screen>(stack)) {
			if (screen.controller.get().isFinishing()) {
				finish(screen);
				happened = true;
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			System.out.println("-- dialog: " + texts(dialog.getWindow().getDecorView()));
			happened = true;
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			lastToast = toast;
			System.out.println("-- toast: " + toast);
			happened = true;
		}
		return happened;
	}

	/**
	 * The hosted device: storage mounted, a back and a front camera that record 720p video, a
	 * media player that knows the app's sounds, and the app's upload service, created as the
	 * system would for the activities that bind it.
	 */
	public static void configureDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
				service.onBind(null));
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
			ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_720P,
					ShadowCamcorderProfile.createProfile(3, CamcorderProfile.QUALITY_720P,
							MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
							1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source gets a 150 ms duration and no preparation delay, where a real media
				// player takes the duration from the media itself.
				return new ShadowMediaPlayer.MediaInfo(150, 0);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Screen parent, int requestCode) throws ClassNotFoundException {
		// Only explicit intents are handled here: one without a component fails with a
		// NullPointerException, where Android would resolve it through the installed apps' intent
		// filters.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (parent != null && !parent.controller.get().isFinishing()) {
			parent.controller.pause().stop();
		}
		Screen screen = new Screen();
		screen.parent = parent;
		screen.intent = intent;
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(screen);
		shadowOf(Looper.getMainLooper()).idle();
		print(screen.controller.get());
	}

	private void finish(Screen screen) {
		boolean wasTop = stack.get(stack.size() - 1) == screen;
		stack.remove(screen);
		screen.controller.pause().stop().destroy();
		System.out.println("== finished " + screen.controller.get().getClass().getSimpleName());
		Screen parent = screen.parent;
		if (parent != null && stack.contains(parent) && screen.requestCode >= 0) {
			ShadowActivity finished = shadowOf(screen.controller.get());
			shadowOf(parent.controller.get()).receiveResult(screen.intent, finished.getResultCode(),
					finished.getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			Screen top = stack.get(stack.size() - 1);
			if (!top.controller.get().isFinishing()) {
				top.controller.restart().resume();
				print(top.controller.get());
			}
		}
	}

	private void print(Activity activity) {
		System.out.println("== screen " + activity.getClass().getSimpleName() + " | title: "
				+ activity.getTitle() + " | texts: " + texts(activity.getWindow().getDecorView()));
	}

	private static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		collect(view, found);
		return found;
	}

	private static void collect(View view, List<String> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), found);
			}
		}
	}
}
