/*
 * Robolectric tests of the home page and the screens reached from it. Each test seeds task rows,
 * starts a screen, waits for its background loading, then checks shown texts, stored columns and
 * the next started intent. That intent is passed to start to open the next screen, so a flow is
 * walked one screen at a time.
 */
package cn.teldanor.socialsec.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.teldanor.socialsec.client.AppTestBase;
import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class HomeTest extends AppTestBase {

	/**
	 * Passport id whose details, unlike those of NOT_READY_ID, show the button for starting
	 * another certification.
	 */
	private static final String RESUBMIT_ID = "34010219500621371X";

	@Test
	public void homeShowsThePrimaryAccountWithPhotoAndOpensNewsForItsCertForm() throws Exception {
		EzidEntity person = person(READY_ID);
		// A real JPEG is written where the app looks for this passport's photo, so the home page
		// has an image to decode.
		File photo = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE, READY_ID);
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ContentValues pic = new ContentValues();
		pic.put("user_pic_path", photo.getPath());
		// 3 and 1 are the values these tests use for an uploaded task and for the primary account.
		insertTask(person, 3, 1, pic);
		MainPage home = start(MainPage.class, null);
		final LinearLayout news = (LinearLayout) home.findViewById(R.id.newsLayout);
		final ImageView round = (ImageView) home.findViewById(R.id.personPhotoImage);
		// News rows and the photo arrive from background work, so the test waits for both.
		waitFor(() -> news.getChildCount() == 2 && round.getDrawable() != null);

		assertEquals(person.getName(), text(home, R.id.personNameText));
		assertEquals(person.getDepartment(), text(home, R.id.personSuText));
		assertEquals("2026-12-01", text(home, R.id.certStatusText));
		assertEquals(person.getCertStatus(), column("cert_status", "primery_account=1"));

		news.getChildAt(0).performClick();
		// The click's intent opens the web page, whose loaded URL must carry the su parameter and
		// this person's cert form id.
		WebpageViewer page = start(WebpageViewer.class, nextStarted(home));
		String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/news/1?su=SH&certFormId=" + person.getCertFormId()));
	}

	@Test
	public void homeStatusRowReopensAnUnsubmittedTaskAndShowsSubAccounts() throws Exception {
		ContentValues zip = new ContentValues();
		zip.put("zip_pack_path", "/sdcard/ezid/x.zip");
		// A pending primary task with a saved zip, plus an uploaded sub account, so that the list
		// of other certifications is shown.
		insertTask(person(READY_ID), 1, 1, zip);
		insertTask(person(NOT_READY_ID), 3, 0, null);
		MainPage home = start(MainPage.class, null);

		assertEquals(View.VISIBLE, home.findViewById(R.id.certListLayout).getVisibility());
		assertEquals(app.getString(R.string.app_name), home.getTitle().toString());
		assertEquals("您的认证信息尚未提交", text(home, R.id.certStatusTextTitle));
		// With the primary task unsubmitted, the status row reopens RecordConfirm with the stored
		// zip path and the person instead of a detail page.
		home.findViewById(R.id.certStatusLayout).performClick();
		Intent confirm = nextStarted(home);
		assertEquals(RecordConfirm.class.getName(), confirm.getComponent().getClassName());
		assertEquals("/sdcard/ezid/x.zip", confirm.getStringExtra("zip_file_path"));
		assertEquals(READY_ID, ((EzidEntity) confirm.getSerializableExtra("ezid_entity")).getPassportId());
	}

	/** The page's web view hands the link to its client, as a tap on it would. */
	private static void followLink(WebpageViewer page, String url) {
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// The client's own link handling runs without anything being loaded, which is how the
		// custom ezid links are tried.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void certDetailPageClosesOnExitAndOpensTheScannerToStartACertification() throws Exception {
		insertTask(person(READY_ID), 3, 1, null);
		MainPage home = start(MainPage.class, null);
		home.findViewById(R.id.certStatusLayout).performClick();
		// For an uploaded primary task the status row starts a web page; each link is tried on its
		// own viewer built from that intent.
		Intent detail = nextStarted(home);

		WebpageViewer exit = start(WebpageViewer.class, detail);
		followLink(exit, "ezid://exit");
		assertTrue(exit.isFinishing());
		assertNull(nextStarted(exit));

		WebpageViewer startCert = start(WebpageViewer.class, detail);
		followLink(startCert, "ezid://startCert");
		assertEquals(QcodeScan.class.getName(), nextStarted(startCert).getComponent().getClassName());
		assertTrue(startCert.isFinishing());
	}

	@Test
	public void detailsListThePortalsEventsAndStoreTheState() throws Exception {
		long id = insertTask(person(NOT_READY_ID), 3, 0, null);
		// PersonInfo takes the row's _id as an int extra, while insertTask returns a long, hence
		// the cast.
		PersonInfo info = start(PersonInfo.class, new Intent().putExtra("ezid_cert_person_id", (int) id));
		final ListView events = (ListView) info.findViewById(R.id.certEventList);
		waitFor(() -> events.getAdapter().getCount() == 3);

		assertEquals(person(NOT_READY_ID).getCertStatus(), column("cert_status", "_id=?", String.valueOf(id)));
		assertEquals(View.GONE, info.findViewById(R.id.startOtherCertButton).getVisibility());
	}

	@Test
	public void detailsOfAPersonToCertifyAgainOfferANewCertification() throws Exception {
		long id = insertTask(person(RESUBMIT_ID), 3, 0, null);
		final PersonInfo info = start(PersonInfo.class, new Intent().putExtra("ezid_cert_person_id", (int) id));
		// The button's visibility is set after the details load, so the test waits for it.
		waitFor(() -> info.findViewById(R.id.startOtherCertButton).getVisibility() == View.VISIBLE);

		info.findViewById(R.id.startOtherCertButton).performClick();
		assertEquals(QcodeScan.class.getName(), nextStarted(info).getComponent().getClassName());
		assertNull(nextStarted(info));
	}
}
