package Runtime;

// Stand-in for the game engine's log (the engine is not rebuilt here).
public class Log
{
	public static void Log(String text)
	{
		System.out.println(text);
	}
}
