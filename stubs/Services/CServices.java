/*
 * Static file helpers for the text after the last dot, MIME lookup, a readability check and
 * file-to-Uri conversion.
 */
package Services;

// Stand-in for the game engine's file services (the engine is not rebuilt here).

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class CServices
{
	public static String getFileExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getMimeTypeFromExtension(String extension)
	{
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
	}

	public static boolean canFusionRead(String path)
	{
		File file = new File(path);
		return file.isFile() && file.canRead();
	}

	public static Uri getUriFromFile(Context context, File file)
	{
		return file.exists() ? Uri.fromFile(file) : null;
	}

	public static Uri filenameToURI(String filename)
	{
		return filename.contains("://") ? Uri.parse(filename) : Uri.fromFile(new File(filename));
	}
}
