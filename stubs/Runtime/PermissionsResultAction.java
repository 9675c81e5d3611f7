package Runtime;

// Stand-in for the game engine's permission callback (the engine is not rebuilt here).
public abstract class PermissionsResultAction
{
	public abstract void onGranted();

	public abstract void onDenied(String permission);
}
