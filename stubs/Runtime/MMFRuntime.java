/*
 * Registers itself as the static instance on create and shows one SurfaceView in a FrameLayout. It
 * files each pending permission callback under a request code and forwards activity results and
 * resumes to every registered extension.
 */
package Runtime;

// Stand-in for the game engine's activity (the engine is not rebuilt here): it holds the game
// surface, asks for permissions and hands activity results and resumes to the running objects.

import Application.CRunApp;
import Extensions.CRunExtension;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	public static ContentResolver resolver;
	public static String packageName;

	public CRunApp app;
	public FrameLayout mainView;
	public final List<CRunExtension> extensions = new ArrayList<CRunExtension>();
	private final HashMap<Integer, PermissionsResultAction> permissionActions = new HashMap<Integer, PermissionsResultAction>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		resolver = getContentResolver();
		packageName = getPackageName();
		app = new CRunApp();
		mainView = new FrameLayout(this);
		mainView.addView(new SurfaceView(this));
		setContentView(mainView);
	}

	public boolean hasPermissionGranted(String permission)
	{
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void askForPermission(String[] permissions, PermissionsResultAction action)
	{
		for (String permission : permissions)
		{
			if (!hasPermissionGranted(permission))
			{
				int code = permissionActions.size() + 1;
				permissionActions.put(code, action);
				requestPermissions(permissions, code);
				return;
			}
		}
		action.onGranted();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		PermissionsResultAction action = permissionActions.remove(requestCode);
		if (action == null)
			return;
		for (int i = 0; i < permissions.length; i++)
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				action.onDenied(permissions[i]);
				return;
			}
		}
		action.onGranted();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (CRunExtension extension : extensions)
			extension.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (CRunExtension extension : extensions)
			extension.continueRunObject();
	}
}
