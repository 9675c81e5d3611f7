/*
 * Checks the UploadImage object job by job through the UploadImageExample helpers, with a fresh
 * Main, media store and event list started before every test. Photos are made on the spot as
 * one-colour JPEGs with a chosen EXIF orientation. Results are read back through expressions and
 * the CExtension's recorded events, and images are checked by their decoded type and size. Upload
 * tests use a local UploadServer, an unused port or a silent one, and they poll for events raised
 * off the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Runtime.MMFRuntime;
import Runtime.SurfaceView;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UploadImageTest
{
	private final UploadImageExample app = new UploadImageExample();

	// The object's request codes for the gallery picker and the camera.
	private static final int PICKED = 1098789, CAPTURED = 1098790;

	@Before
	public void start()
	{
		app.start();
	}

	private File photo(String name, int width, int height, int orientation) throws Exception
	{
		File file = new File(app.main.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The tag is written after compressing, as a separate EXIF save, since Bitmap.compress
		// writes no orientation.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	private static void assertImage(String path, String mimeType, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded. Comparing one joined string shows type, width and height
		// together when any of them differs.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		assertEquals(mimeType + " " + width + "x" + height,
				options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
	}

	@Test
	public void mainStartsWithTheGameSurfaceAtTheScreenSize()
	{
		// Main must be MMFRuntime.inst, and both the main view and the game surface must be laid
		// out at the display size.
		assertEquals(app.main, MMFRuntime.inst);
		int width = app.main.getResources().getDisplayMetrics().widthPixels;
		int height = app.main.getResources().getDisplayMetrics().heightPixels;
		assertEquals(width + "x" + height, app.main.mainView.getWidth() + "x" + app.main.mainView.getHeight());
		assertEquals(width + "x" + height, SurfaceView.inst.getWidth() + "x" + SurfaceView.inst.getHeight());
	}

	@Test
	public void cameraPhotoIsTurnedUprightByItsExifAngle() throws Exception
	{
		// A 40x20 photo tagged ROTATE_90 is expected back at expression 3 as 20x40, with only
		// event 0 raised and expression 6 reading 0.
		Uri output = app.camera(photo("camera.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90))
				.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("media", output.getAuthority());
		assertEquals(Arrays.asList(0), app.ho.events);
		assertImage(app.expression(3).getString(), "image/jpeg", 20, 40);
		assertEquals(0, app.expression(6).getInt());

		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 24 only for this one camera request and is restored in finally. At
		// 24, the output URI must use the app's own provider authority instead of "media".
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
		try
		{
			app.act(1);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		output = shadowOf(app.main).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://com.dalnovio.superloteria.provider", output.getScheme() + "://" + output.getAuthority());
	}

	@Test
	public void cameraAnswerWithNoOutputFileAndNoDataGivesError2()
	{
		// Calls the object directly with the camera code, OK and null data, so no output file
		// exists. Error 2 and only event 4 are expected.
		app.upload.onActivityResult(CAPTURED, Activity.RESULT_OK, null);
		assertEquals(2, app.expression(0).getInt());
		assertEquals(Arrays.asList(4), app.ho.events);
	}

	@Test
	public void galleryPickGivesTheFileAndACancelGivesError1() throws Exception
	{
		File photo = photo("picked.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL);
		app.gallery(photo);
		assertEquals(Arrays.asList(0), app.ho.events);
		// The media URI must become the provider's file path, and the equal length shows that the
		// whole photo is there.
		assertTrue(app.expression(3).getString().endsWith("/DCIM/picked.jpg"));
		assertEquals(photo.length(), new File(app.expression(3).getString()).length());
		app.ho.events.clear();
		app.controller.pause().resume();
		assertEquals(Arrays.asList(), app.ho.events);

		app.gallery(null);
		assertEquals(1, app.expression(0).getInt());
		assertEquals("No Image Returned", app.expression(1).getString());
		assertTrue(app.ho.events.contains(4) && !app.ho.events.contains(0));
		app.ho.events.clear();
		app.controller.pause().resume();
		assertEquals(Arrays.asList(), app.ho.events);

		app.upload.onActivityResult(PICKED, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(2, app.expression(0).getInt());
		assertTrue(photo.isFile());
	}

	@Test
	public void autoEndBitIsClearedOnlyWhileThePickerIsInFrontAndOnlyRestoredWhenItWasSet() throws Exception
	{
		// 0x401 has both bit 0x400 and bit 0x001 set. Starting the picker must clear only 0x400,
		// giving 0x001, and any activity result, even one with request code 0, must bring back
		// 0x401.
		app.main.app.hdr2Options = 0x401;
		app.act(0);
		assertEquals(0x001, app.main.app.hdr2Options);
		app.upload.onActivityResult(0, 0, null);
		assertEquals(0x401, app.main.app.hdr2Options);
		app.act(0);
		app.ho.events.clear();
		app.upload.onActivityResult(PICKED, Activity.RESULT_OK, null);
		app.controller.pause().resume();
		assertEquals(0x401, app.main.app.hdr2Options);
		assertTrue(app.ho.events.contains(4) && !app.ho.events.contains(0));

		// Starting with 0x400 clear, the camera round must leave 0x001, so the bit is restored
		// only when it was set.
		app.main.app.hdr2Options = 0x001;
		app.camera(photo("camera.jpg", 8, 8, ExifInterface.ORIENTATION_NORMAL));
		assertEquals(0x001, app.main.app.hdr2Options);
	}

	@Test
	public void refusedPermissionStartsNothing()
	{
		// Only storage reading is refused, and the request is then answered with every permission
		// denied.
		shadowOf(app.main.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		app.act(0);
		PermissionsRequest request = shadowOf(app.main).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		app.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// The permission request must be the only activity started, so no picker follows a
		// refusal.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app.main).getNextStartedActivity().getAction());
		assertNull(shadowOf(app.main).getNextStartedActivity());
	}

	@Test
	public void screenshotSavesTheScreenOrACropAsPngOrJpeg() throws Exception
	{
		File dir = app.main.getCacheDir();
		app.act(2, dir + "/whole.png", 0, 0, 0, 0);
		assertImage(dir + "/whole.png", "image/png", app.main.mainView.getWidth(), app.main.mainView.getHeight());
		// Pixel 5,5 must hold the game surface's colour.
		assertEquals(SurfaceView.COLOR, BitmapFactory.decodeFile(dir + "/whole.png").getPixel(5, 5));

		app.act(3, 50);
		app.act(2, dir + "/crop.jpg", 10, 20, 100, 50);
		assertImage(dir + "/crop.jpg", "image/jpeg", 100, 50);
	}

	@Test
	public void resizeKeepsTheRatioWithinTheMaxAndAFailureGivesError5() throws Exception
	{
		File resized = new File(app.main.getCacheDir(), "resized.jpg");
		// A 200x100 picture run through act(9, 100, 100, 80, 1) is expected to come out 80x40,
		// keeping its 2:1 ratio.
		app.gallery(photo("big.jpg", 200, 100, ExifInterface.ORIENTATION_NORMAL));
		app.act(9, 100, 100, 80, 1);
		app.act(7, resized.getPath());
		assertEquals(0, app.expression(0).getInt());
		assertImage(resized.getPath(), "image/jpeg", 80, 40);

		// After act 11 names a missing file, the resize is expected to fail with error 5.
		app.act(11, new File(app.main.getCacheDir(), "missing.jpg").getPath());
		app.act(7, resized.getPath());
		assertEquals(5, app.expression(0).getInt());
	}

	@Test
	public void uploadPostsTheResizedImageAndTextToTheServer() throws Exception
	{
		File received = new File(app.main.getCacheDir(), "received");
		HttpServer server = UploadServer.start(0, received);
		try
		{
			File photo = photo("upload.jpg", 200, 100, ExifInterface.ORIENTATION_NORMAL);
			app.act(4, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
			app.act(8, "picture", "caption");
			app.act(9, 100, 100, 80, 1);
			app.act(6, photo.getPath(), "hello");
			assertTrue(app.waitForEvent(1));
			// waitForEvent stops at event 1. The full list must then be exactly two events 2
			// followed by 1.
			assertEquals(Arrays.asList(2, 2, 1), app.ho.events);
			app.ho.events.clear();
			app.act(5, 2);
			app.act(6, photo.getPath(), "hello");
			assertTrue(app.waitForEvent(1));
			// The 2.5 second sleep lets any late event from act(5, 2) arrive. The list must still
			// be 2, 2, 1, so a finished upload raises no event 3 afterwards.
			Thread.sleep(2500);
			assertEquals(Arrays.asList(2, 2, 1), app.ho.events);
			assertEquals(0, app.expression(0).getInt());
			assertEquals(100.0, app.expression(2).getDouble(), 0.001);
			File saved = new File(received, "upload.jpg");
			// Expression 5 must hold the server's whole answer, with a byte count that matches the
			// saved file. The saved image must be the 80x40 resize, not the 200x100 photo.
			assertEquals("caption=hello\npicture file=upload.jpg bytes=" + saved.length() + "\n", app.expression(5).getString());
			assertImage(saved.getPath(), "image/jpeg", 80, 40);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void uploadErrorsGiveTheirCodes() throws Exception
	{
		app.act(5, -1);
		app.act(6, new File(app.main.getCacheDir(), "missing.jpg").getPath(), "text");
		assertTrue(app.waitForEvent(4));
		assertEquals(3, app.expression(0).getInt());

		File photo = photo("upload.jpg", 20, 10, ExifInterface.ORIENTATION_NORMAL);
		// Text that is not a URL and a port with nothing listening must each give error 4 and
		// event 4. The URL is the assertion message.
		for (String url : new String[] { "no url", "http://127.0.0.1:" + freePort() + "/" })
		{
			app.ho.events.clear();
			app.act(4, url);
			app.act(6, photo.getPath(), "text");
			assertTrue(url, app.waitForEvent(4));
			assertEquals(url, 4, app.expression(0).getInt());
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void uploadToASilentServerRaisesTheTimeout() throws Exception
	{
		// The socket listens but never accepts or answers, so the connection opens and no reply
		// comes. With act(5, 1), event 3 must arrive within ten seconds and event 1 must be
		// absent.
		try (ServerSocket silent = new ServerSocket(0))
		{
			app.act(4, "http://127.0.0.1:" + silent.getLocalPort() + "/");
			app.act(5, 1);
			app.act(6, photo("upload.jpg", 20, 10, ExifInterface.ORIENTATION_NORMAL).getPath(), "text");
			assertTrue(app.waitForEvent(3));
			assertTrue(!app.ho.events.contains(1));
		}
	}

	@Test
	public void exifAngleReadsTheRotationOr0AndAnUnreadableFileGivesError1() throws Exception
	{
		// Pairs of orientation tag and expected expression 6. A horizontal flip has no rotation
		// and reads 0.
		int[][] angles = { { ExifInterface.ORIENTATION_ROTATE_90, 90 }, { ExifInterface.ORIENTATION_ROTATE_180, 180 },
				{ ExifInterface.ORIENTATION_ROTATE_270, 270 }, { ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0 } };
		for (int[] angle : angles)
		{
			app.act(11, photo("angle.jpg", 8, 8, angle[0]).getPath());
			assertEquals(angle[1], app.expression(6).getInt());
		}
		app.act(11, new File(app.main.getCacheDir(), "missing.jpg").getPath());
		assertEquals(1, app.expression(0).getInt());
		assertEquals(Arrays.asList(4), app.ho.events);
	}

	@Test
	public void mediaUriLookupsGiveTheFilesPathAndName() throws Exception
	{
		File photo = photo("look.jpg", 8, 8, ExifInterface.ORIENTATION_NORMAL);
		Uri uri = app.addToMediaStore(photo);
		// A media URI must resolve to the provider's _data path and to its file name. A file URI
		// gives its last path segment, and an http URI gets the prefix unknown_.
		assertTrue(app.upload.getPathFromMediaUri(app.main, uri).endsWith("/DCIM/look.jpg"));
		assertEquals("look.jpg", app.upload.getFileNameByUri(app.main, uri));
		assertEquals("look.jpg", app.upload.getFileNameByUri(app.main, Uri.fromFile(photo)));
		assertEquals("unknown_look.jpg", app.upload.getFileNameByUri(app.main, Uri.parse("http://host/look.jpg")));
	}
}
