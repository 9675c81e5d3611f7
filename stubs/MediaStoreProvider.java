// Stand-in for the device's media store (Robolectric has none): a ContentProvider for MediaStore's
// authority "media". Register it with Robolectric.setupContentProvider(MediaStoreProvider.class,
// "media"). An insert names a file <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>; a query
// gives that file in the "_data" column and openFile opens it.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider
{
	private final List<File> files = new ArrayList<File>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		folder.mkdirs();
		files.add(new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
		return ContentUris.withAppendedId(uri, files.size());
	}

	private File file(Uri uri)
	{
		int id = (int) ContentUris.parseId(uri);
		return id >= 1 && id <= files.size() ? files.get(id - 1) : null;
	}

	/**
	 * Ignores the projection and selection and offers only the "_data" column, unlike the device's
	 * media store, which honours them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		File file = file(uri);
		if (file != null)
			cursor.addRow(new Object[] { file.getPath() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File file = file(uri);
		if (file == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * Null here, and update and delete below change nothing, unlike the device's media store.
	 */
	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
