package Actions;

// Stand-in for the game engine's action parameters (the engine is not rebuilt here).

import RunLoop.CRun;

public class CActExtension
{
	private final Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int n)
	{
		return (String) params[n];
	}

	public int getParamExpression(CRun rh, int n)
	{
		return ((Number) params[n]).intValue();
	}
}
