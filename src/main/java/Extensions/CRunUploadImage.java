/*
 * Lets the app pick an image through a gallery picker activity or capture one with the camera,
 * correct the photo's EXIF rotation, save screenshots, resize an image and upload it with a text
 * field as a multipart HTTP POST. Actions arrive through action(), which asks for permissions and
 * starts external activities, while onActivityResult records the resulting path and error state.
 * Events are raised through ho.pushEvent: 0 when a new image is ready, 1 when an upload succeeds,
 * 2 for upload progress, 3 on timeout and 4 on error. The fields nError, szError, filename,
 * response, orientation and nProgress are shared by the UI thread, the upload thread and the timer
 * thread, and expression() reads them. SuspendAutoEnd clears option bit 0x400 before an external
 * activity starts, and RestoreAutoEnd sets it again once the result comes back.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;
import Runtime.SurfaceView;

import Services.CBinaryFile;
import Services.CServices;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.clickteam.special.GalleryPickerActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CRunUploadImage extends CRunExtension
{
	/**
	 * Request codes for startActivityForResult; onActivityResult compares against them to tell a
	 * gallery pick from a camera capture.
	 */
	static final int REQUEST_IMAGE_PICKED=1098789;
	static final int REQUEST_IMAGE_CAPTURE=1098790;
	private static int PERMISSIONS_UPLOAD_REQUEST=12444899;

	private HashMap<String, String> permissionsApi23;

	/**
	 * Multipart part names set by action 8. When either is empty, uploadFile replaces it with
	 * "uploadImage" or "uploadText" and keeps that value.
	 */
	private String imageField="";
	private String textField="";
	/**
	 * Upload progress as a fraction near 0..1; expression 2 reports it times 100.
	 */
	private double nProgress;
	/**
	 * Error codes as set in this class: 0 none, 1 no image or I/O failure, 2 path lookup failed, 3
	 * source file missing, 4 upload failed, 5 resize failure or timeout, 1001 no camera activity.
	 */
	private int nError;
	private String szError;
	/**
	 * Current image path. It is written by the pick and capture results, by rotation, by every
	 * createImageFile call (uploads included) and by action 11. Action 7 reads it and expression 3
	 * returns it.
	 */
	private String filename;
	private String server;
	/**
	 * Destination path for getResizedBitmap; action 7 sets it from its parameter, and uploadFile
	 * sets it to a fresh temp file.
	 */
	private String imageResized = null;
	/**
	 * Timeout in seconds. A value of -1 leaves HttpURLConnection's defaults in place, and 0 passed
	 * to the connection means no timeout.
	 */
	private int nTimeout;
	/**
	 * JPEG quality (0-100) used for resized images and JPEG screenshots; action 3 sets it.
	 */
	private int nCompression = 100;
	private boolean timeout = false;
	private int orientation;
	/**
	 * Both flags are set in onActivityResult and consumed, then cleared, by continueRunObject.
	 */
	private boolean imageselect = false;
	private boolean activityresult = false;
	/**
	 * URI passed to the camera as EXTRA_OUTPUT. The capture result falls back to it when the
	 * returned intent has no usable data URI.
	 */
	private Uri retFile;
	
	/**
	 * -1 for width or height means keep the source dimension, and imgMax below 0 disables the cap.
	 * A nonzero imgRatioFlag derives the other side from the aspect ratio. Action 9 sets all four.
	 */
	private int imgWidth = -1;
	private int imgHeight = -1;
	private int imgMax = -1;
	private int imgRatioFlag = 1;
	private Thread upload = null;
	private String text;
	private String response;
	
	/**
	 * Records whether this object cleared bit 0x400, so RestoreAutoEnd sets it back only in that
	 * case and repeated calls stay balanced.
	 */
	private boolean appEndOn=false;
	private void RestoreAutoEnd()
	{
		if (appEndOn)
		{
			appEndOn=false;
			MMFRuntime.inst.app.hdr2Options |= 0x400;
		}
	}
	/**
	 * Clears the bit only when an app exists and the bit is currently set; a second call before
	 * RestoreAutoEnd does nothing.
	 */
	private void SuspendAutoEnd()
	{
		if (!appEndOn && MMFRuntime.inst.app!=null && ((MMFRuntime.inst.app.hdr2Options & 0x400)!=0))
		{
			appEndOn=true;
			MMFRuntime.inst.app.hdr2Options &= ~0x400;
		}
	}
	
	/**
	 * Permission state taken at creation and cleared on a denial; the action methods ask for
	 * permissions again each time regardless.
	 */
	private boolean enabled_perms_camera = false;
	private boolean enabled_perms_storage = false;
    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version){
		enabled_perms_camera = false;
		enabled_perms_storage = false;
		enabled_perms_camera = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.CAMERA);
        enabled_perms_storage = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) ||
            MMFRuntime.inst.hasPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return true;
    }
    @Override
    public void continueRunObject () {
		
		// Event 0 reports a selected or captured image only after the app resumes, not from inside
		// onActivityResult, and only on the first resume after that result.
		if (imageselect)
			ho.pushEvent(0,0);
			
		// Only errors recorded since an activity result are re-reported here, because
		// activityresult is set only in onActivityResult.
		if (nError != 0 && activityresult)
			ho.pushEvent(4,0);
		imageselect = activityresult = false;
	}
	
	/**
	 * Resolves a media URI to a file path through the MediaStore DATA column; returns null when
	 * the column is absent or the cursor has no rows.
	 */
	public String getPathFromMediaUri(Context context, Uri uri){
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String result = null;
		if (columnIndex >= 0 && cursor.moveToFirst())
			result = cursor.getString(columnIndex);
		cursor.close();
		return result;
	}
	public static String getFileNameByUri(Context context, Uri uri)
	{
		String fileName="unknown";//default fileName

		if(uri.getScheme().compareTo("content")==0)
		{
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst())
			{
				int columnIndex = cursor.getColumnIndexOrThrow("_data");
				Uri filePathUri = Uri.parse(cursor.getString(columnIndex));
				fileName = filePathUri.getLastPathSegment().toString();
			}
			cursor.close();
		}
		else if(uri.getScheme().compareTo("file")==0)
		{
			fileName = uri.getLastPathSegment().toString();
		}
		else
		{
			fileName = "unknown_" + uri.getLastPathSegment();
		}
		return fileName;
	}

	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data)
	{
		nError=0;
		szError="";
		imageselect=true;
		activityresult=true;
		Cursor cursor = null;
		// Gallery path: requires RESULT_OK and a non-null intent, then reads the picked image's
		// path from the DATA column.
		if ((nRequestCode == REQUEST_IMAGE_PICKED) && (nResultCode==Activity.RESULT_OK) && (data != null))
		{
			try {
				
				// Get the Uri of the selected file 
				Uri uri = data.getData();

				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				cursor = MMFRuntime.inst.getContentResolver().query(uri, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if(columnIndex != -1)
					filename = cursor.getString(columnIndex);
				cursor.close();
				
			} catch (Exception e){
				if (cursor != null) {
					cursor.close();
				}
				nError = 2;
				szError = e.getMessage();
				imageselect = false; 
				// A failed lookup leaves no picked file; the camera's EXTRA_OUTPUT is not the pick.
				filename = null;
				
				if (filename!=null)
				{
					orientation = AngleImage(filename);
					if (orientation != 0)
					{
						RotateBitmap(filename, orientation);
						orientation = AngleImage(filename);
					}
										
					galleryAddPic(filename);
				}
				
				ho.pushEvent(4,0);
			}

		} 
		else if ((nRequestCode == REQUEST_IMAGE_CAPTURE) && (nResultCode==Activity.RESULT_OK))
		{
			try
			{
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						cursor = MMFRuntime.inst.getContentResolver().query(uri, filePathColumn, null, null, null);

						if (cursor != null) {
							cursor.moveToFirst();

							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (columnIndex != -1)
								filename = cursor.getString(columnIndex);
							cursor.close();
						} else {
							filename = retFile.getPath();
						}
					} else {
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						cursor = MMFRuntime.inst.getContentResolver().query(retFile, filePathColumn, null, null, null);
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if(columnIndex != -1)
							filename = cursor.getString(columnIndex);

						cursor.close();
					}
				}else
				{
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					cursor = MMFRuntime.inst.getContentResolver().query(retFile, filePathColumn, null, null, null);

					if (cursor != null) {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if(columnIndex != -1)
							filename = cursor.getString(columnIndex);

						cursor.close();
					} else {
						filename = retFile.getPath();
					}
				}
				

				
				// RotateBitmap writes a rotated copy and points filename at it, so AngleImage
				// reads the new file to refresh orientation before the media scan.
				if (filename!=null)
				{
					orientation = AngleImage(filename);
					if (orientation != 0)
					{
						RotateBitmap(filename, orientation);
						orientation = AngleImage(filename);
					}
                    
                    galleryAddPic(filename);
				}
			}
			catch (Exception e)
			{
				if (cursor != null) {
					cursor.close();
				}
				nError = 2;
				szError = e.getMessage();
				imageselect = false; 
				// On failure, falls back to the path of the URI that was handed to the camera.
				filename = retFile != null ? retFile.getPath() : null;
				
				if (filename!=null)
				{
					orientation = AngleImage(filename);
					if (orientation != 0)
					{
						RotateBitmap(filename, orientation);
						orientation = AngleImage(filename);
					}
										
					galleryAddPic(filename);
				}
				ho.pushEvent(4,0);
			}
		}
		else
		{
			// Cancelled results and unknown request codes report "No Image Returned" with code 1.
			nError = 1;
			szError = "No Image Returned";
			imageselect = false; 
			ho.pushEvent(4,0);
		}
		
		// Runs after every branch, so the option bit cleared when the activity was launched is
		// restored.
		RestoreAutoEnd();
	}
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives 180
	 * and ROTATE_270 gives 270. Normal, missing or mirrored values give 0. On a read error it
	 * raises event 4 and still returns 0.
	 */
	private int AngleImage(String file)
	{
		int rotate = 0;
		try {
			
			ExifInterface exif = new ExifInterface(file);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				default:
					break;
			}

		} catch (IOException e) {
			nError = 1;
			szError = "Error reading image";
			ho.pushEvent(4,0);
		}
		return rotate;
	}
	
	/**
	 * Decodes the whole image, rotates it by degree with a matrix and writes it as a JPEG at
	 * quality 100 to a new temp file. The source is deleted only after the copy is written, so a
	 * failure part way through leaves the original in place.
	 */
	private void RotateBitmap(String filepath, int degree)
	{
		Bitmap src;
		try {
			String filerotatepath = createImageFile().getPath();
			src = BitmapFactory.decodeFile(filepath);
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			FileOutputStream fileOutputStream = new FileOutputStream(filerotatepath);
			dst.compress(Bitmap.CompressFormat.JPEG, 100 , fileOutputStream);

			fileOutputStream.flush();
			fileOutputStream.close();

			dst.recycle();
			
			// createImageFile already set filename to the new path; this keeps it pointing at the
			// rotated copy.
			filename = filerotatepath;
			File fdelete = new File(filepath);
			if (fdelete.exists()) {
				fdelete.delete();
			}

		} catch (FileNotFoundException e) {
			nError = 1;
			szError = e.getMessage();
			ho.pushEvent(4,0);
		} catch (IOException e) {
			nError = 1;
			szError = e.getMessage();
			ho.pushEvent(4,0);
		}
	}
	
	/**
	 * Broadcasts a media-scanner request so the file shows up in gallery apps.
	 */
	private void galleryAddPic(String filepath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filepath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        MMFRuntime.inst.sendBroadcast(mediaScanIntent);
    }
	
	/**
	 * Creates a unique file named IMG_yyyyMMdd_HHmmss plus random digits, with a .jpg suffix, in
	 * the app's external Pictures directory. As a side effect it sets filename to that file's
	 * path.
	 */
	private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        File storageDir = MMFRuntime.inst.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        filename = image.getAbsolutePath();
        
        return image;
    }
	
	/**
	 * Inserts a MediaStore row for the file and returns its content URI. On Android 10 and later
	 * the row is placed under Pictures by relative path. Earlier versions use an absolute DATA
	 * path, prefixed with "Pictures/" when the file is not under external storage. The MIME type
	 * is added only when the file extension maps to one.
	 */
	private Uri createImageUri(File file) throws NullPointerException{
		final ContentValues values = new ContentValues(1);
	    values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.RELATIVE_PATH,Environment.DIRECTORY_PICTURES);
		}else{
			if(!file.getParent().contains(Environment.getExternalStorageDirectory().toString())){
				values.put(MediaStore.Images.Media.DATA, Environment.DIRECTORY_PICTURES+"/"+file.getPath());
			}else{
				values.put(MediaStore.Images.Media.DATA, file.getPath());
			}
		}
		String imageMimeType = CServices.getMimeTypeFromExtension(CServices.getFileExtension(file.getName()));
		if (imageMimeType != null)
			values.put(MediaStore.Images.Media.MIME_TYPE, imageMimeType);
		
		return MMFRuntime.resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Asks for storage permissions, then launches the gallery picker. A denial only clears the
	 * flag and raises no event.
	 */
	private void actSelectImage()
	{
		MMFRuntime.inst.askForPermission(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE ,Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
				@Override
				public void onGranted() {
					SuspendAutoEnd();
					Intent intent = new Intent(MMFRuntime.inst, GalleryPickerActivity.class);
					MMFRuntime.inst.startActivityForResult(intent, REQUEST_IMAGE_PICKED);
				}

				@Override
				public void onDenied(String permission) {
					enabled_perms_storage = false;
				}
			});
	}
	
	/**
	 * When the temp file cannot be created, event 4 fires and the camera intent is still started,
	 * but without EXTRA_OUTPUT.
	 */
	private void actTakeImageByCameraByPermission()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = null;
    	
		try {
		    imageFile = createImageFile();
		} catch (IOException e) {
			nError = 1;
			szError = "Impossible to Create Image File";
        	ho.pushEvent(4,0);
        	filename = "";
        	retFile = null;
		}

        if (imageFile != null) {
        	nError = 0;
			szError = "";
        	// Android 10 and later get a MediaStore insert URI. API 24 to 28 get a FileProvider
        	// URI, whose authority must match the provider declared as packageName + ".provider".
        	// Older versions get a plain file URI.
        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				retFile = createImageUri(imageFile);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

					String providerDescriptor = MMFRuntime.packageName + ".provider";
					retFile = FileProvider.getUriForFile(MMFRuntime.inst, providerDescriptor, imageFile);
				} else {
					retFile = Uri.fromFile(imageFile);
				}
			}
            // Lets the camera app read and write the output URI, which a FileProvider or
            // MediaStore URI needs.
            takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, retFile);
        }
		try {
            SuspendAutoEnd();
			MMFRuntime.inst.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		} catch(ActivityNotFoundException e) {
			// Code 1001 means no installed activity handles ACTION_IMAGE_CAPTURE.
			nError = 1001;
			szError = "Activity not found";
        	ho.pushEvent(4,0);
		}
    }
	
	/**
	 * Asks for camera and storage permissions; the capture starts only when they are granted.
	 */
	private void actTakeImageByCamera()
    {
		MMFRuntime.inst.askForPermission(new String[] { android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE ,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
				@Override
				public void onGranted() {
					actTakeImageByCameraByPermission();
				}

				@Override
				public void onDenied(String permission) {
					enabled_perms_camera = enabled_perms_storage = false;
				}
			});

    }
	
	private void actTakeScreenShot(final String s_path,final int x,final int y,final int cx,final int cy)
	{
		MMFRuntime.inst.askForPermission(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE ,Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
				@Override
				public void onGranted() {
					actTakeScreenShotByPermission(s_path, x, y , cx, cy);
				}

				@Override
				public void onDenied(String permission) {
					enabled_perms_storage = false;
				}
			});
	}
	
	/**
	 * Draws the view's drawing cache over the SurfaceView's bitmap on a canvas the size of the
	 * surface bitmap. When cx and cy are both 0 it keeps the whole image; otherwise the rectangle
	 * x, y, cx, cy must lie inside it, or Bitmap.createBitmap throws.
	 */
	private void actTakeScreenShotByPermission(String path, int x, int y, int cx, int cy)
	{
		View v1 = MMFRuntime.inst.mainView;
		
		v1.setDrawingCacheEnabled(true);
		Bitmap bm = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);
		Bitmap bmBackground = SurfaceView.inst.drawBitmap();
		Bitmap bmOverlay = Bitmap.createBitmap(bmBackground.getWidth(), bmBackground.getHeight(), bmBackground.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmBackground, 0, 0, null);
		canvas.drawBitmap(bm, 0, 0, null);
		Log.Log("bmOverlay....... "+bmOverlay);
		
		Bitmap bm_crop;
		//take all surface
		if(cx == 0 && cy == 0){
			bm_crop = Bitmap.createBitmap(bmOverlay, 0, 0, bmOverlay.getWidth(), bmOverlay.getHeight());
		}else{//take piece of surface
			bm_crop = Bitmap.createBitmap(bmOverlay, x, y, cx, cy);
		}
		bmOverlay.recycle();
		
		// The format comes from the text after the last dot. "shot.PNG" is saved as lossless PNG,
		// while "shot.jpg" or "shot" is saved as JPEG at nCompression with the path unchanged.
		boolean isPNG=true;
		String[] array=path.split( "\\." );
		String extension=array[array.length-1];
        if (extension == null)
        {
			path = path + ".jpg";
			isPNG=false;
        }
        else if (extension.toLowerCase(Locale.US).contains("png"))
        	isPNG=true;
        else
        	isPNG=false;
		
		File mFile1 = new File(path);
		try{
			FileOutputStream out = new FileOutputStream(mFile1);
			if (!isPNG)
				bm_crop.compress(Bitmap.CompressFormat.JPEG, nCompression, out);
			else
				bm_crop.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

            MMFRuntime.inst.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mFile1)));

		}
		catch(FileNotFoundException e){
            e.printStackTrace();
			nError = 1;
			szError = e.getMessage();
			ho.pushEvent(4,0);
		}
        catch (Exception e) {
            e.printStackTrace();
        }
		bm_crop.recycle();
	}
	
	private void actUploadImageText(String fileName, String text)
	{
		// The worker thread passes the fileName parameter to uploadFile; filename is only a copy
		// that later calls may change.
		filename=fileName;
		this.text=text;
		
    	// nTimeout is in seconds, and 0 or -1 means wait as long as an int allows. TimeWaiter takes
    	// milliseconds, so 30 becomes 30000. The timer is cancelled once the upload returns.
    	int timeout=Integer.MAX_VALUE;
		if (nTimeout>0)
			timeout=nTimeout*1000;
			
		// Example: nTimeout 30 becomes 30000 ms.
		TimeWaiter waiter = new TimeWaiter(timeout); 
		
		upload=new Thread	(	new Runnable()
								{
									@Override
									public void run()
									{
										uploadFile(fileName, CRunUploadImage.this.text, server);
										waiter.timer.cancel();
									}
								}
							);
		upload.start();
	}
	
	/**
	 * Reads the whole response body in 8192-char chunks until read returns -1. ISO-8859-1 maps
	 * each byte to one char.
	 */
	public String receiveResponse(HttpURLConnection conn) throws IOException
	{
		InputStreamReader in = new InputStreamReader(conn.getInputStream(), "iso-8859-1");
		char[] buffer = new char[8192];

		StringBuilder elements = new StringBuilder();
		for(int charsRead = 0; (charsRead = in.read(buffer)) >= 0; )
		{
			elements.append(buffer, 0, charsRead); 
		}

		return elements.toString();
	}
		
	
	/**
	 * Decodes the bounds first, then decodes with subsampling, scales to fit and writes a JPEG to
	 * imageResized. Example: a 4000x3000 source with width 1000, height -1, imgMax 800 and the
	 * ratio kept gives width 800 and height 600. inSampleSize is max(5, 5) = 5, which the decoder
	 * treats as 4, giving 1000x750. The CENTER fit then scales by 0.8 to 800x600. It returns the
	 * output path, or null on any failure.
	 */
	public String getResizedBitmap(String filename, int width, int height, int imgMax, int imgRatioFlag)
	{
		InputStream in1;
		Uri u = null;
		try {
			
			// Files the runtime can read directly are opened as streams; others go through a
			// content URI, which is kept in u for the second open.
			if(CServices.canFusionRead(filename)){
				in1 = new FileInputStream(filename);
			}else{
				File file = new File(filename);

		        //Get URI and MIME type of selected file:
		        u = CServices.getUriFromFile(MMFRuntime.inst,file);
			    if(u == null){
			    	u = CServices.filenameToURI(filename);
			    }
			 	in1 = MMFRuntime.resolver.openInputStream(u);
			}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in1, null, options);
				// The bounds pass consumes the stream, so it is reopened before the real decode.
				in1.close();

				int currentWidth = options.outWidth;
				int currentHeight = options.outHeight;
				
				if (imgMax>=0)
				{
					if (currentWidth >= currentHeight)
					{
						if(width>imgMax)
							width = imgMax;
						if (imgRatioFlag!=0)
							height=(int) (((double)currentHeight / currentWidth) * width);
					}
					if (currentHeight > currentWidth)
					{
						if(height>imgMax)
							height = imgMax;
						if (imgRatioFlag!=0)
							width=(int) (((double)currentWidth / currentHeight) * height);
					}
				}

				if(CServices.canFusionRead(filename)){
					in1 = new FileInputStream(filename);
				}else{
					in1 = MMFRuntime.resolver.openInputStream(u);
				}

				BitmapFactory.Options options2 = new BitmapFactory.Options();
				if(width == -1 || height == -1){
					if(width == -1)
						width = currentWidth;
					if(height == -1)
						height = currentHeight;
				}
				// Width and height must be positive at this point; a zero here throws
				// ArithmeticException, and the outer catch returns null.
				options2.inSampleSize = Math.max(currentWidth / width, currentHeight / height);
				
				Bitmap sbm = BitmapFactory.decodeStream(in1, null, options2);
				in1.close();

				RectF inRect = new RectF(0, 0, sbm.getWidth(), sbm.getHeight());
				RectF outRect = new RectF(0, 0, width, height);

				Matrix matrix = new Matrix();
				// CENTER fit keeps the aspect ratio inside width x height; values[0] and values[4]
				// are the x and y scale factors.
				matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

				float[] values = new float[9];
				matrix.getValues(values);

				Bitmap resizedBitmap = Bitmap.createScaledBitmap(sbm, (int) (sbm.getWidth() * values[0]), (int) (sbm.getHeight() * values[4]), true);

				try 
				{
					// An empty destination is rejected; a null one throws and is also caught, so
					// both return null.
					if (imageResized.length() == 0)
						throw new Exception("Image file is empty ...");
					String filename_image_resized = imageResized;
					FileOutputStream out = new FileOutputStream(filename_image_resized);
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, nCompression, out);
					out.close();
					return filename_image_resized;
				} 
				catch (Exception e) 
				{
					Log.Log(e.getMessage());
					resizedBitmap.recycle();
				} 

		} catch (Exception e) 
		{
			Log.Log(e.getMessage());
		} 
		return null;
	}
	
	
	/**
	 * Returns the HTTP status code, or 0 when the source is missing, resizing fails or an
	 * exception occurs before the status is read.
	 */
	public int uploadFile(String pathToOurFile, String srcText, String urlServer) 
	{
    	String filename_resize = "";
    	int response = 0;
		String s_char_set = "iso-8859-1";

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****FUSION*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1*1024*1024;

		if (!new File(pathToOurFile).isFile()) 
		{
			nError = 3;
			szError = "Source Image file does not exist" ;
        	ho.pushEvent(4,0);
			return 0;
		}
		try 
		{

 			// The resize target is a new temp file; createImageFile also changes filename to that
 			// path.
 			File file = createImageFile();
			imageResized = file.getAbsolutePath();
 			filename_resize = getResizedBitmap(pathToOurFile, imgWidth, imgHeight, imgMax, imgRatioFlag);
 			if(filename_resize == null){
 				Log.Log("send image became null ...");
 				return 0;
 			}
 				
			FileInputStream instream;
			// For paths the runtime cannot read directly, the stream comes from the content
			// resolver and must be a FileInputStream for the cast to hold.
			if(!CServices.canFusionRead(filename_resize)){
		   	    instream = (FileInputStream) MMFRuntime.resolver.openInputStream(Uri.parse(filename_resize));
			}else{
				instream = new FileInputStream(filename_resize);
			}
			URL url = new URL(urlServer);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
													   
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); 

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept-Charset", s_char_set);
			conn.setRequestProperty("ENCTYPE", "multipart/form-data");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
			if (nTimeout!=-1)
			{
				conn.setConnectTimeout(nTimeout*1000);
				conn.setReadTimeout(nTimeout*1000);
			}

			conn.connect();

			nProgress = 0.0;
			
			// The defaults are stored back into the fields, so later calls and uploads use them
			// too.
			if (textField.length() == 0)
				textField = "uploadText";

			if (imageField.length() == 0)
				imageField = "uploadImage";

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			
			
			// The body holds a text/plain part with srcText, then a binary part whose filename
			// attribute is the original path, each opened with "--" plus the boundary. The closing
			// boundary ends with "--".
			ds.writeBytes(twoHyphens + boundary + lineEnd); 
			ds.writeBytes("Content-Disposition: form-data; name=\"" + textField + "\"" + lineEnd); 
			ds.writeBytes("Content-Type: text/plain" + lineEnd); 
			ds.writeBytes(lineEnd);
			ds.writeBytes(srcText); 
			ds.writeBytes(lineEnd);
			ds.writeBytes(twoHyphens + boundary + lineEnd); 
			ds.writeBytes("Content-Disposition: form-data; name=\"" + imageField + "\";filename=\"" + pathToOurFile +"\"" + lineEnd); 
																																		  
			ds.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			ds.writeBytes(lineEnd); 

			// create a buffer of maximum size
			bytesAvailable = instream.available(); 

			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];

			// read file and write it into form...
			bytesRead = instream.read(buffer, 0, bufferSize); 

			double dAvailable=(double)bytesAvailable+srcText.length();
			nProgress += (bytesRead+srcText.length())/dAvailable;
			ho.pushEvent(2,0);

			while (bytesRead > 0) 
			{
				ds.write(buffer, 0, bufferSize);
				bytesAvailable = instream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = instream.read(buffer, 0, bufferSize);    

				nProgress += bytesRead/dAvailable;
				ho.pushEvent(2,0);
			}

			// send multipart form data necesssary after file data...
			ds.writeBytes(lineEnd);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// close streams
			instream.close();

			ds.flush();
			ds.close();

			response = conn.getResponseCode(); 
																	   
			
				
			Log.Log ("HTTP Response is : "+conn.getResponseMessage()+": " + response);
			this.response="";
			// Only status 200 reads the body and raises event 1; other codes leave response empty
			// and raise no event.
			if (response == 200)
			{
				this.response = receiveResponse(conn);
				nError = 0;
				szError = "";
				ho.pushEvent(1,0);
			}
			Log.Log(this.response);
		}
		catch (MalformedURLException ex) 
		{
			ex.printStackTrace();
			Log.Log("error: " + ex.getMessage());
			nError = 4;
			szError = ex.getMessage();
			ho.pushEvent(4,0);
		}

		catch (Exception e) 
		{
			e.printStackTrace();
			nError = 4;
			szError = e.getMessage();
			ho.pushEvent(4,0);
		}
		// The resized temp file is deleted whenever the method gets past the resize step, on
		// success and on exceptions alike.
		File resizedFile = new File(filename_resize);
		resizedFile.delete();
    	return response;
    }
    
	
    /**
     * Maps action numbers to handlers. Most actions only store settings, and the pick, capture,
     * screenshot and upload actions depend on the stored settings at the time they run.
     */
    @Override
    public void action(int num, CActExtension act)
    {
		switch(num)
		{
			case 0: // SelectImageDialog
				actSelectImage();
				break;
			case 1: // TakeImagePhoneCamera
				actTakeImageByCamera();
				break;
			case 2: // TakeScreenShot(path,x,y,cx,cy)
				actTakeScreenShot(act.getParamExpString(rh, 0), act.getParamExpression(rh, 1), act.getParamExpression(rh, 2), act.getParamExpression(rh, 3), act.getParamExpression(rh, 4));
				break;
			case 3: // SetImageQuality(flag)
				nCompression = act.getParamExpression(rh, 0);
				break;
			case 4: // SetUploadServerURI(upLoadServerUri)
				server = act.getParamExpString(rh, 0);
				break;
			case 5: // ImageUploadTimeout(Time)
				nTimeout = act.getParamExpression(rh, 0);
				break;
			case 6: // UploadImageText(filename, text_to_send)
				actUploadImageText(act.getParamExpString(rh, 0), act.getParamExpString(rh, 1));
				break;
			case 7: // ResizeImage(filename)
				imageResized = act.getParamExpString(rh, 0);
				// Resizes the current filename into the given path. A null result, or a path
				// different from the requested one, sets error 5.
				String filename_resized = getResizedBitmap(filename, imgWidth, imgHeight, imgMax, imgRatioFlag);
				if(filename_resized == null || !imageResized.contentEquals(filename_resized)){
					nError = 5;
					szError = "Image was not resize" ;
				}
				break;
			case 8: // ImageFieldName(ImageFieldName, TextFieldName)
				imageField = act.getParamExpString(rh, 0);
				textField = act.getParamExpString(rh, 1);
				break;
			case 9: // SetMaxSize(Width,Height,imgMax,KeepRatio)
				imgWidth = act.getParamExpression(rh, 0);
				imgHeight = act.getParamExpression(rh, 1);
				imgMax = act.getParamExpression(rh, 2);
				// Any nonzero KeepRatio value becomes 1.
				if(act.getParamExpression(rh, 3)!=0){
					imgRatioFlag = 1;
				}else{
					imgRatioFlag = 0;
				}
			    break;
			case 11: // AngleImage(file)
				filename = act.getParamExpString(rh, 0);
				orientation = AngleImage(filename);
				break;
		}
    }
    @Override
    public CValue expression(int num)
    {
    	// Expression 2 turns the progress fraction into a percentage; expression 4 and unknown
    	// numbers return 0.
    	switch(num)
		{
			case 0: return new CValue(nError);
			case 1: return new CValue(szError);
			case 2: return new CValue(nProgress*100.0);
			case 3: return new CValue(filename);
			case 4: return new CValue(0);
			case 5: return new CValue(response);
            case 6: return new CValue(orientation);
			default:return new CValue(0);
		}
    }
    
    @Override
    public boolean condition(int num, CCndExtension cnd)
    {
    	// Conditions 0 to 4 match the event numbers passed to pushEvent, so they hold whenever one
    	// of those events is delivered.
    	if (num==0 || num==1 || num==2 || num==3 || num==4)
    		return true;
    	return false;
    }
    /////////////////////////////////////////////////////////////
	private class TimeWaiter
    {
    	/**
    	 * Cancelled either by the upload thread when uploadFile returns or by WaitTask itself
    	 * after it fires.
    	 */
    	Timer timer;

    	public TimeWaiter(int milliseconds)
    	{
    		timer = new Timer();
    		timer.schedule(new WaitTask(), milliseconds);
    	}

    	class WaitTask extends TimerTask
    	{
    		@Override
    		public void run()
    		{   
				timeout = true;
				nError = 5;
				szError = "Timeout Ocurred";
				ho.pushEvent(3,0);
				upload = null;
				timer.cancel(); //Terminate the timer thread
    		}
    	}
    }


    @Override
    public void destroyRunObject(boolean bFast)
	{
    }

    @Override
    public int handleRunObject()
    {
        return 2;
    }
	
	//Mandatory
    @Override
    public int getNumberOfConditions()
    {
    	// Matches the five condition numbers 0 to 4 that condition() accepts.
    	return 5;
    }
}
