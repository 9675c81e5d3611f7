package Expressions;

// Stand-in for the game engine's expression value (the engine is not rebuilt here).
public class CValue
{
	private final Object value;

	public CValue(int value)
	{
		this.value = value;
	}

	public CValue(double value)
	{
		this.value = value;
	}

	public CValue(String value)
	{
		this.value = value;
	}

	public int getInt()
	{
		return ((Number) value).intValue();
	}

	public double getDouble()
	{
		return ((Number) value).doubleValue();
	}

	public String getString()
	{
		return String.valueOf(value);
	}
}
