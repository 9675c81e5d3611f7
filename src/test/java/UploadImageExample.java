/*
 * Runs the UploadImage object inside a Robolectric Main activity. start must come first: it
 * registers MediaStoreProvider, builds Main, grants permissions and attaches a CRunUploadImage to
 * a CExtension, which fills the fields every other helper uses. act and expression call the object
 * directly. camera and gallery answer the activities it starts and then pause and resume Main, and
 * print reports and then clears the events the CExtension records. UploadImageTest reuses these
 * helpers on its own instance.
 */
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Expressions.CValue;
import Extensions.CRunUploadImage;
import RunObjects.CExtension;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.clickteam.special.GalleryPickerActivity;
import com.dalnovio.superloteria.Main;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the program at Main and runs every job of the UploadImage object on a photo and an upload
 * server. It does the engine's part (creating the object, as the game's frame data would) and the
 * device's (the user allowing permissions, the camera, the gallery), and prints after each job the
 * events raised and expressions 0 to 6. The tests join the program through these methods too.
 *   mvn -q test -Dtest=UploadImageExample -Dimage=PHOTO.jpg -Dserver=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class UploadImageExample
{
	ActivityController<Main> controller;
	Main main;
	CRunUploadImage upload;
	CExtension ho;

	void start()
	{
		// Done before Main is built so that URIs with MediaStore's "media" authority reach
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		upload = new CRunUploadImage();
		// Needs MMFRuntime.inst, which the setup above sets. It gives the object its ho and rh and
		// adds it to the list that receives Main's activity results and resumes.
		ho = new CExtension(upload);
		upload.createRunObject(null, null, 0);
	}

	/**
	 * CActExtension hands the arguments back by index, so each must be a String or a Number, as
	 * the action reads it.
	 */
	void act(int num, Object... params)
	{
		upload.action(num, new CActExtension(params));
	}

	CValue expression(int num)
	{
		return upload.expression(num);
	}

	/** The camera app: writes the photo where the camera intent asks, then answers OK. */
	IntentForResult camera(File photo) throws Exception
	{
		act(1);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Writes the photo to the camera intent's EXTRA_OUTPUT URI through the content resolver,
		// as a camera app would.
		copy(photo, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		// The resume makes Main call continueRunObject on the object after the result has been
		// delivered.
		controller.pause().resume();
		return started;
	}

	/** The gallery behind GalleryPickerActivity: the photo, put in the media store, or a cancel when null. */
	IntentForResult gallery(File photo) throws Exception
	{
		act(0);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Built from the intent the object started, so its onCreate starts the ACTION_PICK request
		// that this method answers.
		Activity picker = Robolectric.buildActivity(GalleryPickerActivity.class, started.intent).setup().get();
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		if (photo == null)
			shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
		else
			shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(addToMediaStore(photo)));
		// Passes on whatever result the picker set, so a cancel reaches the object with no data.
		shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		controller.pause().resume();
		return started;
	}

	Uri addToMediaStore(File photo) throws Exception
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
		values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM");
		Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The insert only names the file under external storage/DCIM; this copy creates the file
		// through the provider's openFile.
		copy(photo, uri);
		return uri;
	}

	void copy(File photo, Uri uri) throws Exception
	{
		try (OutputStream out = main.getContentResolver().openOutputStream(uri))
		{
			Files.copy(photo.toPath(), out);
		}
	}

	/** Waits up to ten seconds for the upload or timer thread to raise the event. */
	boolean waitForEvent(int event) throws InterruptedException
	{
		// events is a CopyOnWriteArrayList, so it can be polled here while the upload thread adds
		// to it.
		for (int i = 0; i < 100 && !ho.events.contains(event); i++)
			Thread.sleep(100);
		return ho.events.contains(event);
	}

	void print(String job)
	{
		StringBuilder line = new StringBuilder(job + ": events " + ho.events);
		for (int i = 0; i <= 6; i++)
			line.append(", ").append(i).append('=').append(expression(i).getString());
		System.out.println(line);
		// Cleared so that each printed line shows only the events raised since the last print.
		ho.events.clear();
	}

	@Test
	public void run() throws Exception
	{
		start();
		File photo = new File(System.getProperty("image", "photo.jpg")).getAbsoluteFile();
		File saved = new File("target/example").getAbsoluteFile();
		saved.mkdirs();

		camera(photo);
		print("Camera photo");
		// Expression 3 holds the photo's path, and action 11 reads the EXIF angle of that file.
		act(11, expression(3).getString());
		print("EXIF angle of that file");
		gallery(photo);
		print("Gallery pick");
		act(11, expression(3).getString());
		print("EXIF angle of the picked file");

		act(3, 90);
		act(2, saved + "/screenshot.png", 0, 0, 0, 0);
		act(2, saved + "/screenshot-crop.jpg", 10, 10, 100, 50);
		print("Screenshots, whole as PNG and 100x50 at 10,10 as JPEG");

		act(9, 320, 320, 320, 1);
		act(7, saved + "/resized.jpg");
		print("Resize within 320x320");

		act(4, System.getProperty("server", "http://127.0.0.1:8080/"));
		act(5, 30);
		act(8, "uploadImage", "uploadText");
		act(6, expression(3).getString(), "Sent from the example");
		// The result is ignored: with no server, the run goes on after ten seconds and prints
		// whatever events arrived.
		waitForEvent(1);
		print("Upload with text");
		System.out.println("Saved in " + saved + ": screenshot.png, screenshot-crop.jpg, resized.jpg");
	}
}
