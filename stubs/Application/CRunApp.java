package Application;

// Stand-in for the game engine's application header (the engine is not rebuilt here).
public class CRunApp
{
	public int hdr2Options;
}
