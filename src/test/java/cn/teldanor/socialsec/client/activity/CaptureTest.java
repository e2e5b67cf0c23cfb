/*
 * Drives the capture screens end to end on the hosted camera and media recorder. It covers the
 * passport and certificate photos before recording, the intro screens' start and fling paging, and
 * timed photo-plus-video capture. It also covers the system-recorder path through to saving a task
 * row. Helpers check started activities by class and request code, and check that the size extras
 * match the files written.
 */
package cn.teldanor.socialsec.client.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import cn.teldanor.socialsec.client.AppTestBase;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import host.DeviceMediaRecorder;

public class CaptureTest extends AppTestBase {

	@Before
	public void forgetCameraCheck() {
		// The camera check result is static, so it is reset here. Each test's screens then check
		// the cameras again instead of reusing an earlier test's answer.
		CameraActivity.cameraStatus = -1;
		CameraExActivity.cameraStatus = -1;
		TakenPicActivity.cameraStatus = -1;
	}

	private static IntentForResult nextForResult(Activity activity) {
		// getNextStartedActivityForResult consumes what it returns. A second call sees the next
		// start, or null.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static void assertStarted(Class<?> cls, int requestCode, IntentForResult started) {
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
	}

	private static void assertSize(Intent intent, String pathKey, String sizeKey) {
		File file = new File(intent.getStringExtra(pathKey));
		assertTrue(file.length() > 0);
		// The default of -1 makes a missing size extra fail against any real length.
		assertEquals(file.length(), intent.getLongExtra(sizeKey, -1));
	}

