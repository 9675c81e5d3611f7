package Runtime;

// Stand-in for the game engine's surface and renderer (the engine is not rebuilt here): the game
// image is one plain colour.

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class SurfaceView extends View
{
	public static final int COLOR = 0xFF2E7D32;
	public static SurfaceView inst;

	public SurfaceView(Context context)
	{
		super(context);
		inst = this;
	}

	public Bitmap drawBitmap()
	{
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(COLOR);
		return bitmap;
	}
}
