/*
 * Tests of submitting a certification. They cover RecordConfirm zipping and uploading the captured
 * photo and video or saving them for later, PersonList's batch upload, deletion and row taps, the
 * agreement page, and the share board of UploadSuccess. The helpers build what earlier screens
 * leave behind. captured writes media files and the intent RecordConfirm expects, and stored also
 * zips them and inserts the task row. Outcomes are checked in the task table through task, and at
 * the portal through DataReader.getCertStatus.
 */
package cn.teldanor.socialsec.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import cn.teldanor.socialsec.client.AppTestBase;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.DataReader;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.MD5Generator;
import cn.teldanor.socialsec.client.utils.Utils;
import cn.teldanor.socialsec.client.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTestBase {

	/** The photo and video as the capture screens leave them, and RecordConfirm's intent. */
	private static Intent captured(EzidEntity p) throws Exception {
		// Both files hold only zero bytes, 4000 and 9000 of them; their paths and sizes go into
		// the intent.
		File pic = write(Utils.getOutputMediaFile(1, p.getPassportId()), 4000);
		File video = write(Utils.getOutputMediaFile(2, p.getPassportId()), 9000);
		return withEntity(p).putExtra("pic_taken_uri", pic.getPath()).putExtra("pic_taken_size", pic.length())
				.putExtra("video_taken_uri", video.getPath()).putExtra("video_taken_size", video.length());
	}

	private static File write(File f, int size) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	private static String certStatus(EzidEntity p) {
		// Asks the portal directly with the person's service unit, form id and validation code, so
		// the check sees what was submitted rather than what the app stored.
		return new DataReader().getCertStatus(p.getServiceUnit(), (int) p.getCertFormId(), p.getValidationCode())
				.getCertStatus();
	}

	/** A stored task of a person with its media files, zip and MD5, as RecordConfirm saves it. */
	private EzidEntity stored(String id, int status, int primary) throws Exception {
		EzidEntity p = person(id);
		Intent files = captured(p);
		String zip = Utils.getOutputZipFileName(id).getPath();
		// Zips the folder the picture was written to, and fails the test if zipping fails.
		assertTrue(ZipUtils.appZip(zip, new File(files.getStringExtra("pic_taken_uri")).getParent()));
		ContentValues cv = new ContentValues();
		cv.put("user_pic_path", files.getStringExtra("pic_taken_uri"));
		cv.put("user_video_path", files.getStringExtra("video_taken_uri"));
		cv.put("zip_pack_path", zip);
		cv.put("zip_pack_md5", MD5Generator.md5sum(zip));
		// A fixed size label; the save-for-later test shows that the app itself writes digits
		// followed by KB.
		cv.put("zip_pack_size", "12KB");
		insertTask(p, status, primary, cv);
		return p;
	}

	/** The person list, once the host's upload service is bound. */
	private static PersonList openPersonList() {
		PersonList list = start(PersonList.class, null);
		// Binding the upload service completes on the main loop, so the loop is idled once before
		// the list is used.
		idleFor(0);
		return list;
	}

	/** Whether the screen (its action bar included) shows the text. */
	private static boolean shows(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches contained text without regard to case, so any view whose text
		// includes the wanted text counts.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private static void clickMenuAndOk(Activity activity, int id) {
		// The menu asks for confirmation first, and its negative button is the one that goes
		// ahead, as the delete and batch tests show.
		shadowOf(activity).clickMenuItem(id);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
	}

	@Test
	public void uploadZipsStoresAndSubmitsToThePortal() throws Exception {
		EzidEntity p = person(READY_ID);
		final RecordConfirm confirm = start(RecordConfirm.class, captured(p));
		confirm.findViewById(R.id.uploadButton).performClick();
		// Upload runs in the background, and the screen finishes with result 100 once the upload
		// is accepted.
		waitFor(confirm::isFinishing);
		assertEquals(100, shadowOf(confirm).getResultCode());
		assertEquals("3", task("upload_status", READY_ID));
		assertNotNull(task("zip_pack_md5", READY_ID));
		assertEquals("已提交", certStatus(p));
	}

	@Test
	public void rejectedUploadShowsThePortalMessageAndKeepsTheTaskPending() throws Exception {
		EzidEntity p = person(READY_ID);
		// A wrong validation code makes the portal reject the upload.
		p.setValidationCode("ZZZZZZ");
		RecordConfirm confirm = start(RecordConfirm.class, captured(p));
		confirm.findViewById(R.id.uploadButton).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("认证人员信息不符，请核对姓名、证件号码和验证码。", ShadowToast.getTextOfLatestToast());
		// The screen stays open, the row stays at status 1, and the portal still has the person as
		// pending.
		assertFalse(confirm.isFinishing());
		assertEquals("1", task("upload_status", READY_ID));
		assertEquals("待认证", certStatus(person(READY_ID)));
	}

	@Test
	public void serviceTermsOpenTheAgreementPage() throws Exception {
		RecordConfirm confirm = start(RecordConfirm.class, captured(person(READY_ID)));
		confirm.findViewById(R.id.serviceTermText).performClick();
		Intent terms = nextStarted(confirm);
		assertEquals(ShowAgreement.class.getName(), terms.getComponent().getClassName());
		ShowAgreement agreement = start(ShowAgreement.class, terms);
		String url = shadowOf((WebView) agreement.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/agreement.html"));
	}

	@Test
	public void saveForLaterStoresTheZipAndTheFirstRowIsThePrimaryAccount() throws Exception {
		for (String id : new String[] {READY_ID, NOT_READY_ID}) {
			final RecordConfirm confirm = start(RecordConfirm.class, captured(person(id)));
			// Menu item 100 saves for later, after which RecordConfirm finishes with result 99
			// instead of 100.
			shadowOf(confirm).clickMenuItem(100);
			waitFor(confirm::isFinishing);
			assertEquals(99, shadowOf(confirm).getResultCode());
		}
		assertEquals("1", task("upload_status", READY_ID));
		String zip = task("zip_pack_path", READY_ID);
		assertTrue(new File(zip).length() > 0);
		assertEquals(MD5Generator.md5sum(zip), task("zip_pack_md5", READY_ID));
		assertTrue(task("zip_pack_size", READY_ID).matches("\\d+KB"));
		// The first person saved becomes the primary account and the second a sub account.
		assertEquals("1", task("primery_account", READY_ID));
		assertEquals("0", task("primery_account", NOT_READY_ID));
	}

	@Test
	public void batchUploadSubmitsEveryPendingSubAccount() throws Exception {
		// One uploaded primary account and two pending sub accounts; the batch is to submit only
		// the pending two.
		stored(READY_FIRST_TIME_ID, 3, 1);
		final EzidEntity ready = stored(READY_ID, 1, 0);
		final EzidEntity notReady = stored(NOT_READY_ID, 1, 0);
		final PersonList list = openPersonList();
		clickMenuAndOk(list, 2);
		final String uploadText = app.getString(R.string.batch_upload_upload_txt);
		// The batch counts as over when both rows reach status 3 and the upload text is on screen.
		waitFor(() -> "3".equals(task("upload_status", READY_ID))
				&& "3".equals(task("upload_status", NOT_READY_ID))
				&& shows(list, uploadText));
		assertEquals("已提交", certStatus(ready));
		assertEquals("已提交", certStatus(notReady));
		// The static batch flag must be clear once the batch ends.
		assertFalse(PersonList.isBatchUploading);
	}

	@Test
	public void deleteRemovesOnlyUploadedSubAccountsWithTheirFiles() throws Exception {
		// READY_ID is the only uploaded sub account, so only its row, zip and media folder are to
		// go.
		stored(READY_FIRST_TIME_ID, 3, 1);
		stored(READY_ID, 3, 0);
		stored(NOT_READY_ID, 1, 0);
		final String zipPath = task("zip_pack_path", READY_ID);
		final File folder = new File(task("user_pic_path", READY_ID)).getParentFile();
		PersonList list = openPersonList();
		clickMenuAndOk(list, 1);
		// Deletion runs in the background, so the test waits for the row and the folder to
		// disappear.
		waitFor(() -> task("_id", READY_ID) == null && !folder.exists());
		assertFalse(new File(zipPath).exists());
		assertTrue(new File(task("zip_pack_path", NOT_READY_ID)).exists());
		assertTrue(new File(task("user_video_path", NOT_READY_ID)).exists());
		assertNotNull(task("_id", READY_FIRST_TIME_ID));
		assertFalse(list.isFinishing());
	}

	@Test
	public void tappingARowOpensAnUploadedTasksDetailsAndAPendingTasksConfirmation() throws Exception {
		stored(READY_FIRST_TIME_ID, 3, 1);
		stored(READY_ID, 3, 0);
		stored(NOT_READY_ID, 1, 0);
		PersonList list = openPersonList();
		ListView rows = (ListView) list.findViewById(R.id.entity_list);
		// Newest row first: the pending task, then the uploaded one.
		rows.performItemClick(null, 0, 0);
		Intent confirm = nextStarted(list);
		assertEquals(RecordConfirm.class.getName(), confirm.getComponent().getClassName());
		assertEquals(task("zip_pack_path", NOT_READY_ID), confirm.getStringExtra("zip_file_path"));
		assertEquals(NOT_READY_ID, ((EzidEntity) confirm.getSerializableExtra("ezid_entity")).getPassportId());

		// Position 1 is the uploaded task, which opens PersonInfo by its row id rather than
		// RecordConfirm.
		rows.performItemClick(null, 1, 1);
		Intent details = nextStarted(list);
		assertEquals(PersonInfo.class.getName(), details.getComponent().getClassName());
		assertEquals(Integer.parseInt(task("_id", READY_ID)), details.getIntExtra("ezid_cert_person_id", -1));
	}

	/** One press of the back key (down and up) as the window hands it over; true if the down was consumed. */
	private static boolean pressBack(Activity activity) {
		boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The up event completes the press; only whether the down event was consumed is reported.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return consumed;
	}

	@Test
	public void backClosesTheShareBoardFirstAndThenTheScreen() {
		UploadSuccess success = start(UploadSuccess.class, null);
		success.findViewById(R.id.shareButton).performClick();
		// The share button opens the board and sets the public isShareEnable flag that the back
		// checks read.
		assertTrue(success.isShareEnable);
		// The first back is consumed by closing the board and leaves the screen open; only the
		// second one finishes it.
		assertTrue(pressBack(success));
		assertFalse(success.isShareEnable);
		assertFalse(success.isFinishing());
		pressBack(success);
		assertTrue(success.isFinishing());
	}
}
