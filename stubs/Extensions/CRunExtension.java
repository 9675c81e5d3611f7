/*
 * Declares the callbacks an extension implements; CExtension's constructor sets ho and rh.
 */
package Extensions;

// Stand-in for the game engine's base of extension objects (the engine is not rebuilt here).

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import RunObjects.CExtension;
import Services.CBinaryFile;

import android.content.Intent;

public abstract class CRunExtension
{
	public CExtension ho;
	public CRun rh;

	public abstract boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version);

	public abstract void continueRunObject();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void action(int num, CActExtension act);

	public abstract CValue expression(int num);

	public abstract boolean condition(int num, CCndExtension cnd);

	public abstract void destroyRunObject(boolean bFast);

	public abstract int handleRunObject();

	public abstract int getNumberOfConditions();
}
