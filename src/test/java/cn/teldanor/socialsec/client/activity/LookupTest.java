/*
 * Tests of looking up a person before certification, either typed into ManualInput or scanned as a
 * QR code in QcodeScan, and of the confirmation and contact-update screens that follow. A
 * successful lookup starts ConfirmPersonInfo for a result, with request code 1 and the person in
 * the ezid_entity extra. The tests hand back result code 100 to move the flow on. The scan helper
 * pushes a generated QR frame through the shadow camera's preview callback. Relogin opens
 * QcodeScan in scan mode 100, which stores the scanned person as the primary account instead of
 * confirming.
 */
package cn.teldanor.socialsec.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.teldanor.socialsec.client.AppTestBase;
import cn.teldanor.socialsec.client.camera.CameraPreview;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.net.LocationContext;
import cn.teldanor.socialsec.client.oversea.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LookupTest extends AppTestBase {

	/**
	 * QR texts of a person certifying for the first time and of one whose certification is not
	 * ready.
	 */
	private static final String FIRST_TIME_QR = "https://sh.portal.example/q/SH1001";
	private static final String NOT_READY_QR = "https://sh.portal.example/q/SH1003";

	@Test
	public void typedLookupOpensTheConfirmationWithThePerson() throws Exception {
		final ManualInput input = start(ManualInput.class, null);
		type(input, "李秀英", READY_ID, "M3X8R2");
		// The lookup is answered from background work, so the test polls for the started activity.
		waitFor(() -> shadowOf(input).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(input).getNextStartedActivityForResult();
		assertEquals(ConfirmPersonInfo.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(1, next.requestCode);
		assertEquals("李秀英", entityOf(next.intent).getName());
	}

	@Test
	public void typedLookupRefusesABadIdNumberAndShowsThePortalsRefusal() throws Exception {
		ManualInput input = start(ManualInput.class, null);
		// This number fails the screen's own format check, which shows a toast.
		type(input, "李秀英", "310104195203154243", "M3X8R2");
		assertEquals(app.getString(R.string.id_card_format_error), ShadowToast.getTextOfLatestToast());
		idleFor(500);
		// A lookup started for the refused number would be answered first (lookups run in turn).
		type(input, "李秀英", READY_ID, "XXXXXX");
		waitFor(() -> dialogMessage() != null);
		assertEquals("验证码错误。", dialogMessage());
		// Exactly one dialog has been shown, so the refused number produced no answer of its own.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(input).getNextStartedActivity());
	}

	@Test
	public void scannedFirstTimePersonIsConfirmedThenAskedForThePassport() throws Exception {
		final QcodeScan scan = start(QcodeScan.class, null);
		scan(scan, FIRST_TIME_QR);
		waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(ConfirmPersonInfo.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(1, next.requestCode);
		EzidEntity entity = entityOf(next.intent);
		assertEquals(READY_FIRST_TIME_ID, entity.getPassportId());
		assertEquals("上海", entity.getLocation());
		// The scanned person's location is also remembered as the last one used.
		assertEquals("上海", LocationContext.getInstance().getLastUsedLocation(app));

		// 100 is the result the confirmation gives on accept (see the last test); for a first-time
		// person it leads to the passport screens and closes the scanner.
		shadowOf(scan).receiveResult(next.intent, 100, withEntity(entity));
		Intent passport = nextStarted(scan);
		assertEquals(RecordPassportIntroduce.class.getName(), passport.getComponent().getClassName());
		assertEquals(READY_FIRST_TIME_ID, entityOf(passport).getPassportId());
		assertTrue(scan.isFinishing());
	}

	@Test
	public void scannedPersonWhoIsNotReadyGetsTheMessageAndScanningGoesOn() throws Exception {
		final QcodeScan scan = start(QcodeScan.class, null);
		scan(scan, NOT_READY_QR);
		waitFor(() -> dialogMessage() != null);
		// The dialog holds the cert message stored for this person.
		assertEquals(person(NOT_READY_ID).getCertMessage(), dialogMessage());
		final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the dialog and scanning resumes.
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertNull(dialogMessage());

		scan(scan, NOT_READY_QR);
		waitFor(() -> dialogMessage() != null);
		// The second scan brings up a new dialog, so frames were still being read after the first
		// one was dismissed.
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void reloginStoresTheScannedPersonAsPrimaryAccount() throws Exception {
		Relogin relogin = start(Relogin.class, null);
		relogin.findViewById(R.id.scanBarCodeButton).performClick();
		Intent intent = nextStarted(relogin);
		assertEquals(QcodeScan.class.getName(), intent.getComponent().getClassName());
		// Scan mode 100 makes QcodeScan take its re-login path.
		assertEquals(100, intent.getIntExtra("scan_mode", 0));
		assertTrue(relogin.isFinishing());

		// Re-login does not ask for a person whose certification is ready.
		final QcodeScan scan = start(QcodeScan.class, intent);
		scan(scan, NOT_READY_QR);
		waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
		assertEquals(MainPage.class.getName(), nextStarted(scan).getComponent().getClassName());
		assertTrue(scan.isFinishing());
		// The scanned person is stored as the primary account with status 3, and with the name,
		// form id and validation code from the lookup.
		assertEquals("1", task("primery_account", NOT_READY_ID));
		assertEquals("3", task("upload_status", NOT_READY_ID));
		assertEquals("陈美华", task("user_name", NOT_READY_ID));
		assertEquals("1003", task("certform_id", NOT_READY_ID));
		assertEquals("T6W4N1", task("val_code", NOT_READY_ID));
	}

	@Test
	public void confirmationShowsThePersonAndReturnsTheUpdatedContact() {
		ConfirmPersonInfo confirm = start(ConfirmPersonInfo.class, withEntity(person(READY_ID)));
		assertEquals("李秀英", text(confirm, R.id.personNameText));
		// The number is shown masked: the first 3 and last 4 characters are kept, with 11 stars
		// between them.
		assertEquals("310***********4242", text(confirm, R.id.personIdcardText));

		confirm.findViewById(R.id.updateContactButton).performClick();
		IntentForResult next = shadowOf(confirm).getNextStartedActivityForResult();
		assertEquals(UpdateContact.class.getName(), next.intent.getComponent().getClassName());
		// The update screen starts from the captured intent, which carries the contact the
		// confirmation currently holds.
		UpdateContact update = start(UpdateContact.class, next.intent);
		assertEquals("+14165550123", text(update, R.id.personPhoneText));
		((EditText) update.findViewById(R.id.personPhoneText)).setText("+8613800001111");
		((EditText) update.findViewById(R.id.personEmailText)).setText("li@new.example");
		update.findViewById(R.id.confirmInfoButton).performClick();
		assertTrue(update.isFinishing());
		assertEquals(100, shadowOf(update).getResultCode());

		// UpdateContact's result is handed back to the confirmation, which then shows the new
		// phone.
		shadowOf(confirm).receiveResult(next.intent, 100, shadowOf(update).getResultIntent());
		assertEquals("+8613800001111", text(confirm, R.id.personPhoneText));
		confirm.findViewById(R.id.confirmInfoButton).performClick();
		assertTrue(confirm.isFinishing());
		assertEquals(100, shadowOf(confirm).getResultCode());
		// The returned person carries both updated contact fields, not only the phone shown on
		// screen.
		EzidEntity result = entityOf(shadowOf(confirm).getResultIntent());
		assertEquals("+8613800001111", result.getMobileNum());
		assertEquals("li@new.example", result.getEmail());
	}

	/**
	 * Fills the three fields and presses confirm; the lookup or the format error follows from that
	 * click.
	 */
	private static void type(ManualInput input, String name, String idcard, String code) {
		((EditText) input.findViewById(R.id.personNameText)).setText(name);
		((EditText) input.findViewById(R.id.personIdcardText)).setText(idcard);
		((EditText) input.findViewById(R.id.personValidateCodeText)).setText(code);
		input.findViewById(R.id.confirmInfoButton).performClick();
	}

	/** Shows the QR code of the text to the camera of the screen's preview. */
	private static void scan(QcodeScan scan, String text) throws Exception {
		ViewGroup root = (ViewGroup) scan.findViewById(R.id.rootLayout);
		// The preview is the first child of the root layout, and its camera is the one the screen
		// receives frames from.
		Camera camera = ((CameraPreview) root.getChildAt(0)).getmCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// qrFrame gets the reported preview width and height, so the frame buffer has the size the
		// screen decodes.
		shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
	}

	private static EzidEntity entityOf(Intent intent) {
		return (EzidEntity) intent.getSerializableExtra("ezid_entity");
	}
}