	@Test
	public void passportAndCertPaperArePhotographedBeforeTheRecording() throws Exception {
		EzidEntity person = person(READY_FIRST_TIME_ID);
		RecordPassportIntroduce intro = start(RecordPassportIntroduce.class, withEntity(person));
		intro.findViewById(R.id.startRecordButton).performClick();
		IntentForResult passport = nextForResult(intro);
		assertStarted(TakenPicActivity.class, 2, passport);
		String path = passport.intent.getStringExtra("extra_pic_path");
		// The passport photo goes to the media type 4 path of this person, the same file Utils
		// builds for that type.
		assertEquals(Utils.getOutputMediaFile(4, READY_FIRST_TIME_ID).getAbsolutePath(), path);

		ActivityController<TakenPicActivity> screen = Robolectric.buildActivity(TakenPicActivity.class,
				passport.intent).setup();
		TakenPicActivity pic = screen.get();
		View confirm = pic.findViewById(R.id.confirmLayout);
		// The confirm bar stays hidden until a picture has been taken.
		assertEquals(View.GONE, confirm.getVisibility());
		// Leaving the screen briefly and coming back keeps the shutter working.
		screen.pause().resume();
		tap(pic.findViewById(R.id.take_pic_btn));
		idleFor(0);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		// The shutter alone writes nothing; the file appears only after confirm.
		assertFalse(new File(path).exists());
		pic.findViewById(R.id.confirmButton).performClick();
		idleFor(0);
		assertTrue(new File(path).length() > 0);
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertNotNull(saved);
		// The back camera's landscape picture is turned upright.
		assertTrue(saved.getHeight() > saved.getWidth());
		assertEquals(100, shadowOf(pic).getResultCode());
		assertTrue(pic.isFinishing());

		// The intro only reacts to result code 100, the code the photo screen finished with. It
		// then asks for the media type 5 photo under request 3.
		shadowOf(intro).receiveResult(passport.intent, 100, null);
		IntentForResult paper = nextForResult(intro);
		assertStarted(TakenPicActivity.class, 3, paper);
		assertEquals(Utils.getOutputMediaFile(5, READY_FIRST_TIME_ID).getAbsolutePath(),
				paper.intent.getStringExtra("extra_pic_path"));
		shadowOf(intro).receiveResult(paper.intent, 100, null);
		// After both photos the intro hands the same person to RecordIntroduce and finishes, so
		// going back won't return to it.
		Intent record = nextStarted(intro);
		assertEquals(RecordIntroduce.class.getName(), record.getComponent().getClassName());
		assertEquals(READY_FIRST_TIME_ID,
				((EzidEntity) record.getSerializableExtra("ezid_entity")).getPassportId());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void recordIntroductionStartsTheCameraWithThePerson() {
		RecordIntroduce intro = start(RecordIntroduce.class, withEntity(person(READY_ID)));
		intro.findViewById(R.id.startRecordButton).performClick();
		Intent camera = nextStarted(intro);
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(READY_ID, ((EzidEntity) camera.getSerializableExtra("ezid_entity")).getPassportId());
		assertTrue(intro.isFinishing());
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A raw down and up pair goes through the view's touch handling, which performClick would
		// bypass.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void fling(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A leftward swipe at y 400 has a midway move and lasts 20 ms. fromX minus toX sets the
		// distance.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	@Test
	public void passportIntroPagesOnlyOnALongLeftwardFling() throws Exception {
		RecordPassportIntroduce intro = start(RecordPassportIntroduce.class,
				withEntity(person(READY_FIRST_TIME_ID)));
		ViewFlipper flipper = (ViewFlipper) intro.findViewById(R.id.viewFlipper);
		// A 100 px swipe stays on page 0, while 200 px moves to page 1.
		fling(intro, 400, 300);
		assertEquals(0, flipper.getDisplayedChild());
		fling(intro, 400, 200);
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void shutterTakesThePhotoThenRecordsTheVideoForTheProfilesTime() throws Exception {
		CameraActivity camera = start(CameraActivity.class, withEntity(person(READY_ID)));
		View shutter = camera.findViewById(R.id.take_pic_btn);
		// The virtual 500 ms gives the camera time to open and start its preview before the
		// shutter is pressed.
		idleFor(500);

		long clicked = System.currentTimeMillis();
		shutter.performClick();
		// The photo is written during the click itself, and the recorder starts at once with a
		// 90-degree orientation hint.
		assertTrue(Utils.getOutputMediaFile(1, READY_ID).length() > 0);
		assertNotNull(camera.mMediaRecorder);
		// The back camera's video is turned upright as its photo is.
		assertEquals(90, ((DeviceMediaRecorder) Shadow.extract(camera.mMediaRecorder)).getOrientationHint());
		// No confirm screen may start before the recording's time has passed.
		assertNull(nextForResult(camera));

		// This waits in real time until the confirm screen is queued. Using peek leaves the start
		// in place for the following nextForResult.
		waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null);
		// At least 3000 ms of wall-clock time must pass between the click and the confirm screen.
		assertTrue(System.currentTimeMillis() - clicked >= 3000);
		IntentForResult confirm = nextForResult(camera);
		assertStarted(RecordConfirm.class, 1, confirm);
		assertEquals(Utils.getOutputMediaFile(1, READY_ID).getAbsolutePath(),
				confirm.intent.getStringExtra("pic_taken_uri"));
		assertEquals(Utils.getOutputMediaFile(2, READY_ID).getAbsolutePath(),
				confirm.intent.getStringExtra("video_taken_uri"));
		assertSize(confirm.intent, "pic_taken_uri", "pic_taken_size");
		assertSize(confirm.intent, "video_taken_uri", "video_taken_size");
	}

	@Test
	public void legacyCaptureUsesTheSystemRecorderAndItsVideoCanBeSaved() throws Exception {
		EzidEntity person = person(READY_ID);
		CameraExActivity camera = start(CameraExActivity.class, withEntity(person));
		idleFor(500);
		camera.findViewById(R.id.take_pic_btn).performClick();
		// The legacy screen takes the photo first, then hands recording to the system under
		// request 5.
		IntentForResult recorder = nextForResult(camera);
		assertEquals(5, recorder.requestCode);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
		assertTrue(Utils.getOutputMediaFile(1, READY_ID).length() > 0);
		// A cancelled recording leaves the user on the capture screen.
		shadowOf(camera).receiveResult(recorder.intent, Activity.RESULT_CANCELED, null);
		assertNull(nextForResult(camera));

		byte[] video = new byte[20000];
		// The seed fixes the bytes, so the copy can be compared byte for byte.
		new java.util.Random(7).nextBytes(video);
		File recorded = new File(app.getCacheDir(), "system-recording.mp4");
		try (FileOutputStream out = new FileOutputStream(recorded)) {
			out.write(video);
		}
		// A successful result carries the recording as a file URI. The screen must copy those
		// exact bytes to the person's video path before opening RecordConfirm.
		shadowOf(camera).receiveResult(recorder.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(recorded)));
		IntentForResult confirm = nextForResult(camera);
		assertStarted(RecordConfirm.class, 1, confirm);
		assertArrayEquals(video,
				Files.readAllBytes(new File(confirm.intent.getStringExtra("video_taken_uri")).toPath()));
		assertSize(confirm.intent, "pic_taken_uri", "pic_taken_size");
		assertSize(confirm.intent, "video_taken_uri", "video_taken_size");

		RecordConfirm save = start(RecordConfirm.class, confirm.intent);
		// Menu item 100 saves, and the screen finishes with result 99 on a background path that
		// waitFor lets complete.
		shadowOf(save).clickMenuItem(100);
		waitFor(save::isFinishing);
		assertEquals(99, shadowOf(save).getResultCode());
		// Saving leaves a task row for the person with upload_status "1".
		assertEquals("1", task("upload_status", READY_ID));
	}
}
