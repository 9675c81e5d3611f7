package RunLoop;

// Stand-in for the game engine's type of that name (the engine is not rebuilt here).
public class CCreateObjectInfo
{
}
