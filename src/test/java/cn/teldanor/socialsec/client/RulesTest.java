/*
 * Checks the helper rules that the capture and upload jobs depend on, each test against the hosted
 * device and the portal data. It covers ID validation and masking, and media and zip paths. It
 * also covers zip contents and MD5, camera detection, 4:3 size filtering, QR region lookup, and
 * that exit cleanup keeps stored tasks.
 */
package cn.teldanor.socialsec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;

import cn.teldanor.socialsec.client.camera.CameraHelper;
import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.net.LocationContext;
import cn.teldanor.socialsec.client.utils.FileUtils;
import cn.teldanor.socialsec.client.utils.IdcardUtils;
import cn.teldanor.socialsec.client.utils.MD5Generator;
import cn.teldanor.socialsec.client.utils.Utils;
import cn.teldanor.socialsec.client.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules the jobs rest on: ID numbers, media files, zip and MD5, cameras, QR regions, stored
 * tasks.
 */
public class RulesTest extends AppTestBase {

	@Test
	public void idNumbersNeedTheirCheckCharacterAndARealBirthDate() {
		assertTrue(IdcardUtils.validateCard(READY_ID));
		assertTrue(IdcardUtils.validateCard("34010219500621371x"));
		// This number differs from READY_ID only in its check character, so only the checksum
		// rejects it.
		assertFalse(IdcardUtils.validateCard("310104195203154243"));
		// 1952-02-30 does not exist; 2099-01-01 lies ahead.
		assertFalse(IdcardUtils.validateCard("310104195202304245"));
		assertFalse(IdcardUtils.validateCard("310104209901014241"));
		// This is the 15-digit form, whose date gets "19" prefixed. The next one has month 13 and
		// fails.
		assertTrue(IdcardUtils.validateCard("310104520315424"));
		assertFalse(IdcardUtils.validateCard("310104521315424"));
		// Nine characters match neither accepted length, so this fails without any digit check.
		assertFalse(IdcardUtils.validateCard("E12345678"));
		assertFalse(IdcardUtils.validateCard(null));
	}

	@Test
	public void maskedIdNumbersHideTheirMiddle() {
		// 18 characters keep 3 in front and 4 behind, leaving 11 stars. The 7-character value
		// keeps 1 at each end, leaving 5.
		assertEquals("310***********4242", IdcardUtils.getMaskDisplayString(READY_ID));
		assertEquals("E*****8", IdcardUtils.getMaskDisplayString("E123458"));
	}

	@Test
	public void mediaFilesStayPerPassportWithTheZipBesideTheirFolder() {
		File photo = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE, READY_ID);
		File passport = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE_PASSPORT, READY_ID);
		// Every media type of one passport id shares a single folder, and asking twice for the
		// same type gives the same file.
		assertEquals(photo.getParentFile(), passport.getParentFile());
		assertTrue(photo.getParentFile().isDirectory());
		assertEquals(photo, Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE, READY_ID));
		// The zip's parent is the media folder's parent, so the zip sits beside the folder, not
		// inside it.
		assertEquals(new File(photo.getParentFile().getParentFile(), READY_ID + ".zip"),
				Utils.getOutputZipFileName(READY_ID));

		// With storage reported as removed, both paths are refused before any folder work.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(Utils.getOutputMediaFile(Constants.MEDIA_TYPE_VIDEO, READY_ID));
		assertNull(Utils.getOutputZipFileName(READY_ID));
	}

	@Test
	public void zipHoldsTheFolderFilesAndMd5IsThatOfTheZipBytes() throws Exception {
		// getOutputMediaFile makes the folder but not the photo file, so the folder holds only the
		// two files written here.
		File folder = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE, READY_ID).getParentFile();
		write(new File(folder, "a.jpg"), "photo");
		write(new File(folder, "b.mp4"), "video");
		String zip = Utils.getOutputZipFileName(READY_ID).getPath();

		assertTrue(ZipUtils.appZip(zip, folder.getPath()));
		Map<String, String> entries = new HashMap<String, String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			entries.put(e.getName(), out.toString("UTF-8"));
		}
		in.close();
		assertEquals("photo", entries.get("a.jpg"));
		assertEquals("video", entries.get("b.mp4"));

		byte[] digest = MessageDigest.getInstance("MD5").digest(
				java.nio.file.Files.readAllBytes(new File(zip).toPath()));
		// %032x pads leading zeros, so this reference matches md5sum's fixed 32-character hex even
		// when the digest starts with a zero byte.
		assertEquals(String.format("%032x", new BigInteger(1, digest)), MD5Generator.md5sum(zip));

		// Deleting the folder takes its files with it, and the size of a missing file reads as 0.
		FileUtils.deleteFile(folder.getPath());
		assertFalse(folder.exists());
		assertEquals(0, FileUtils.getFileSize(new File(folder, "a.jpg").getPath()));
	}

	@Test
	public void cameraStatusTellsWhichCamerasThereAre() {
		PackageManager pm = app.getPackageManager();
		// The reported status depends on both the registered camera infos and the package
		// manager's front-camera feature. Each step changes one of them.
		assertEquals(Constants.BOTH_FRONT_REAR_CAMERA, CameraHelper.checkCameraStatus(app));
		ShadowCamera.clearCameraInfo();
		assertEquals(Constants.NO_AVAILABLE_CAMERA, CameraHelper.checkCameraStatus(app));
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		assertEquals(Constants.ONLY_FRONT_CAMERA, CameraHelper.checkCameraStatus(app));
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		assertEquals(Constants.ONLY_REAR_CAMERA, CameraHelper.checkCameraStatus(app));
	}

	@Test
	public void onlyFourToThreeVideoSizesAreKept() {
		// The camera is opened only because Camera.Size is an inner class needing an instance, and
		// it is released at the end.
		Camera camera = Camera.open(0);
		List<Camera.Size> sizes = new ArrayList<Camera.Size>(Arrays.asList(camera.new Size(1280, 720),
				camera.new Size(640, 480), camera.new Size(1600, 1200), camera.new Size(480, 320)));
		// 640x480 and 1600x1200 are 4:3 and stay in input order. 1280x720 and 480x320 are dropped,
		// and null gives an empty list.
		assertEquals(Arrays.asList(camera.new Size(640, 480), camera.new Size(1600, 1200)),
				CameraHelper.find43RatioList(sizes));
		assertTrue(CameraHelper.find43RatioList(null).isEmpty());
		camera.release();
	}

	@Test
	public void qrCodesNameTheirRegionByHost() {
		LocationContext context = LocationContext.getInstance();
		// The region comes from the URL's host alone. A host not known to LocationContext yields
		// "".
		assertEquals("上海", context.getLocationbyQcodeScan("https://sh.portal.example/q/SH1001"));
		assertEquals("安徽测试", context.getLocationbyQcodeScan("https://ah-dev.portal.example/q/1"));
		assertEquals("", context.getLocationbyQcodeScan("https://elsewhere.example/q/1"));
	}

	@Test
	public void exitCleanupKeepsTheStoredTasks() {
		insertTask(person(READY_ID), 1, 0, null);
		// The row was inserted with upload_status 1, and it must come back unchanged after the
		// exit cleanup.
		EzidDataProvider.clearTempInfoOnExit(app);
		assertEquals("1", task("upload_status", READY_ID));
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// The text is written as UTF-8, matching how the zip test decodes each entry.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
