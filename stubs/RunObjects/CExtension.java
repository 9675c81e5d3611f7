package RunObjects;

// Stand-in for the game engine's extension object (the engine is not rebuilt here): it runs its
// CRunExtension and records, in order, the events that fired.

import Extensions.CRunExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CExtension
{
	public final CRunExtension ext;
	public final List<Integer> events = new CopyOnWriteArrayList<Integer>();

	public CExtension(CRunExtension ext)
	{
		this.ext = ext;
		ext.ho = this;
		ext.rh = new CRun();
		MMFRuntime.inst.extensions.add(ext);
	}

	public void pushEvent(int code, int param)
	{
		if (ext.condition(code, null))
			events.add(code);
	}
}
